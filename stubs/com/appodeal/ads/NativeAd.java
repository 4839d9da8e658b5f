/*
 * Stand-in for an Appodeal native ad (com.appodeal.ads.NativeAd): one plain ad with fixed words,
 * no icon and no media. See Appodeal.java.
 */
package com.appodeal.ads;

import android.view.ViewGroup;

public class NativeAd {

    public String getTitle() {
        return "Sample ad";
    }

    public String getDescription() {
        return "A plain ad from the ad stand-in";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getIconUrl() {
        return null;
    }

    public void registerViewForInteraction(ViewGroup view) {
    }

    public void setNativeMediaView(NativeMediaView view) {
    }
}
