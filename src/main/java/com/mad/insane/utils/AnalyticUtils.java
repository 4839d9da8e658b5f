package com.mad.insane.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

/**
 * Static helpers for analytics.
 */
public class AnalyticUtils {

    /**
     * Records that a screen was shown, as a content view.
     */
    public static void setScreenName(String screenName) {
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName(screenName));
    }
}
