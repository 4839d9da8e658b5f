/*
 * Plain in-memory record of one media post, built from either Realm table by the two parseDB
 * methods so its data can be used off the Realm thread. The media counts as a video when the video
 * string is non-empty, otherwise as a photo; DownloadFileAsyncTask uses that choice for both the
 * URL and the file extension. Equality and hashing cover the same eight fields and both leave path
 * out, so equal models always get equal hash codes.
 */
package com.mad.insane.model;

import android.text.TextUtils;

import com.mad.insane.orm.CopyDB;
import com.mad.insane.orm.DownloadedDB;

public class InstaModel {

    public String photo;

    public String video;

    public String by;

    public String link;

    public long dateMillis;

    public long sizeFile;

    public String path;

    public int position;

    /**
     * Defaults to ITEM, which both parseDB methods keep; only the TypeCard constructor sets
     * another value.
     */
    public TypeCard type = TypeCard.ITEM;

    public InstaModel() {
    }

    public InstaModel(TypeCard type) {
        this.type = type;
    }

    /**
     * Copies a CopyDB row; sizeFile stays 0 and path stays null because that table has neither
     * column.
     */
    public static InstaModel parseDB(CopyDB db) {
        InstaModel model = new InstaModel();
        model.photo = db.getPhoto();
        model.video = db.getVideo();
        model.by = db.getBy();
        model.link = db.getLink();
        model.dateMillis = db.getDateMillis();
        model.position = db.getPosition();
        return model;
    }

    public static InstaModel parseDB(DownloadedDB db) {
        InstaModel model = new InstaModel();
        model.photo = db.getPhoto();
        model.video = db.getVideo();
        model.by = db.getBy();
        model.link = db.getLink();
        model.dateMillis = db.getDateMillis();
        model.sizeFile = db.getSizeFile();
        model.path = db.getPath();
        model.position = db.getPosition();
        return model;
    }

    /**
     * True only for a non-null, non-empty video string, so an empty string counts as a photo.
     */
    public boolean isVideo() {
        return video != null && !TextUtils.isEmpty(video);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstaModel model = (InstaModel) o;

        // Primitive fields are compared first; a null string equals only another null string.
        if (dateMillis != model.dateMillis) return false;
        if (sizeFile != model.sizeFile) return false;
        if (position != model.position) return false;
        if (photo != null ? !photo.equals(model.photo) : model.photo != null) return false;
        if (video != null ? !video.equals(model.video) : model.video != null) return false;
        if (by != null ? !by.equals(model.by) : model.by != null) return false;
        if (link != null ? !link.equals(model.link) : model.link != null) return false;
        return type == model.type;
    }

    @Override
    public int hashCode() {
        int result = photo != null ? photo.hashCode() : 0;
        result = 31 * result + (video != null ? video.hashCode() : 0);
        result = 31 * result + (by != null ? by.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (int) (dateMillis ^ (dateMillis >>> 32));
        result = 31 * result + (int) (sizeFile ^ (sizeFile >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + position;
        return result;
    }
}
