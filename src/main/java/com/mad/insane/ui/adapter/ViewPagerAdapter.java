/*
 * Feeds a two-page pager: titles come from the photo and video string resources, resolved once in
 * the constructor, and each page is a new DownloadedFragment for the matching screen type.
 */
package com.mad.insane.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mad.insane.R;
import com.mad.insane.event.ScreenType;
import com.mad.insane.ui.DownloadedFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;

    public ViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        titles = new String[] { context.getString(R.string.photo), context.getString(R.string.video) };
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives PHOTO and any other position gives VIDEO; with getCount at 2, that
        // other position is 1.
        return DownloadedFragment.newInstance(position == 0 ? ScreenType.PHOTO : ScreenType.VIDEO);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
