/*
 * Shows the settings screen, where the auto-download switch mirrors the stored preference and
 * writes each change straight back, and the Pro button hands the purchase to the hosting
 * MainActivity.
 */
package com.mad.insane.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mad.insane.R;
import com.mad.insane.utils.PreferenceManagerUtils;

/**
 * The auto-download switch and the Pro purchase button.
 */
public class SettingsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager adds it
        // itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the stored state before the listener is set, so it is not written back.
        SwitchCompat autoDownload = view.findViewById(R.id.autoDownload);
        autoDownload.setChecked(PreferenceManagerUtils.isAutoDownload(getContext()));
        autoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is written with apply(), so a read right after this call already sees
                // the new value, even before it reaches disk.
                PreferenceManagerUtils.setAutoDownload(getContext(), isChecked);
            }
        });

        // The cast assumes the fragment lives in MainActivity; any other host would throw
        // ClassCastException when the button is tapped.
        view.findViewById(R.id.pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openPro();
            }
        });
    }
}
