/*
 * Tests the Links screen. Its list is a RecyclerView with the input header at position 0, followed
 * by one card per stored CopyDB copy, or by an empty card when there are none. A link typed into
 * the header and checked is fetched from the page server through InstaService, which stores one
 * copy per item of the post. The tests then compare the cards, the Realm tables, the Snackbars,
 * the started intents and the saved files. One test serves its own page from the JDK's HttpServer
 * so that a post is read from meta tags.
 */
package com.mad.insane;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.mad.insane.model.InstaModel;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.service.InstaService;
import com.mad.insane.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinksTest extends AppTest {

    /**
     * Both fields are set by startLinks, which each test calls first.
     */
    private MainActivity activity;
    private RecyclerView list;

    private void startLinks() {
        activity = startMain();
        list = activity.findViewById(R.id.recycleView);
    }

    /** Types the link in the header and checks it, until the fetch has ended. */
    private void check(String link) throws Exception {
        // The header card at position 0 holds the input and its buttons.
        EditText input = card(list, 0).findViewById(R.id.input);
        input.setText(link);
        View checkLink = card(list, 0).findViewById(R.id.checkLink);
        // The check button appears only for text that looks like a link, so this step fails early
        // on a malformed link.
        assertEquals(View.VISIBLE, checkLink.getVisibility());
        click(checkLink);
        // The button stays disabled while the fetch runs. Polling until it is enabled again waits
        // for the end of the fetch, whether it succeeded or failed.
        waitFor(() -> checkLink.isEnabled());
    }

    private String text(int position, int id) {
        return ((TextView) card(list, position).findViewById(id)).getText().toString();
    }

    private static int count(Class<? extends io.realm.RealmModel> table) {
        return Realm.getDefaultInstance().where(table).findAll().size();
    }

    /**
     * Downloads land in the public "Insane" folder, which AppTest points into external storage.
     */
    private static File saved(String name) {
        return new File(Environment.getExternalStoragePublicDirectory("Insane"), name);
    }

    /**
     * The same day-month-year and hour-minute pattern the saved file names use, with a 12-hour
     * hour field.
     */
    private static String date(long millis) {
        return new SimpleDateFormat("ddMMyyyy_hhmm", Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void checkListsEachItemOfACarousel() throws Exception {
        startLinks();
        EditText input = card(list, 0).findViewById(R.id.input);
        input.setText("hello");
        // Plain text hides the check button and leaves the button that opens Instagram.
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.checkLink).getVisibility());
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.openInsta).getVisibility());
        click(card(list, 0).findViewById(R.id.clearText));
        assertEquals("", input.getText().toString());

        // Three items give three copy cards under the header, four rows in all, and the input is
        // emptied after a successful check.
        check(post("bob", "CAR", "1.jpg", "2.mp4", "3.jpg"));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(3, count(CopyDB.class));
        assertEquals("bob", text(1, R.id.by));
        assertEquals("Photo", text(1, R.id.type));
        assertEquals("Video", text(2, R.id.type));
        // The third item's card formats DATE with the app's own data_pattern string.
        assertEquals(new SimpleDateFormat(app.getString(R.string.data_pattern), Locale.getDefault()).format(new Date(DATE)), text(3, R.id.date));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void mistakesShowAsRedSnackbarsAndKeepTheInput() throws Exception {
        startLinks();
        String carousel = post("bob", "CAR", "1.jpg", "2.jpg");
        check(carousel);
        // Checking the same link again adds nothing: the count stays at two copies, which with the
        // header makes three rows.
        check(carousel);
        assertSnackbar(R.string.already_link, carousel);
        assertEquals(2, count(CopyDB.class));
        assertEquals(3, list.getAdapter().getItemCount());

        // Removing the post path leaves a link with no post code, which the app rejects as
        // invalid.
        String noPost = server.link("CAR").replace("/p/CAR/", "/");
        check(noPost);
        assertSnackbar(R.string.invalid_link, noPost);

        // The port is read and the socket is closed by try-with-resources, so nothing listens on
        // it when the check connects.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closed + "/https://www.instagram.com/p/ONE/";
        // The link itself is well formed, but the connection fails, so the error message shows
        // instead of the invalid-link one.
        check(unreachable);
        assertSnackbar(R.string.error_link, unreachable);
        assertEquals(2, count(CopyDB.class));
    }

    private void assertSnackbar(int message, String input) throws Exception {
        // The Snackbar appears only after the failed fetch reports back, so the test waits for its
        // text view.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(message), snackbar.getText().toString());
        // Unnamed, so the next mistake's Snackbar is the one found.
        snackbar.setId(View.NO_ID);
        // After a mistake the typed text stays in the input so it can be fixed.
        assertEquals(input, ((EditText) card(list, 0).findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void downloadSavesEachItemInItsOwnFile() throws Exception {
        startLinks();
        check(post("bob", "CAR", "1.jpg", "2.mp4"));
        // Card 1 is the carousel's first item, 1.jpg.
        View download = card(list, 1).findViewById(R.id.download);
        click(download);
        // While a download runs, the card swaps its download button for a progress ring.
        assertEquals(View.VISIBLE, card(list, 1).findViewById(R.id.donut_progress).getVisibility());
        assertEquals(View.INVISIBLE, download.getVisibility());
        // When the first item is done, its copy card goes, leaving the header and one card.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        click(card(list, 1).findViewById(R.id.download));
        // The last download leaves the empty card (type 1) under the header.
        waitFor(() -> list.getAdapter().getItemViewType(1) == 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.empty_links_title), text(1, R.id.title));

        // Each file is named owner_position_date with the source extension, and its size matches
        // post(): 100 bytes for the first file and 200 for the second.
        assertEquals(100, saved("bob_1_" + date(DATE) + ".jpg").length());
        assertEquals(200, saved("bob_2_" + date(DATE) + ".mp4").length());
        // Downloading an item deletes its copy and writes a DownloadedDB record with the file's
        // size and path.
        assertEquals(0, count(CopyDB.class));
        List<DownloadedDB> records = Realm.getDefaultInstance().where(DownloadedDB.class).findAll();
        assertEquals(2, records.size());
        assertEquals(200, records.get(1).getSizeFile());
        String path = saved("bob_2_" + date(DATE) + ".mp4").getAbsolutePath();
        assertEquals(path, records.get(1).getPath());
        // A media-scan broadcast carries the new file's path so it shows in the gallery.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(scan -> path.equals(scan.getData().getPath())));
    }

    @Test
    public void tapOpensTheMediaAndDeletingRemovesTheRows() throws Exception {
        startLinks();
        check(post("alice", "ONE", "1.jpg"));
        // One item plus two items plus the header make four rows. The later check's cards come
        // first, so rows 1 and 2 are bob's and row 3 is alice's.
        check(post("bob", "CAR", "1.jpg", "2.mp4"));
        assertEquals(4, list.getAdapter().getItemCount());

        // Tapping a copy card opens the media straight from its server URL, typed by its
        // extension.
        click(card(list, 2));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getDataString().endsWith("/media/bob/CAR/2.mp4"));

        // The long-press deletes after confirmation, and only alice's single copy goes.
        card(list, 3).performLongClick();
        answer(DialogAction.POSITIVE);
        assertEquals(2, count(CopyDB.class));
        assertEquals(0, Realm.getDefaultInstance().where(CopyDB.class).equalTo("by", "alice").findAll().size());
        assertEquals(3, list.getAdapter().getItemCount());

        // Clear empties every copy after confirmation, leaving the header and the empty card.
        click(activity.findViewById(R.id.toolbar_clear));
        answer(DialogAction.POSITIVE);
        assertEquals(0, count(CopyDB.class));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.empty_links_title), text(1, R.id.title));
    }

    @Test
    public void openInstagramLaunchesTheAppOnlyWhereInstalled() {
        startLinks();
        // Activities started while the screen opened, such as the help screen, are cleared so the
        // null check below sees only what the button started.
        shadowOf(app).clearNextStartedActivities();
        View openInsta = card(list, 0).findViewById(R.id.openInsta);
        click(openInsta);
        // Without the Instagram package installed, the button starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The package is registered with a launcher activity so that its launch intent resolves to
        // this component.
        ComponentName main = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = main.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(instagram);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        click(openInsta);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aPageWithoutThePostJsonIsReadFromItsMetaTags() throws Exception {
        // The page's shared data has an empty entry_data, so there is no post JSON to read. Only
        // the og:image, og:description and og:title meta tags describe the post.
        String page = "<html><head><meta property=\"og:image\" content=\"http://127.0.0.1/a.jpg\">"
                + "<meta property=\"og:description\" content=\"12 Likes - @carol \u2022 Instagram\">"
                + "<meta property=\"og:title\" content=\"carol \u2022 Jul 14, 2017 at 02:40AM UTC \u2022 sea\">"
                + "<script type=\"text/javascript\">window._sharedData = {\"entry_data\":{}};</script></head></html>";
        // Bound to the loopback address on a free port, so it runs beside the test's page server
        // without a clash.
        HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        old.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        old.start();
        try {
            String link = "http://127.0.0.1:" + old.getAddress().getPort() + "/https://www.instagram.com/p/OLD/";
            // The models are returned by the call itself, so they can be checked without waiting.
            List<InstaModel> models = InstaService.getModelAndSave(app, link, true);
            assertEquals(1, models.size());
            // The owner is taken from the og:title text before the first bullet, the date text in
            // the title gives DATE, and og:image gives the photo URL.
            assertEquals("carol", models.get(0).by);
            assertEquals(DATE, models.get(0).dateMillis);
            assertEquals("http://127.0.0.1/a.jpg", models.get(0).photo);
            assertFalse(models.get(0).isVideo());
            // The stored copy has no video URL, which matches isVideo() being false.
            assertEquals(1, Realm.getDefaultInstance().where(CopyDB.class).isNull("video").findAll().size());
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            old.stop(0);
        }
    }
}
