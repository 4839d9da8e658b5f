/*
 * Stand-in for Appodeal's native media view (com.appodeal.ads.NativeMediaView): an empty frame.
 * See Appodeal.java.
 */
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeMediaView extends FrameLayout {

    public NativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
