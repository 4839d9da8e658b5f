/*
 * Stand-in for the Answers analytics service (com.crashlytics.android.answers.Answers): a plain
 * stand-in that logs each event under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", event.toString());
    }
}
