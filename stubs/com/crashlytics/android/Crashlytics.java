/*
 * Stand-in for the Crashlytics crash service (com.crashlytics.android.Crashlytics): a plain
 * stand-in that logs what would be reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
