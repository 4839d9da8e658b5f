/*
 * Main screen: a bottom bar swaps one of three tab fragments into the content container, and ads
 * go into a separate container for users without the premium flag. On a fresh launch it starts two
 * services, sets up in-app billing in the shared InsaneApp.iabHelper and refreshes the premium
 * flag from the purchase inventory; openPro later uses the same helper to buy the pro item. Each
 * onStart shows the banner, adds a native ad fragment on every third start, and, when the intent
 * carries a "tab" extra, selects that tab and advances the rating prompt counter.
 */
package com.mad.insane.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.Native;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.service.CheckOutFileService;
import com.mad.insane.service.InstaService;
import com.mad.insane.ui.ads.AdInterstitialNativeFragment;
import com.mad.insane.ui.ads.AdOnStartNativeFragment;
import com.mad.insane.utils.PreferenceManagerUtils;
import com.mad.insane.utils.Utils;
import com.mad.insane.utils.innapp.IabHelper;
import com.mad.insane.utils.innapp.IabResult;
import com.mad.insane.utils.innapp.Inventory;
import com.mad.insane.utils.innapp.Purchase;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.math.BigDecimal;
import java.util.Currency;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the count of onStart calls lasts for the whole process and is not reset when the
     * activity is recreated.
     */
    private static int counterShowAds;
    private BottomBar bottomBar;
    /**
     * Time in milliseconds of the last Back press that showed the exit toast; 0 until the first
     * one.
     */
    private long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Each selection creates a fresh fragment instead of reusing the one shown before.
                switch (tabId) {
                    case R.id.tab_downloads:
                        changeFragment(new DownloadedTabsFragment());
                        break;
                    case R.id.tab_link:
                        changeFragment(new LinksFragment());
                        break;
                    case R.id.tab_settings:
                        changeFragment(new SettingsFragment());
                        break;
                }
            }
        });
        // Only on a fresh start: after recreation the FragmentManager restores the shown fragment
        // itself, and the services and billing setup are not started again.
        if (savedInstanceState == null) {
            changeFragment(new LinksFragment());
            startService(new Intent(this, CheckOutFileService.class));
            startService(new Intent(this, InstaService.class));
            try {
                InsaneApp.iabHelper = new IabHelper(this, getString(R.string.base64PublicKey));
                InsaneApp.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // The inventory is queried only once setup succeeded; a failed setup
                        // leaves the stored premium flag as it was.
                        if (result.isSuccess() && InsaneApp.iabHelper != null) {
                            try {
                                InsaneApp.iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        if (InsaneApp.iabHelper == null) {
                                            return;
                                        }
                                        if (result.isFailure()) {
                                            return;
                                        }

                                        // Stores whether the pro item is owned, which also clears
                                        // the flag when the purchase is absent. This answer
                                        // arrives asynchronously, so the ad checks below still use
                                        // the flag stored earlier.
                                        PreferenceManagerUtils.setPremium(MainActivity.this, inv.hasPurchase(Utils.SKU_PRO));
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Ads are set up only for non-premium users, with automatic caching of native ads, their
        // icons and media turned off.
        if (!PreferenceManagerUtils.isPremium(this)) {
            Appodeal.setAutoCacheNativeIcons(false);
            Appodeal.setAutoCacheNativeMedia(false);
            Appodeal.setNativeAdType(Native.NativeAdType.Auto);
            Appodeal.setAutoCache(Appodeal.NATIVE, false);
            Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL | Appodeal.BANNER_VIEW | Appodeal.NATIVE);
            Appodeal.setBannerViewId(R.id.appodealBannerView);
        }

        // The walkthrough opens on every fresh or recreated activity until HelpActivity clears
        // this flag through skip or start.
        if (PreferenceManagerUtils.isShowHelper(this)) {
            startActivity(new Intent(this, HelpActivity.class));
        }
    }

    private void viewVoteApp() {

        // The stored counter is -1 once the user rated or cancelled, otherwise it counts calls.
        // The dialog appears at 3, 6, 9 and so on; the increment below runs right after show(), so
        // a stored 3 becomes 4 while the dialog is open, and "later" has no handler, so counting
        // simply goes on.
        if (PreferenceManagerUtils.getVoteApp(this) != 0 && PreferenceManagerUtils.getVoteApp(this) % 3 == 0) {
            new MaterialDialog.Builder(this)
                    .customView(R.layout.dialog_rate_app, false)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.later)
                    .neutralText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            PreferenceManagerUtils.setVoteApp(MainActivity.this, -1);
                            try {
                                // Opens the store app page; if no app handles market: links, the
                                // web page is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mad.insane")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=com.mad.insane")));
                            }
                            dialog.dismiss();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            PreferenceManagerUtils.setVoteApp(MainActivity.this, -1);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        // A stored -1 is never changed, so a rated or cancelled prompt never returns.
        if (PreferenceManagerUtils.getVoteApp(this) != -1) {
            PreferenceManagerUtils.setVoteApp(this, PreferenceManagerUtils.getVoteApp(this) + 1);
        }
    }


    private void changeFragment(Fragment fragment) {
        // Tags each fragment with its class's simple name; replace drops whatever fragment the
        // container held.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, fragment, fragment.getClass().getSimpleName()).commit();
    }

    private void changeFragmentAd(Fragment fragment) {
        // The "ads" tag is how onBackPressed finds this fragment again.
        getSupportFragmentManager().beginTransaction().replace(R.id.adContainer, fragment, "ads").commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps the newest intent so that onStart reads the "tab" extra from it, not from the
        // intent that first created the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!PreferenceManagerUtils.isPremium(this)) {
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        }

        if (!PreferenceManagerUtils.isPremium(this)) {

            // Counter 0, the first start in the process, gets the on-start native ad; 3, 6 and so
            // on get the interstitial-style native ad; other values get none. If a native ad
            // reports an error, an Appodeal interstitial is shown instead.
            if (counterShowAds % 3 == 0) {
                if (counterShowAds == 0) {
                    AdOnStartNativeFragment ad = AdOnStartNativeFragment.newInstance();
                    ad.setOnShowListener(new AdInterstitialNativeFragment.OnShowListener() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onError() {
                            Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
                        }
                    });
                    changeFragmentAd(ad);
                } else {
                    AdInterstitialNativeFragment ad = AdInterstitialNativeFragment.newInstance();
                    ad.setOnShowListener(new AdInterstitialNativeFragment.OnShowListener() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onError() {
                            Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
                        }
                    });
                    changeFragmentAd(ad);
                }
            }
        }
        // Incremented on every start, premium or not.
        counterShowAds++;

        if (getIntent() != null && getIntent().hasExtra("tab")) {
            bottomBar.selectTabAtPosition(getIntent().getIntExtra("tab", 0));
            // Removing the extra means a later onStart with the same intent neither reselects the
            // tab nor counts toward the rating prompt again.
            getIntent().removeExtra("tab");
            viewVoteApp();
        }
    }

    public void openPro() {
        try {
            // The checkout is logged even when the helper is null and no purchase flow starts.
            Answers.getInstance().logStartCheckout(new StartCheckoutEvent());
            if (InsaneApp.iabHelper != null) {
                // 10001 is the request code for the purchase activity's result.
                InsaneApp.iabHelper.launchPurchaseFlow(MainActivity.this, Utils.SKU_PRO, 10001,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                if (result.isSuccess()) {
                                    Toast.makeText(MainActivity.this, "Thanks for purchase", Toast.LENGTH_LONG).show();
                                    // Logged with a fixed price of 1 USD; the banner is then
                                    // hidden and premium stored, so later onStart calls skip all
                                    // ads.
                                    Answers.getInstance().logPurchase(new PurchaseEvent()
                                            .putItemPrice(BigDecimal.valueOf(1))
                                            .putCurrency(Currency.getInstance("USD"))
                                            .putItemType(info.getItemType())
                                            .putItemId(info.getSku())
                                            .putSuccess(true));
                                    Appodeal.hide(MainActivity.this, Appodeal.BANNER_VIEW);
                                    PreferenceManagerUtils.setPremium(MainActivity.this, true);
                                } else {
                                    Toast.makeText(MainActivity.this, "Error purchase", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {

        try {
            // Back first closes a visible ad fragment: it must exist, not already be removing, and
            // have a visible view. commitAllowingStateLoss lets the removal go through even after
            // state was saved; any exception falls through to normal handling.
            if (getSupportFragmentManager().findFragmentByTag("ads") != null && !getSupportFragmentManager().findFragmentByTag("ads").isRemoving() && getSupportFragmentManager().findFragmentByTag("ads").getView() != null && getSupportFragmentManager().findFragmentByTag("ads").getView().getVisibility() == View.VISIBLE) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("ads")).commitAllowingStateLoss();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.exit_toast, Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }
    }

}
