/*
 * Shared base for toolbar screens: once the view exists, it sets the bold title font and makes the
 * info button open HelpActivity. It reports the subclass name as the analytics screen on every
 * start, and keeps the fragment registered on the app bus only between onResume and onPause.
 */
package com.mad.insane.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.mad.insane.InsaneApp;
import com.mad.insane.R;
import com.mad.insane.utils.AnalyticUtils;
import com.mad.insane.utils.Utils;

public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclass layouts must contain toolbar_title and toolbar_info; otherwise the lookups
        // return null and these calls throw.
        TextView title = view.findViewById(R.id.toolbar_title);
        title.setTypeface(Utils.getBoldTypeface(getContext()));

        view.findViewById(R.id.toolbar_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment.this.startActivity(new Intent(BaseFragment.this.getActivity(), HelpActivity.class));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // getClass() returns the runtime subclass, so each screen reports its own name.
        AnalyticUtils.setScreenName(getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        InsaneApp.BUS.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        InsaneApp.BUS.unregister(this);
    }

}
