/*
 * Lists downloaded items of one type, either photos or videos, split on whether a DownloadedDB row
 * has a video path. The list is loaded from the database when the view is created, newest first.
 * After that, Add, Remove and Clear bus events for the same type keep the list and the files on
 * disk in step. A single EMPTY placeholder card stands in for an empty list, and each handler
 * swaps it in or out.
 */
package com.mad.insane.ui;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.event.DownloadedEvent;
import com.mad.insane.event.ScreenType;
import com.mad.insane.model.InstaModel;
import com.mad.insane.model.TypeCard;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.ui.adapter.DowloadedAdapter;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadedFragment extends Fragment {

    /**
     * Read once from the arguments; it decides which rows are loaded and which bus events this
     * instance handles.
     */
    private ScreenType screenType;
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter, newest first; when there are no items it holds a single EMPTY
     * card instead.
     */
    private ArrayList<InstaModel> list = new ArrayList<>();

    /**
     * The type is stored in the arguments, so a fragment the system recreates reads it back in
     * onCreate.
     */
    public static DownloadedFragment newInstance(ScreenType screenType) {
        Bundle args = new Bundle();
        args.putSerializable("type", screenType);
        DownloadedFragment fragment = new DownloadedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenType = (ScreenType) getArguments().getSerializable("type");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloaded, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycleView);

        RealmResults<DownloadedDB> results;

        // Cleared first because the field outlives the view: onViewCreated runs again when the
        // view is recreated and reloads everything from the database.
        list.clear();

        Realm realm = Realm.getDefaultInstance();
        // Rows with a video path belong to the video screen; every other row is a photo.
        if (screenType == ScreenType.VIDEO)
            results = realm.where(DownloadedDB.class).isNotNull("video").findAll();
        else
            results = realm.where(DownloadedDB.class).isNull("video").findAll();

        for (DownloadedDB downloadedDB : results) {
            list.add(InstaModel.parseDB(downloadedDB));
        }
        // The list holds copies, so the rows are no longer needed.
        realm.close();

        // Reversed so the query's last rows come first, matching addInstaModel, which inserts new
        // items at index 0.
        Collections.reverse(list);

        if (list.isEmpty()) {
            list.add(new InstaModel(TypeCard.EMPTY));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new DowloadedAdapter(getContext(), list));
    }

    @Subscribe
    public void addInstaModel(DownloadedEvent.Add downloaded) {
        // Events for the other type are ignored, and contains uses InstaModel equality to skip an
        // item already listed.
        if (screenType == downloaded.type && !list.contains(downloaded.model)) {
            // The placeholder is removed before the first real item goes in, so the adapter sees a
            // removal at 0 and then an insertion at 0.
            if (list.size() == 1 && list.get(0).type == TypeCard.EMPTY) {
                list.clear();
                recyclerView.getAdapter().notifyItemRemoved(0);
            }
            list.add(0, downloaded.model);
            recyclerView.getAdapter().notifyItemInserted(0);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Subscribe
    public void removeInstaModel(DownloadedEvent.Remove downloaded) {
        if (screenType == downloaded.type) {
            // The index is looked up before removal, so the adapter is told exactly which row went
            // away.
            int position = list.indexOf(downloaded.model);

            list.remove(position);
            recyclerView.getAdapter().notifyItemRemoved(position);

            // Deletes the file from disk and notifies the media scanner, so galleries stop listing
            // it.
            File file = new File(downloaded.model.path);
            file.delete();
            callBroadCast(downloaded.model.path);

            if (list.isEmpty()) {
                list.add(new InstaModel(TypeCard.EMPTY));
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void clearAll(DownloadedEvent.Clear downloaded) {
        // Deletes the file of every listed item that has a path, then resets to the placeholder;
        // DownloadedTabsFragment deletes the database rows before it posts this event.
        if (downloaded != null && screenType == downloaded.type) {
            for (InstaModel instaModel : list) {
                if (instaModel != null && instaModel.path != null) {
                    File file = new File(instaModel.path);
                    file.delete();
                    callBroadCast(instaModel.path);
                }
            }

            list.clear();
            list.add(new InstaModel(TypeCard.EMPTY));
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rescans the external storage root and broadcasts a scan request for the single path; it uses
     * getActivity, which needs the fragment to be attached.
     */
    public void callBroadCast(String path) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{
                        Environment.getExternalStorageDirectory().toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        getActivity().sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events arrive only while the fragment is resumed; anything posted while it is paused is
        // missed until onViewCreated reloads from the database.
        InsaneApp.BUS.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        InsaneApp.BUS.unregister(this);
    }

}
