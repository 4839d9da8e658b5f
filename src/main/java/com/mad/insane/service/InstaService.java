/*
 * Watches the clipboard and, when a copied text contains the Instagram post address, fetches that
 * page on a new thread and builds one model per photo or video in the post. Depending on the
 * auto-download preference, the models are then either downloaded or stored as new CopyDB rows.
 * Parsing first tries the JSON inside the page's scripts and falls back to the page's og meta
 * tags. Errors and duplicates are reported as LinkEvent.Error posts on the app bus, always from
 * the main thread. Once the fetch returns, a small overlay bubble appears for 4.5 seconds; a tap
 * on it opens MainActivity on tab 1 when auto-download is on and on tab 0 otherwise.
 */
package com.mad.insane.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.event.LinkEvent;
import com.mad.insane.model.InstaModel;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.ui.MainActivity;
import com.mad.insane.utils.PreferenceManagerUtils;

import io.realm.Realm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class InstaService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Adds and removes the bubble window; fetched once in onCreate.
     */
    private WindowManager windowManager;
    private ClipboardManager clipboardManager;
    /**
     * Holds the most recently started worker; each matching copy replaces it with a new thread,
     * and earlier workers keep running.
     */
    private Thread thread;
    /**
     * Bound to the main looper, so bubble display and removal posted from the worker and the timer
     * run on the UI thread.
     */
    private Handler handler;
    /**
     * Written on the main thread by onPrimaryClipChanged and read by the worker only when it
     * starts, so a worker uses whatever link is stored at that moment.
     */
    private String tempUrl;

    /**
     * Body of every worker thread: fetch and save, then post the bubble.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            getInstaLinks(tempUrl);
            // Its own thread: the field may hold a newer copy's worker by now.
            if (!Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener stays registered for the service's lifetime and is removed in onDestroy;
        // the service does nothing else until a clip changes.
        clipboardManager.addPrimaryClipChangedListener(this);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {

        clipboardManager.removePrimaryClipChangedListener(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it, so clipboard watching resumes;
        // the intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onPrimaryClipChanged() {

        ClipData clipData = clipboardManager.getPrimaryClip();
        // An empty or cleared clipboard leaves tempUrl unchanged and starts no worker.
        if (clipData == null || clipData.getItemCount() <= 0)
            return;
        // Only the first item is read; coerceToText also turns a URI or intent item into text.
        String str = clipData.getItemAt(0).coerceToText(this).toString();

        // The address may appear anywhere in the text, and the whole text, not just the link,
        // becomes the URL handed to the fetch.
        if (str.contains("https://www.instagram.com/")) {
            tempUrl = str;
            thread = new Thread(runnable);
            thread.start();
        }
    }

    private void getInstaLinks(String instaLink) {

        // Runs on the worker thread; passing false lets the auto-download preference choose
        // between downloading and storing.
        getModelAndSave(this, instaLink, false);

        // UI work must run on the main thread, so the bubble is posted to handler; it is shown
        // even after a failed fetch, because failures only reach the user through the bus.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isAutoDownload = PreferenceManagerUtils.isAutoDownload(getApplicationContext());
                // The tab is passed to MainActivity as the "tab" extra, both from the tap and from
                // the fallback when the overlay cannot be added.
                int tab = isAutoDownload ? 1 : 0;

                showBubble(tab);
            }
        });
    }

    /**
     * Returns null after starting auto-downloads. Otherwise it returns the models not already
     * stored, which may be empty. Failures are not thrown: an IOException from the fetch posts
     * error_link, and any other exception that escapes parsing or saving posts invalid_link, both
     * on the main thread.
     */
    @Nullable
    public static List<InstaModel> getModelAndSave(final Context context, String instaLink, boolean isManual) {
        // Opened on the calling thread and closed in finally, so each call gets and releases its
        // own instance on its own thread.
        Realm realm = Realm.getDefaultInstance();
        List<InstaModel> models = new ArrayList<>();

        try {
            // Blocking network fetch, which is why the service calls this method from a worker
            // thread.
            Document doc = Jsoup.connect(instaLink).get();

            try {
                JSONObject post = null;
                // Every text/javascript block is tried in turn. A block that lacks the JSON or the
                // path throws and is skipped, and a later block that parses overwrites
                // post.
                for (int i = 0; i < doc.select("script[type=text/javascript]").size(); i++) {
                    try {
                        String script = doc.select("script[type=text/javascript]").get(i).data();
                        // Keeps the text from the first '{' to the last '}', dropping whatever
                        // surrounds the object; a block without braces throws here and is skipped.
                        script = script.substring(script.indexOf("{"), script.lastIndexOf("}") + 1);
                        JSONObject entryData = new JSONObject(script).getJSONObject("entry_data");
                        JSONArray keys = entryData.getJSONArray("PostPage").getJSONObject(0).names();

                        JSONObject postPage = entryData.getJSONArray("PostPage").getJSONObject(0);

                        // has() is always true for a key taken from the object's own names(), so
                        // the loop takes the first key; if that value is not an object,
                        // getJSONObject throws and abandons the whole block.
                        for (int j = 0; j < keys.length(); j++) {
                            if (postPage.has((String) keys.get(j))) {
                                post = postPage.getJSONObject((String) keys.get(j));
                                break;
                            }
                        }

                        // Descends one more level through the first key in the same way, so post
                        // ends up as the first value inside the first value of PostPage[0].
                        for (int j = 0; j < post.names().length(); j++) {
                            if (post.has((String) post.names().get(j))) {
                                post = post.getJSONObject((String) post.names().get(j));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // No block gave a post; the thrown exception sends control to the meta-tag
                // fallback below.
                if (post == null) {
                    throw new Exception("Not find");
                }

                // A post with several media lists them under edge_sidecar_to_children.edges; each
                // edge's node becomes one model, while the owner is taken from the outer post.
                if (post.has("edge_sidecar_to_children")) {
                    try {
                        for (int i = 0; i < post.getJSONObject("edge_sidecar_to_children").getJSONArray("edges").length(); i++) {
                            InstaModel instaModel = getNewVersion(post.getJSONObject("edge_sidecar_to_children").getJSONArray("edges").getJSONObject(i).getJSONObject("node"), post, doc);
                            instaModel.link = instaLink;
                            models.add(instaModel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Single media: the post serves as both the node and the owner source.
                    InstaModel instaModel = getNewVersion(post, post, doc);
                    instaModel.link = instaLink;
                    models.add(instaModel);
                }

            } catch (Exception e) {
                e.printStackTrace();
                InstaModel instaModel = getOldVersion(doc);
                instaModel.link = instaLink;
                models.add(instaModel);
            }

            // isManual skips auto-download even when the preference is on.
            if (!isManual && PreferenceManagerUtils.isAutoDownload(context)) {

                // Positions are 1-based in page order, such as 1, 2 and 3 for a three-item post;
                // these models are downloaded but not written to CopyDB, and the caller gets null.
                for (int i = 0; i < models.size(); i++) {
                    InstaModel instaModel = models.get(i);
                    if (models.size() > 0)
                        instaModel.position = i + 1;
                    new DownloadFileAsyncTask(context, null).execute(instaModel);
                }
                return null;
            } else {
                // Rows are matched by photo URL. A photo that is already stored is not written
                // again, is dropped from the returned list and posts already_link. The loop runs
                // from the end, so a removal moves no item that is still to come.
                realm.beginTransaction();
                for (int i = models.size() - 1; i >= 0; i--) {
                    InstaModel instaModel = models.get(i);
                    if (realm.where(CopyDB.class).equalTo("photo", instaModel.photo).findFirst() == null) {
                        CopyDB copyDB = realm.createObject(CopyDB.class);
                        copyDB.setBy(instaModel.by);
                        copyDB.setPhoto(instaModel.photo);
                        copyDB.setVideo(instaModel.video);
                        copyDB.setDateMillis(instaModel.dateMillis);
                        copyDB.setLink(instaModel.link);
                        // i + 1 is still the model's page position, because removals only happen
                        // at indices already passed. For example, with three models where the
                        // second is already stored, rows are written with positions 3 and 1.
                        if (models.size() > 0)
                            copyDB.setPosition(i + 1);
                        // The returned model is what the Links screen downloads, and the file is
                        // named by its position.
                        instaModel.position = copyDB.getPosition();
                    } else {
                        // remove(Object) drops the first element equal to this model; one
                        // already_link event is posted for each duplicate.
                        models.remove(instaModel);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                InsaneApp.BUS.post(new LinkEvent.Error(context.getString(R.string.already_link)));
                            }
                        });
                    }
                }
                realm.commitTransaction();
            }

        } catch (IOException e) {
            // A network or HTTP failure from Jsoup is reported as error_link, and the empty list
            // is returned.
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    InsaneApp.BUS.post(new LinkEvent.Error(context.getString(R.string.error_link)));
                }
            });

        } catch (Exception e) {
            // Any other failure, such as a description without '@' in getOldVersion, is reported
            // as invalid_link, and the models built so far are still returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    InsaneApp.BUS.post(new LinkEvent.Error(context.getString(R.string.invalid_link)));
                }
            });
        } finally {
            // On every path, the auto-download return too. A failure inside the transaction
            // leaves none of its rows.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }

        return models;
    }

    /**
     * Builds a model from the og meta tags alone; photo and owner come from them, and the date
     * falls back to the current time.
     */
    private static InstaModel getOldVersion(Document doc) {
        InstaModel instaModel = new InstaModel();

        // attr on an empty selection gives an empty string, so a missing og:image leaves photo
        // empty rather than null.
        instaModel.photo = doc.select("meta[property=og:image]").attr("content");
        String video = doc.select("meta[property=og:video:secure_url]").attr("content");
        // video stays null for photos, as in getNewVersion: the downloaded lists split on that null.
        instaModel.video = video.isEmpty() ? null : video;
        // The owner is the text after the first '@' up to the next separator character, trimmed:
        // "a @name<separator> b" gives "name". Without an '@', index 1 is out of range and the
        // exception reaches the caller.
        instaModel.by = doc.select("meta[property=og:description]").attr("content")
                .split("@")[1]
                .split("\u2022")[0]
                .trim();
        try {
            // Takes the text between the first and second separator of og:title and parses it with
            // English month names and a time zone; any failure, including a missing separator,
            // falls back to now.
            String date = doc.select("meta[property=og:title]").attr("content")
                    .split("\u2022")[1]
                    .split("\u2022")[0]
                    .trim();
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mma z", Locale.US);
            instaModel.dateMillis = format.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            instaModel.dateMillis = System.currentTimeMillis();
        }

        return instaModel;
    }

    /**
     * node is the media node, which gives photo, video and date. post is the post
     * that holds the owner. For a single post both are the same object. Throws when display_url or
     * is_video is absent.
     */
    private static InstaModel getNewVersion(JSONObject node, JSONObject post, Document doc) throws JSONException {

        InstaModel instaModel = new InstaModel();

        instaModel.photo = node.getString("display_url");

        // Photos leave video null; a video node without video_url throws.
        if (node.getBoolean("is_video")) {
            instaModel.video = node.getString("video_url");
        }

        // Without an owner object, the og:description rule from getOldVersion applies, and it
        // throws when there is no '@'.
        if (post.has("owner")) {
            instaModel.by = post.getJSONObject("owner").getString("username");
        } else {
            instaModel.by = doc.select("meta[property=og:description]").attr("content")
                    .split("@")[1]
                    .split("\u2022")[0]
                    .trim();
        }

        // Timestamps are in seconds and are scaled to milliseconds, so 2 becomes 2000; date is
        // checked before taken_at_timestamp.
        if (node.has("date")) {
            instaModel.dateMillis = node.getLong("date") * 1000;
        } else if (node.has("taken_at_timestamp")) {
            instaModel.dateMillis = node.getLong("taken_at_timestamp") * 1000;
        } else {
            try {
                String date = doc.select("meta[property=og:title]").attr("content")
                        .split("\u2022")[1]
                        .split("\u2022")[0]
                        .trim();
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mma z", Locale.US);
                instaModel.dateMillis = format.parse(date).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                instaModel.dateMillis = System.currentTimeMillis();
            }
        }

        return instaModel;
    }

    /**
     * Formats a byte count with one decimal: si uses powers of 1000 with prefixes k to E, and
     * otherwise powers of 1024 with Ki to Ei. For 1536 bytes, si false gives 1.5 KiB and si true
     * gives 1.5 kB; anything below the unit prints as whole bytes, such as 999 B. The decimal
     * separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the integer part of log base unit of bytes, at least 1 here because bytes is not
        // below unit; it indexes the prefix string, so exp 1 picks the first letter.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Adds a wrap-content overlay near the bottom-right corner, inflates popup_view into it with a
     * slide and fade, and removes it either on a tap or when the timer fires.
     */
    private void showBubble(final int tab) {

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // TYPE_SYSTEM_ALERT draws over other apps; NOT_FOCUSABLE together with NOT_TOUCH_MODAL
        // lets keys, and touches outside the bubble, reach the windows beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With END and BOTTOM gravity, x and y are offsets from the right and bottom edges: on a
        // 1080 by 1920 screen they are 37 px and 192 px.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.x = (int) (point.x * 0.035);
        params.y = (int) (point.y * 0.1);
        params.windowAnimations = android.R.style.Animation_Translucent;

        final FrameLayout parentView = new FrameLayout(this);

        try {
            // If the overlay cannot be added, the error goes to Crashlytics and MainActivity opens
            // directly on the tab; the code below still builds the popup inside parentView.
            windowManager.addView(parentView, params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", tab);
            // NEW_TASK is required when an activity is started from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupLayout = inflater.inflate(R.layout.popup_view, null);
        // Kept GONE until the animation starts, when the listener shows it, so it appears only as
        // it animates in.
        popupLayout.setVisibility(View.GONE);
        parentView.addView(popupLayout);
        // Ends at translationX 0 and alpha 1 over the default duration.
        popupLayout.animate()
                .translationXBy((float) -(point.x * 0.035))
                .translationX(0)
                .alphaBy(0)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        popupLayout.setVisibility(View.VISIBLE);
                    }
                })
                .start();
        // The button lives in popup_view; the isShown check skips removal when the timer has
        // already removed the bubble.
        View button = parentView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InstaService.this, MainActivity.class);
                intent.putExtra("tab", tab);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if (parentView.isShown())
                    windowManager.removeView(parentView);
            }
        });

        // Auto-dismiss after 4500 ms, on the main thread that added the bubble; the timer's thread
        // then ends. The isShown check covers a bubble already removed by a tap.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parentView.isShown())
                            windowManager.removeView(parentView);
                    }
                });
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 4500);
    }
}
