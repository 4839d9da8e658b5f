package com.mad.insane;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mad.insane.ui.MainActivity;
import com.mad.insane.utils.innapp.IabHelper;
import com.mad.insane.utils.innapp.Inventory;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import instagram.PageServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the app as Android starts it in a new process, and the Instagram page stand-in on
 * 127.0.0.1 serving posts from a folder of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** 14.07.2017 02:40 UTC, the date of every file of a post. */
    protected static final long DATE = 1500000000000L;

    @Rule
    public TemporaryFolder posts = new TemporaryFolder();
    protected PageServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android creates the providers before the first activity; statics start anew per process.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ReflectionHelpers.setStaticField(MainActivity.class, "counterShowAds", 0);
        ReflectionHelpers.setStaticField(IabHelper.class, "inventory", new Inventory());
        // On a device the public folders lie in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        server = new PageServer(0, posts.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Adds a post by owner of these files, all of DATE, and gives its link. */
    protected String post(String owner, String code, String... files) throws Exception {
        File dir = new File(posts.getRoot(), owner + "/" + code);
        dir.mkdirs();
        for (int i = 0; i < files.length; i++) {
            File file = new File(dir, files[i]);
            Files.write(file.toPath(), new byte[100 * (i + 1)]);
            file.setLastModified(DATE);
        }
        return server.link(code);
    }

    protected MainActivity startMain() {
        return startMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    protected ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Presses a button of the dialog on top. */
    protected static void answer(DialogAction action) {
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action));
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** The card at this position of the list. */
    protected static View card(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
