/*
 * Tests the Downloads screen end to end. Records are made by running InstaService.getModelAndSave
 * against the page server with auto-download on. The screen is opened through MainActivity's
 * downloads tab, and its Photo and Video pages are read as RecyclerViews. Realm's DownloadedDB
 * table is the record of what was saved, and each test compares the lists, the files on disk and
 * those records.
 */
package com.mad.insane;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.mad.insane.event.ScreenType;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.service.CheckOutFileService;
import com.mad.insane.service.InstaService;
import com.mad.insane.ui.MainActivity;
import com.mad.insane.utils.PreferenceManagerUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadedTest extends AppTest {

    /**
     * Set by openDownloads, which must run before list() because list() reads the activity's
     * fragments.
     */
    private MainActivity activity;

    /**
     * Reads the default Realm on the test thread with no sort; the tests take index 0 as the
     * post's first file.
     */
    private static List<DownloadedDB> records() {
        return Realm.getDefaultInstance().where(DownloadedDB.class).findAll();
    }

    /** Downloads every item of the post as the clipboard service does with auto-download on. */
    private void download(String link, int records) throws Exception {
        // Auto-download on makes the fetch save the files and write DownloadedDB records instead
        // of leaving copies. The downloads run on worker threads, so waitFor keeps polling until
        // exactly this many records exist.
        PreferenceManagerUtils.setAutoDownload(app, true);
        InstaService.getModelAndSave(app, link, false);
        waitFor(() -> records().size() == records);
    }

    private void openDownloads() {
        activity = startMain();
        // The click goes through the bottom bar, the same path a user takes, so the tabs fragment
        // replaces the Links screen.
        click(activity.findViewById(R.id.tab_downloads));
    }

    /** The list of the Photo or the Video tab. */
    private RecyclerView list(ScreenType type) {
        // The fragment in the content container holds one child page per media type, and each page
        // is told apart by its "type" argument.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getSerializable("type") == type) {
                return (RecyclerView) page.getView();
            }
        }
        // Reached only when no page carries this type, which fails the test.
        throw new AssertionError(type + " tab not found");
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListPhotosAndVideosNewestFirst() throws Exception {
        openDownloads();
        RecyclerView photos = list(ScreenType.PHOTO);
        // With no records, the list holds a single placeholder card that shows the empty-downloads
        // title.
        assertEquals(app.getString(R.string.empty_downloads_title), text(card(photos, 0), R.id.title));

        // post() writes files of 100, 200 and 300 bytes in order, so the photos are 100 B and 200
        // B and the video is 300 B.
        download(post("bob", "CAR", "1.jpg", "2.jpg", "3.mp4"), 3);
        // The list changes after the downloads finish, not at once, so the test waits for its
        // count instead of reading it straight away.
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        assertEquals("bob", text(card(photos, 0), R.id.by));
        // The date view shows the file size here. Both photos carry the same DATE, so the 200 B
        // photo being on top shows that the later-saved record comes first.
        assertEquals("200 B", text(card(photos, 0), R.id.date));
        assertEquals("100 B", text(card(photos, 1), R.id.date));
        assertEquals(1, list(ScreenType.VIDEO).getAdapter().getItemCount());

        // Opened anew, the lists come from the records.
        openDownloads();
        // The activity is new, so these cards come from the stored records and not from the events
        // of the earlier download.
        assertEquals("200 B", text(card(list(ScreenType.PHOTO), 0), R.id.date));
        assertEquals(2, list(ScreenType.PHOTO).getAdapter().getItemCount());
        assertEquals("Video", text(card(list(ScreenType.VIDEO), 0), R.id.type));
    }

    @Test
    public void cardsOpenShareRepostAndDelete() throws Exception {
        String link = post("bob", "CAR", "1.jpg", "2.mp4");
        download(link, 2);
        // The first record is 1.jpg, the post's only photo.
        File photo = new File(records().get(0).getPath());
        openDownloads();
        RecyclerView photos = list(ScreenType.PHOTO);

        // A file Uri would throw on Android 7 and newer: the app's provider serves the file.
        Uri shared = FileProvider.getUriForFile(app, "com.mad.insane.provider", photo);
        // Tapping the card opens a viewer with the provider Uri, a read grant and the photo's MIME
        // type.
        click(card(photos, 0));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(shared, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/jpeg", view.getType());

        // Rows 1, 2, 4 and 5 of the card's bottom sheet share the file, open the post link, open
        // the file and repost to Instagram. The sheet is opened anew for each row, and row 3,
        // delete, is checked after the loop.
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_SEND};
        int[] lines = {R.id.line1, R.id.line2, R.id.line4, R.id.line5};
        Intent[] started = new Intent[4];
        for (int i = 0; i < 4; i++) {
            click(card(photos, 0).findViewById(R.id.download));
            click(ShadowDialog.getLatestDialog().findViewById(lines[i]));
            started[i] = shadowOf(app).getNextStartedActivity();
            assertEquals(actions[i], started[i].getAction());
        }
        // Sharing sends the provider Uri as a stream, while the second row opens the original post
        // link and not the file.
        assertEquals(shared, started[0].getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(link, started[1].getDataString());
        assertEquals(shared, started[2].getData());
        assertTrue((started[2].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The repost intent is aimed at the Instagram package and also carries a content Uri from
        // the app's own provider.
        assertEquals("com.instagram.android", started[3].getPackage());
        Uri repost = started[3].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", repost.getScheme());
        assertEquals("com.mad.insane.provider", repost.getAuthority());

        click(card(photos, 0).findViewById(R.id.download));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Row 3 deletes both the file and its record, leaving only the video's record. The photo
        // tab falls back to its placeholder, and a media-scan broadcast names the deleted path so
        // the gallery drops it.
        click(sheet.findViewById(R.id.line3));
        assertFalse(photo.exists());
        assertEquals(1, records().size());
        assertEquals(app.getString(R.string.empty_downloads_title), text(card(photos, 0), R.id.title));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(scan -> photo.getPath().equals(scan.getData().getPath())));

        // Checked again, the link's copies wait on the Links screen; the long-press leaves them.
        PreferenceManagerUtils.setAutoDownload(app, false);
        // Without waitFor, the record is read the moment this call returns. Index 0 is now the
        // video, because the photo's record was deleted above.
        InstaService.getModelAndSave(app, link, true);
        File video = new File(records().get(0).getPath());
        RecyclerView videos = list(ScreenType.VIDEO);
        // A long-press asks for confirmation. Saying yes removes the video's record and file but
        // not the two CopyDB copies the check just stored.
        card(videos, 0).performLongClick();
        answer(DialogAction.POSITIVE);
        assertEquals(0, records().size());
        assertFalse(video.exists());
        assertEquals(2, Realm.getDefaultInstance().where(CopyDB.class).findAll().size());
        assertEquals(app.getString(R.string.empty_downloads_title), text(card(videos, 0), R.id.title));
        // Reopening proves the deletion was stored and not only dropped from the adapter.
        openDownloads();
        assertEquals(app.getString(R.string.empty_downloads_title), text(card(list(ScreenType.VIDEO), 0), R.id.title));
    }

    @Test
    public void clearEmptiesOnlyTheVisibleTab() throws Exception {
        // The post gives one photo and two videos, all in the same folder.
        download(post("bob", "CAR", "1.jpg", "2.mp4", "3.mp4"), 3);
        File photo = new File(records().get(0).getPath());
        openDownloads();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        click(activity.findViewById(R.id.toolbar_clear));
        answer(DialogAction.POSITIVE);
        assertEquals(1, records().size());
        assertTrue(photo.exists());
        // After the clear, the folder holds one file, the photo, so both video files were removed
        // from disk as well as from Realm.
        assertEquals(1, new File(records().get(0).getPath()).getParentFile().list().length);
        assertEquals(app.getString(R.string.empty_downloads_title), text(card(list(ScreenType.VIDEO), 0), R.id.title));
        assertEquals("bob", text(card(list(ScreenType.PHOTO), 0), R.id.by));
    }

    @Test
    public void checkOutDropsEveryRecordWhoseFileIsGone() throws Exception {
        // Three photos are downloaded, then the first two files are deleted behind the app's back.
        // Only the third file's record should be left afterwards.
        download(post("bob", "CAR", "1.jpg", "2.jpg", "3.jpg"), 3);
        String kept = records().get(2).getPath();
        assertTrue(new File(records().get(0).getPath()).delete());
        assertTrue(new File(records().get(1).getPath()).delete());

        // Starting the activity queues several services. The loop skips the others until it finds
        // the CheckOutFileService intent.
        startMain();
        Intent check = shadowOf(app).getNextStartedService();
        while (!CheckOutFileService.class.getName().equals(check.getComponent().getClassName())) {
            check = shadowOf(app).getNextStartedService();
        }
        // Running the IntentService directly on the test thread finishes the check before the
        // assertions, with no waiting.
        Robolectric.buildIntentService(CheckOutFileService.class, check).create().handleIntent();
        assertEquals(1, records().size());
        assertEquals(kept, records().get(0).getPath());
    }
}
