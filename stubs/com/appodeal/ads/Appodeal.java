/*
 * Stand-in for the Appodeal ad service (com.appodeal.ads.Appodeal). Not served by any registry
 * here; a plain stand-in that lets the app's ad code run: show and hide turn the banner view on
 * and off, cache hands one plain native ad to the callbacks on the main thread, and each call is
 * logged under the tag "Appodeal".
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    private static final String TAG = "Appodeal";

    private static int bannerViewId;
    private static NativeCallbacks nativeCallbacks;
    private static final List<NativeAd> nativeAds = new ArrayList<>();

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i(TAG, "initialize " + adTypes);
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setAutoCacheNativeIcons(boolean autoCache) {
    }

    public static void setAutoCacheNativeMedia(boolean autoCache) {
    }

    public static void setNativeAdType(Native.NativeAdType type) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static boolean show(Activity activity, int adTypes) {
        Log.i(TAG, "show " + adTypes);
        return setBannerVisibility(activity, adTypes, View.VISIBLE);
    }

    public static void hide(Activity activity, int adTypes) {
        Log.i(TAG, "hide " + adTypes);
        setBannerVisibility(activity, adTypes, View.GONE);
    }

    /**
     * Loads one ad of the plain kind and reports it to the callbacks set at the time of the call.
     */
    public static void cache(Activity activity, int adTypes, int count) {
        Log.i(TAG, "cache " + adTypes);
        final NativeCallbacks callbacks = nativeCallbacks;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (nativeAds) {
                    nativeAds.add(new NativeAd());
                }
                if (callbacks != null) {
                    callbacks.onNativeLoaded();
                }
            }
        });
    }

    /**
     * Hands out up to count loaded ads; each is handed out once.
     */
    public static List<NativeAd> getNativeAds(int count) {
        synchronized (nativeAds) {
            List<NativeAd> ads = new ArrayList<>(nativeAds.subList(0, Math.min(count, nativeAds.size())));
            nativeAds.removeAll(ads);
            return ads;
        }
    }

    private static boolean setBannerVisibility(Activity activity, int adTypes, int visibility) {
        View banner = activity.findViewById(bannerViewId);
        if ((adTypes & BANNER_VIEW) == 0 || banner == null) {
            return false;
        }
        banner.setVisibility(visibility);
        return true;
    }
}
