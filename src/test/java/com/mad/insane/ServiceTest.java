/*
 * Robolectric tests of InstaService, the service that reacts to copied text. Each test puts text
 * on the clipboard, then checks three things: the rows in the default Realm, the views held by the
 * shadowed window manager, and the activity or service the app started. A copied post link is
 * expected to add one CopyDB row per media file and show a bubble that opens MainActivity. With
 * auto-download on and the overlay refused, the media is downloaded instead and MainActivity opens
 * on tab 1. Realm counts add up across copies within one test.
 */
package com.mad.insane;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mad.insane.orm.CopyDB;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.service.InstaService;
import com.mad.insane.ui.DownloadedTabsFragment;
import com.mad.insane.ui.MainActivity;
import com.mad.insane.utils.PreferenceManagerUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {

    /**
     * Set by Robolectric.setupService in each test. The second test replaces its "windowManager"
     * field by name, so that name must match InstaService's field.
     */
    private InstaService service;

    /**
     * Reads the views added through the app's window manager from Robolectric's shadow; an empty
     * list means no bubble is showing.
     */
    private List<View> bubbles() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Counts every CopyDB row in the default Realm, so the first test expects 2 after a two-media
     * post and 3 after a further one-media post.
     */
    private int copies() {
        return Realm.getDefaultInstance().where(CopyDB.class).findAll().size();
    }

    @Test
    public void aCopiedLinkIsStoredAndTheBubbleOpensTheLinks() throws Exception {
        service = Robolectric.setupService(InstaService.class);
        // Text without a post link must store nothing and show no bubble once the main looper has
        // run.
        copy("Look at this");
        idle();
        assertEquals(0, copies());
        assertTrue(bubbles().isEmpty());

        copy(post("bob", "CAR", "1.jpg", "2.mp4"));
        // waitFor polls until the condition holds, rather than relying on one idle() as in the
        // plain-text case above.
        waitFor(() -> !bubbles().isEmpty());
        assertEquals(2, copies());
        // The bubble's first view is a group whose first child holds the buttons; exactly one,
        // labelled "Open", is expected.
        ViewGroup popup = (ViewGroup) ((ViewGroup) bubbles().get(0)).getChildAt(0);
        assertEquals(1, popup.getChildCount());
        assertEquals("Open", ((TextView) popup.getChildAt(0)).getText().toString());
        click(bubbles().get(0).findViewById(R.id.button));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The -1 default makes a missing "tab" extra fail the check; tab 0 is expected for an
        // opened link.
        assertEquals(0, open.getIntExtra("tab", -1));
        assertTrue(bubbles().isEmpty());

        // Untouched, the bubble goes after 4.5 s, removed on the main thread that added it.
        copy(post("alice", "ONE", "1.jpg"));
        waitFor(() -> !bubbles().isEmpty());
        // 4000 ms is short of 4.5 s, so the bubble must survive idle(). After another 1000 ms the
        // mark is passed, yet the view stays until idle() runs the queued main-thread removal.
        Thread.sleep(4000);
        idle();
        assertFalse(bubbles().isEmpty());
        Thread.sleep(1000);
        assertFalse(bubbles().isEmpty());
        idle();
        assertTrue(bubbles().isEmpty());
        assertEquals(3, copies());
    }

    @Test
    public void withAutoDownloadSetInSettingsACopiedLinkIsDownloaded() throws Exception {
        MainActivity activity = startMain();
        click(activity.findViewById(R.id.tab_settings));
        SwitchCompat autoDownload = activity.findViewById(R.id.autoDownload);
        assertFalse(autoDownload.isChecked());
        click(autoDownload);
        assertTrue(PreferenceManagerUtils.isAutoDownload(app));
        // The billing helper used here fails every purchase unless setPurchasesSucceed(true) was
        // called, so the pro button yields the error toast.
        click(activity.findViewById(R.id.pro));
        assertEquals("Error purchase", ShadowToast.getTextOfLatestToast());

        service = Robolectric.setupService(InstaService.class);
        // The overlay is refused, so MainActivity opens directly.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{WindowManager.class}, (proxy, method, args) -> {
            throw new WindowManager.BadTokenException("permission denied for window type");
        });
        // Set after setupService, so the service has already been created when its window manager
        // is swapped.
        ReflectionHelpers.setField(service, "windowManager", refusing);
        // Clears earlier starts, so the activity checked below is one started after the copy.
        shadowOf(app).clearNextStartedActivities();
        copy(post("bob", "CAR", "1.jpg", "2.mp4"));
        waitFor(() -> Realm.getDefaultInstance().where(DownloadedDB.class).findAll().size() == 2);
        // With auto-download on, the two media become DownloadedDB rows and no CopyDB rows are
        // stored.
        assertEquals(0, copies());
        File folder = Environment.getExternalStoragePublicDirectory("Insane");
        // Exactly two files in the public "Insane" folder must start with the owner and media
        // index, bob_1_ and bob_2_.
        assertEquals(2, folder.list((dir, name) -> name.startsWith("bob_1_") || name.startsWith("bob_2_")).length);

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Tab 1 is expected here. Started from this intent, MainActivity must show
        // DownloadedTabsFragment and mark the downloads tab selected.
        assertEquals(1, open.getIntExtra("tab", -1));
        MainActivity downloads = startMain(open).get();
        assertTrue(downloads.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof DownloadedTabsFragment);
        assertTrue(downloads.findViewById(R.id.tab_downloads).isSelected());
    }

    @Test
    public void bootStartsTheClipboardService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle() lets the boot receiver run before the started service is read.
        idle();
        assertEquals(InstaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
