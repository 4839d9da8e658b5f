/*
 * Tests MainActivity's start-up and what it drives across starts: the Links tab, the services it
 * starts, the help pages, the start ad, the interstitial and the banner, the Pro purchase through
 * InsaneApp.iabHelper, and the rate-dialog counter in preferences. Several tests start the
 * activity more than once in the same process. counterShowAds and the billing inventory, which
 * AppTest resets before each test, carry over from one start to the next unless a test resets them
 * itself.
 */
package com.mad.insane;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeCallbacks;
import com.mad.insane.service.CheckOutFileService;
import com.mad.insane.service.InstaService;
import com.mad.insane.ui.HelpActivity;
import com.mad.insane.ui.LinksFragment;
import com.mad.insane.ui.MainActivity;
import com.mad.insane.ui.ads.AdInterstitialNativeFragment;
import com.mad.insane.ui.ads.AdOnStartNativeFragment;
import com.mad.insane.utils.PreferenceManagerUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * The ad fragment is added under the "ads" tag and is null once it is closed or was never
     * shown.
     */
    private static Fragment ad(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ads");
    }

    private static View banner(MainActivity activity) {
        return activity.findViewById(R.id.appodealBannerView);
    }

    /**
     * Takes the next started activity off the queue, giving null when nothing else was started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherStartShowsLinksServicesAdsAndHelp() {
        MainActivity activity = startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof LinksFragment);
        assertEquals("Links", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.tab_link).isSelected());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.bottomBar)).getChildCount());
        assertTrue(activity.findViewById(R.id.input) instanceof EditText);
        List<String> services = new ArrayList<>();
        // Drains the whole queue of started services, since the start runs more than one.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(CheckOutFileService.class.getName()));
        assertTrue(services.contains(InstaService.class.getName()));
        // A user who has not bought Pro sees both the banner and the start ad, the latter filled
        // from the loaded native ad.
        assertFalse(PreferenceManagerUtils.isPremium(app));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals(View.VISIBLE, ad(activity).getView().getVisibility());
        assertEquals("Sample ad", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Open", ((TextView) activity.findViewById(R.id.openBtn)).getText().toString());
        // isShowHelper defaults to true, so a first start opens the help pages.
        assertEquals(HelpActivity.class.getName(), nextStarted());
    }

    @Test
    public void helpPagesOnAndCloses() {
        startMain();
        // HelpActivity is built from the intent MainActivity just started.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = help.findViewById(R.id.pager);
        View start = help.findViewById(R.id.start);
        assertEquals(3, pager.getAdapter().getCount());
        // Of the three pages, only the last shows the start button.
        assertEquals(View.GONE, start.getVisibility());
        click(help.findViewById(R.id.next));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, start.getVisibility());
        click(help.findViewById(R.id.next));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, start.getVisibility());
        // Start finishes the help screen and clears the show-helper flag, so the second start
        // below opens no help.
        click(start);
        assertTrue(help.isFinishing());
        assertFalse(PreferenceManagerUtils.isShowHelper(app));

        MainActivity activity = startMain();
        assertNull(nextStarted());
        // The info button of each of the three tabs reopens help.
        for (int tab : new int[]{R.id.tab_link, R.id.tab_downloads, R.id.tab_settings}) {
            click(activity.findViewById(tab));
            click(activity.findViewById(R.id.toolbar_info));
            assertEquals(HelpActivity.class.getName(), nextStarted());
        }

        PreferenceManagerUtils.setShowHelper(app, true);
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Skip finishes the help screen and clears the flag just as start does.
        click(help.findViewById(R.id.skip));
        assertTrue(help.isFinishing());
        assertFalse(PreferenceManagerUtils.isShowHelper(app));
    }

    @Test
    public void startAdClosesByButtonBackgroundOrBackAndFallsBackOnFailure() {
        for (int way : new int[]{R.id.close, R.id.background}) {
            // The counter is reset before each start so that the start ad shows again.
            ReflectionHelpers.setStaticField(MainActivity.class, "counterShowAds", 0);
            MainActivity activity = startMain();
            assertTrue(ad(activity) instanceof AdOnStartNativeFragment);
            click(activity.findViewById(way));
            assertNull(ad(activity));
        }

        ReflectionHelpers.setStaticField(MainActivity.class, "counterShowAds", 0);
        MainActivity activity = startMain();
        // The first back press closes the ad and shows no toast. The next press warns with the
        // exit toast, and a third press finishes the activity.
        activity.onBackPressed();
        idle();
        assertNull(ad(activity));
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ReflectionHelpers.setStaticField(MainActivity.class, "counterShowAds", 0);
        activity = startMain();
        // The native-ad callbacks are taken from Appodeal's static field to simulate a failed
        // load. The ad fragment is then removed, and the last Appodeal log line reads "show 3".
        NativeCallbacks callbacks = ReflectionHelpers.getStaticField(Appodeal.class, "nativeCallbacks");
        callbacks.onNativeFailedToLoad();
        idle();
        assertNull(ad(activity));
        assertEquals("show 3", ShadowLog.getLogsForTag("Appodeal").get(ShadowLog.getLogsForTag("Appodeal").size() - 1).msg);
    }

    @Test
    public void everyThirdStartAfterShowsTheInterstitial() {
        // An explicit intent is used, and the start ad is closed first so that only the restarts
        // bring ads.
        ActivityController<MainActivity> controller = startMain(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        click(activity.findViewById(R.id.close));
        for (int start = 1; start <= 3; start++) {
            // Each loop runs a full pause, stop, restart and resume cycle. The first two restarts
            // show no ad, and the third shows the interstitial.
            controller.pause().stop().restart().resume();
            idle();
            if (start < 3) {
                assertNull(ad(activity));
            }
        }
        assertTrue(ad(activity) instanceof AdInterstitialNativeFragment);
        assertEquals(View.VISIBLE, ad(activity).getView().getVisibility());
        assertEquals("Sample ad", ((TextView) ad(activity).getView().findViewById(R.id.title)).getText().toString());
        click(ad(activity).getView().findViewById(R.id.close));
        assertNull(ad(activity));
    }

    @Test
    public void premiumShowsNoAdsAndTheInventorySetsTheFlag() {
        // With the premium flag set, no ad fragment is added and the banner is hidden.
        PreferenceManagerUtils.setPremium(app, true);
        MainActivity activity = startMain();
        assertNull(ad(activity));
        assertEquals(View.GONE, banner(activity).getVisibility());
        // The stand-in's inventory owns nothing.
        assertFalse(PreferenceManagerUtils.isPremium(app));
    }

    @Test
    public void proPurchaseFailsUnlessTheStoreTakesIt() {
        MainActivity activity = startMain();
        // The purchase fails and leaves the banner until setPurchasesSucceed(true) makes the
        // billing helper accept it.
        activity.openPro();
        idle();
        assertEquals("Error purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManagerUtils.isPremium(app));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());

        InsaneApp.iabHelper.setPurchasesSucceed(true);
        activity.openPro();
        idle();
        assertEquals("Thanks for purchase", ShadowToast.getTextOfLatestToast());
        // A successful purchase sets the premium flag and hides the banner at once, without a
        // restart.
        assertTrue(PreferenceManagerUtils.isPremium(app));
        assertEquals(View.GONE, banner(activity).getVisibility());

        // The store keeps what was bought: the next start's inventory owns it.
        startMain();
        assertTrue(PreferenceManagerUtils.isPremium(app));
        MainActivity next = startMain();
        // The start after the flag was taken from the inventory shows no ads at all.
        assertNull(ad(next));
        assertEquals(View.GONE, banner(next).getVisibility());
    }

    /** Starts MainActivity through an intent with a "tab" extra and tells whether a dialog showed. */
    private boolean rateShownOnTabStart() {
        // The number of dialogs shown before this start is kept, so any rise means this start
        // opened the rate dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // Only a start whose intent carries the "tab" extra is counted toward the rate dialog.
        startMain(new Intent(app, MainActivity.class).putExtra("tab", 0));
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    @Test
    public void rateDialogShowsAtEveryThirdCountUntilAnswered() {
        for (int start = 1; start <= 7; start++) {
            // The dialog shows on the 4th and 7th start. NEGATIVE on the 4th leaves the count
            // running, so it shows again on the 7th.
            assertEquals(start == 4 || start == 7, rateShownOnTabStart());
            if (start == 4) {
                answer(DialogAction.NEGATIVE);
            }
        }
        // NEUTRAL on the 7th start stores -1, so starts 8 to 11 show nothing.
        answer(DialogAction.NEUTRAL);
        for (int start = 8; start <= 11; start++) {
            assertFalse(rateShownOnTabStart());
        }
        assertEquals(-1, PreferenceManagerUtils.getVoteApp(app));

        // Setting the count to 3 makes the very next start show the dialog. POSITIVE opens the
        // store page for the app and also stores -1.
        PreferenceManagerUtils.setVoteApp(app, 3);
        assertTrue(rateShownOnTabStart());
        answer(DialogAction.POSITIVE);
        assertEquals("market://details?id=com.mad.insane", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(-1, PreferenceManagerUtils.getVoteApp(app));
    }
}
