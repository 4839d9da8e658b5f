/*
 * Stand-in for Appodeal's native ad callbacks (com.appodeal.ads.NativeCallbacks). See
 * Appodeal.java.
 */
package com.appodeal.ads;

public interface NativeCallbacks {

    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd ad);

    void onNativeClicked(NativeAd ad);
}
