/*
 * Stand-in for BottomBar (com.roughike.bottombar.BottomBar), which no registry here serves: a
 * small working bar whose tabs are the child views that the layout gives it, in order. The first
 * tab starts selected; tapping another tab, or selecting it by position, marks it selected and
 * tells the listener its id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int currentPosition;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        getChildAt(currentPosition).setSelected(true);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the tab is already selected.
     */
    public void selectTabAtPosition(int position) {
        if (position == currentPosition) {
            return;
        }
        getChildAt(currentPosition).setSelected(false);
        currentPosition = position;
        View tab = getChildAt(position);
        tab.setSelected(true);
        if (listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }
}
