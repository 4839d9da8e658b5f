/*
 * Hosts the Downloaded screen: a ViewPager of child pages with a tab strip above it, plus a clear
 * button. The clear button asks for confirmation, then deletes every DownloadedDB row of the
 * current page's type. It then posts DownloadedEvent.Clear, so the matching DownloadedFragment
 * deletes the files and shows its empty card. The layout also needs the toolbar views that
 * BaseFragment looks up.
 */
package com.mad.insane.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.event.DownloadedEvent;
import com.mad.insane.event.ScreenType;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.ui.adapter.ViewPagerAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

public class DownloadedTabsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloaded_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        pager.setAdapter(new ViewPagerAdapter(getContext(), getChildFragmentManager()));

        PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
        tabs.setTextColorStateListResource(R.drawable.tab_notif_text_color);
        tabs.setViewPager(pager);

        view.findViewById(R.id.toolbar_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(getContext())
                        .title(getContext().getString(R.string.delete_all_title))
                        .content(getContext().getString(R.string.delete_all_text))
                        .positiveText(R.string.yes)
                        .negativeText(R.string.cancel)
                        .negativeColor(Color.parseColor("#B3B6C0"))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                RealmResults<DownloadedDB> realmResults;
                                Realm realm = Realm.getDefaultInstance();
                                // Page 1 counts as the video page and every other page as photos;
                                // the query and the event below use the same rule, so the rows
                                // deleted and the list cleared are of the same type.
                                if (pager.getCurrentItem() == 1) {
                                    realmResults = realm.where(DownloadedDB.class).isNotNull("video").findAll();
                                } else {
                                    realmResults = realm.where(DownloadedDB.class).isNull("video").findAll();
                                }

                                // Rows are deleted and committed before the event is posted, so a
                                // list that reloads from the database afterwards finds none of
                                // them.
                                realm.beginTransaction();
                                realmResults.deleteAllFromRealm();
                                realm.commitTransaction();
                                realm.close();

                                // Only the type travels with the event; the receiving fragment
                                // uses its own list to find the files to delete.
                                InsaneApp.BUS.post(new DownloadedEvent.Clear(pager.getCurrentItem() == 1 ? ScreenType.VIDEO : ScreenType.PHOTO));
                            }
                        })
                        .show();
            }
        });

    }

}
