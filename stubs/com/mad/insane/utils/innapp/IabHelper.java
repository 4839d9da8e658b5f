/*
 * Stand-in for the in-app billing helper, which talks to the store's billing service: a plain
 * stand-in. Setup succeeds, the inventory owns nothing and a purchase fails; only a test's own
 * call to setPurchasesSucceed lets a purchase go through, which then makes the item owned for the
 * life of the process, whichever helper asks, as the store keeps it. Each listener hears back on
 * the main thread, as it would from the store.
 */
package com.mad.insane.utils.innapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The store: one for every helper. */
    private static Inventory inventory = new Inventory();
    private boolean purchasesSucceed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: whether the next purchases go through.
     */
    public void setPurchasesSucceed(boolean purchasesSucceed) {
        this.purchasesSucceed = purchasesSucceed;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        final boolean success = purchasesSucceed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, sku);
                    inventory.addPurchase(purchase);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
                }
            }
        });
    }
}
