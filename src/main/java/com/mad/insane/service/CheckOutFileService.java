/*
 * Background intent service that deletes DownloadedDB rows whose media file no longer exists in
 * the public folder named after the app. It rebuilds each file name the same way
 * DownloadFileAsyncTask does, so changing either naming rule makes saved records look missing.
 */
package com.mad.insane.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.mad.insane.R;
import com.mad.insane.orm.DownloadedDB;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckOutFileService extends IntentService {

    public CheckOutFileService() {
        super("CheckOutFileService");
    }

    public CheckOutFileService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File folder = Environment.getExternalStoragePublicDirectory(getString(R.string.app_name));
        Realm realm = Realm.getDefaultInstance();
        // One transaction covers the whole scan, so all deletions commit together at the end.
        realm.beginTransaction();
        RealmResults<DownloadedDB> downloadedDBList = realm.where(DownloadedDB.class).findAll();
        for (int i = 0; i < downloadedDBList.size(); i++) {
            DownloadedDB db = downloadedDBList.get(i);
            int position = db.getPosition();
            // Example: by "x" with position 0 gives "x_", then the formatted time and ".jpg";
            // position 3 inserts "3_" after "x_".
            String name = db.getBy() + "_" + (position == 0 ? "" : position + "_") + new SimpleDateFormat("ddMMyyyy_hhmm", Locale.getDefault()).format(new Date(db.getDateMillis())) + (db.isVideo() ? ".mp4" : ".jpg");
            File file = new File(folder, name);
            if (!file.exists()) {
                // The deleted row leaves the results, so the next one moves to index i.
                downloadedDBList.deleteFromRealm(i--);
            }
        }
        realm.commitTransaction();
        realm.close();
    }
}
