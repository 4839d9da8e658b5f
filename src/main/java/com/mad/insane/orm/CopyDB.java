/*
 * Realm table of posts that DownloadFileAsyncTask deletes once their media is saved, matching rows
 * on photo, by and dateMillis. InstaModel.parseDB copies its rows into plain models.
 */
package com.mad.insane.orm;

import android.text.TextUtils;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class CopyDB implements RealmModel {

    private String photo;

    private String video;

    private String by;

    private String link;

    private long dateMillis;

    /**
     * Public, unlike the other fields; getPosition and setPosition read and write the same value.
     */
    public int position;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getVideo() {
        return video;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    /**
     * Same rule as InstaModel.isVideo: a non-empty video string marks a video.
     */
    public boolean isVideo() {
        return !TextUtils.isEmpty(getVideo());
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
