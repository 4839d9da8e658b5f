/*
 * Realm table with a row for each saved media file. DownloadFileAsyncTask creates a row after a
 * complete download, unless a row with the same photo, by and dateMillis exists.
 * CheckOutFileService deletes rows whose file is gone, rebuilding the file name from by, position,
 * dateMillis and the video flag.
 */
package com.mad.insane.orm;

import android.text.TextUtils;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class DownloadedDB implements RealmModel {
    private String photo;
    private String video;
    private String by;
    private String link;
    private long dateMillis;
    /**
     * Content length the server reported at download time; it is -1 when the server sent none.
     */
    private long sizeFile;
    private String path;
    private int position;

    /**
     * No-argument constructor that Realm uses to instantiate rows.
     */
    public DownloadedDB() {
    }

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

    public long getSizeFile() {
        return sizeFile;
    }

    public void setSizeFile(long sizeFile) {
        this.sizeFile = sizeFile;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
