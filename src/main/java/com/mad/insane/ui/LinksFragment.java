/*
 * Lists saved link records from Realm in a RecyclerView under a header card, and offers a toolbar
 * action that deletes them all. One list is shared: onStart refills it from the database and hands
 * it to a LinksAdapter once the view is measured, while the delete dialog empties it and tells
 * that adapter to redraw. Error events delivered through Otto appear as red Snackbars.
 */
package com.mad.insane.ui;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mad.insane.R;
import com.mad.insane.event.LinkEvent;
import com.mad.insane.model.InstaModel;
import com.mad.insane.model.TypeCard;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.ui.adapter.LinksAdapter;
import com.mad.insane.utils.Utils;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

public class LinksFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * The same instance is passed to LinksAdapter, so changes made here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<InstaModel> list = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_links, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycleView);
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
                                // Runs only after the user confirms; the delete sits inside a
                                // transaction because Realm rejects writes outside one. The list
                                // is then reset to the header plus empty card that onStart builds
                                // when no records exist.
                                Realm realm = Realm.getDefaultInstance();
                                RealmResults<CopyDB> results = realm.where(CopyDB.class).findAll();
                                realm.beginTransaction();
                                results.deleteAllFromRealm();
                                realm.commitTransaction();
                                realm.close();
                                list.clear();
                                list.add(new InstaModel(TypeCard.HEADER));
                                list.add(new InstaModel(TypeCard.EMPTY));
                                recyclerView.getAdapter().notifyDataSetChanged();

                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CopyDB> results = realm.where(CopyDB.class).findAll();
        list.clear();
        // Each record becomes an InstaModel before realm.close(), since managed Realm results
        // can't be read once their instance is closed.
        for (CopyDB copyDB : results) {
            list.add(InstaModel.parseDB(copyDB));
        }
        realm.close();
        // Puts the last record Realm returned first, then the header at index 0: records A, B, C
        // become HEADER, C, B, A. With no records the list is just HEADER, so size 1 adds the
        // EMPTY card.
        Collections.reverse(list);
        list.add(0, new InstaModel(TypeCard.HEADER));
        if (list.size() == 1) {
            list.add(new InstaModel(TypeCard.EMPTY));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Posted so it runs after layout, when the measured size is known; the adapter gets the
        // width and the height less a 50 dp banner strip, e.g. a 1080×1600 px view at 3x density
        // gives (1080, 1450). Without an activity, 50 is used as raw pixels.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int bannerHeight = getActivity() != null ? (int) Utils.convertDpToPixel(50, getActivity()) : 50;
                recyclerView.setAdapter(new LinksAdapter(getContext(), new PointF(recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight() - bannerHeight), list));
            }
        });
    }

    @Subscribe
    public void errorSnack(LinkEvent.Error event) {
        // Skips null events and events that arrive while the fragment is not attached, when
        // getView() can't host a Snackbar.
        if (event == null || !isAdded()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(getView(), event.message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#f8443e"));
        snackbar.show();

    }
}
