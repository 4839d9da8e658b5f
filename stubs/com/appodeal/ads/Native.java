/*
 * Stand-in for Appodeal's native ad settings (com.appodeal.ads.Native). See Appodeal.java.
 */
package com.appodeal.ads;

public class Native {

    public enum NativeAdType {
        Auto
    }
}
