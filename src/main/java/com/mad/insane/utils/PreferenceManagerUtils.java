package com.mad.insane.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and counters in the default SharedPreferences.
 */
public class PreferenceManagerUtils {

    private static final String AUTO_DOWNLOAD = "auto_download";
    private static final String SHOW_HELPER = "show_helper";
    private static final String PREMIUM = "premium";
    private static final String VOTE_APP = "vote_app";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Off by default: copied links are stored as copies, not downloaded at once.
     */
    public static boolean isAutoDownload(Context context) {
        return preferences(context).getBoolean(AUTO_DOWNLOAD, false);
    }

    public static void setAutoDownload(Context context, boolean autoDownload) {
        preferences(context).edit().putBoolean(AUTO_DOWNLOAD, autoDownload).apply();
    }

    /**
     * On by default, so the help screen opens on the first run.
     */
    public static boolean isShowHelper(Context context) {
        return preferences(context).getBoolean(SHOW_HELPER, true);
    }

    public static void setShowHelper(Context context, boolean showHelper) {
        preferences(context).edit().putBoolean(SHOW_HELPER, showHelper).apply();
    }

    public static boolean isPremium(Context context) {
        return preferences(context).getBoolean(PREMIUM, false);
    }

    public static void setPremium(Context context, boolean premium) {
        preferences(context).edit().putBoolean(PREMIUM, premium).apply();
    }

    /**
     * Counts starts for the rate dialog from 0; -1 once the user rated or declined.
     */
    public static int getVoteApp(Context context) {
        return preferences(context).getInt(VOTE_APP, 0);
    }

    public static void setVoteApp(Context context, int voteApp) {
        preferences(context).edit().putInt(VOTE_APP, voteApp).apply();
    }
}
