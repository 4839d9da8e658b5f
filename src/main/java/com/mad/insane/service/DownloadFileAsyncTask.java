/*
 * Downloads one post's media into the public folder named after the app, reports percent progress,
 * then records the file in Realm. In the background it streams the bytes to a file, removes
 * matching CopyDB rows and creates a DownloadedDB row unless one exists. For a new row it then
 * posts DownloadedEvent.Add on the main thread and asks the media scanner to index the file.
 * onProgressUpdate and onPostExecute pass the progress and the Boolean result to the optional
 * listener.
 */
package com.mad.insane.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.event.DownloadedEvent;
import com.mad.insane.event.ScreenType;
import com.mad.insane.model.InstaModel;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.orm.DownloadedDB;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadFileAsyncTask extends AsyncTask<InstaModel, Integer, Boolean> {

    private Context context;
    private ProgressListener listener;

    public DownloadFileAsyncTask(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(InstaModel... params) {
        InputStream input = null;
        OutputStream output = null;
        Realm realm = null;
        // Only the first model is used; any further arguments are ignored.
        InstaModel model = params[0];
        // Must match the name CheckOutFileService rebuilds, or its next run deletes this record.
        String name = model.by + "_" + (model.position == 0 ? "" : model.position + "_") + new SimpleDateFormat("ddMMyyyy_hhmm", Locale.getDefault()).format(new Date(model.dateMillis)) + (model.isVideo() ? ".mp4" : ".jpg");
        File folder = Environment.getExternalStoragePublicDirectory(context.getString(R.string.app_name));
        // The result is ignored; if the folder cannot be made, opening the output stream throws
        // into the catch.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            Log.i("DownloadFileAsyncTask", "Start - " + model.by + " " + model.dateMillis);
            URL url = new URL(model.isVideo() ? model.video : model.photo);
            URLConnection connection = url.openConnection();
            // This connection is used only to read the content length; the bytes come from a
            // second stream opened by url.openStream().
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(), 1024);
            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                output.write(data, 0, count);
                // Converts bytes to percent: 512 of 2048 bytes publishes 25. Without a length
                // (-1), there is no percent to publish.
                if (fileLength > 0)
                    publishProgress((int) (total * (100d / fileLength)));
            }
            // Realm is touched only after the whole body is written, so a failed transfer leaves
            // the tables unchanged.
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // Removes the copy rows for this post; the same three keys then look for an existing
            // download row.
            RealmResults<CopyDB> copyDBList = realm.where(CopyDB.class).equalTo("photo", model.photo).equalTo("by", model.by).equalTo("dateMillis", model.dateMillis).findAll();
            copyDBList.deleteAllFromRealm();
            DownloadedDB downloadedDB = realm.where(DownloadedDB.class).equalTo("photo", model.photo).equalTo("by", model.by).equalTo("dateMillis", model.dateMillis).findFirst();
            // Already recorded: commit the copy deletions and succeed with no second row, bus
            // event or gallery scan.
            if (downloadedDB != null) {
                realm.commitTransaction();
                return true;
            } else {
                downloadedDB = realm.createObject(DownloadedDB.class);
                downloadedDB.setBy(model.by);
                downloadedDB.setDateMillis(model.dateMillis);
                downloadedDB.setLink(model.link);
                downloadedDB.setPhoto(model.photo);
                downloadedDB.setVideo(model.video);
                // fileLength is -1 when the server gave no length.
                downloadedDB.setSizeFile(fileLength);
                downloadedDB.setPath(file.getAbsolutePath());
                downloadedDB.setPosition(model.position);
                realm.commitTransaction();
                // Copies the managed row into a plain model while this thread's Realm is still
                // open, because the finally block closes the Realm and the handler runs on another
                // thread.
                final InstaModel saved = InstaModel.parseDB(downloadedDB);
                Log.i("DownloadFileAsyncTask", "Success - " + saved.by + " " + saved.dateMillis);
                // Posted to the main looper so bus subscribers receive the event on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    DownloadedEvent.Add event = new DownloadedEvent.Add(saved, saved.isVideo() ? ScreenType.VIDEO : ScreenType.PHOTO);
                    InsaneApp.BUS.post(event);
                });
                addImageGallery(file, model.isVideo());
            }
            return true;
        } catch (Exception e) {
            Log.e("DownloadFileAsyncTask", String.valueOf(e.getMessage()));
        } finally {
            // Flush and close run on every path, including the early return for a known record.
            // A failed transaction leaves none of its changes, and the Realm closes on this
            // pooled thread.
            if (realm != null) {
                if (realm.isInTransaction())
                    realm.cancelTransaction();
                realm.close();
            }
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null)
                    input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs on the main thread with the percent passed to publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    /**
     * Maps the result to onSuccess or onFailure; without a listener the outcome is dropped.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }

    /**
     * Announces the new file to the media scanner twice: once with a scan-file broadcast and once
     * with a direct scan whose MIME type depends on isVideo.
     */
    private void addImageGallery(File file, boolean isVideo) {
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        MediaScannerConnection.scanFile(context,
                new String[]{file.getPath()}, new String[]{isVideo ? "video/mp4" : "image/jpeg"}, null);
    }
}
