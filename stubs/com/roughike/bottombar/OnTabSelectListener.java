/*
 * Stand-in for BottomBar's listener (com.roughike.bottombar.OnTabSelectListener). See
 * BottomBar.java.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {

    void onTabSelected(int tabId);
}
