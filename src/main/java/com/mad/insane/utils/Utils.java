package com.mad.insane.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    /**
     * Store item of the Pro purchase, which removes the ads.
     */
    public static final String SKU_PRO = "pro";

    /**
     * Builds a new Typeface from assets on every call.
     */
    public static Typeface getBoldTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Pridi-SemiBold.ttf");
    }

    public static Typeface getRegularTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Pridi-Regular.ttf");
    }

    /**
     * Scales by the screen density, e.g. 50 dp gives 100 px at density 2.0.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
