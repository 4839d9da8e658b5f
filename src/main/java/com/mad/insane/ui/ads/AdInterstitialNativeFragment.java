/*
 * Displays a full-screen native ad from the Appodeal SDK and keeps it hidden until one loads.
 * onViewCreated binds the views, registers native callbacks and then requests one ad. If the ad
 * loads while the fragment is attached, the callback fills and shows the views and takes focus so
 * the back key can close it. The optional OnShowListener hears onShow or onError. Dismissal
 * removes this fragment in a transaction that tolerates state loss.
 */
package com.mad.insane.ui.ads;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.NativeMediaView;
import com.mad.insane.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class AdInterstitialNativeFragment extends Fragment {

    protected TextView title;
    protected TextView text;
    protected Button button;
    protected NativeMediaView mediaView;
    protected CircleImageView icon;


    /**
     * onShow fires when an ad loads while the fragment is attached; onError fires when loading
     * fails or when an ad loads after the fragment has detached.
     */
    public interface OnShowListener {
        void onShow();

        void onError();
    }

    private @Nullable
    OnShowListener onShowListener;

    public static AdInterstitialNativeFragment newInstance() {
        return new AdInterstitialNativeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its listener field, across configuration changes; the view
        // is still rebuilt, and onViewCreated registers the callbacks again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_native_interstitial, container, false);
        // Starts hidden so nothing shows before an ad loads; onNativeLoaded makes it visible.
        view.setVisibility(View.GONE);
        return view;
    }

    public void setOnShowListener(@Nullable OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.title);
        text = view.findViewById(R.id.text);
        button = view.findViewById(R.id.button);
        mediaView = view.findViewById(R.id.image);
        icon = view.findViewById(R.id.icon);

        // Set native ad listener
        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded() {
                // The SDK may answer after the fragment has left its activity, so the views and
                // the fragment manager are touched only while it is added.
                if (isAdded()) {
                    if (onShowListener != null)
                        onShowListener.onShow();
                    // Grab a native ad object
                    NativeAd nativeAd = Appodeal.getNativeAds(1).get(0);

                    // Header
                    title.setText(nativeAd.getTitle());
                    text.setText(nativeAd.getDescription());
                    button.setText(nativeAd.getCallToAction());
                    nativeAd.registerViewForInteraction(view.findViewById(R.id.frame));

                    Picasso.get()
                            .load(nativeAd.getIconUrl())
                            .into(icon);

                    nativeAd.setNativeMediaView(mediaView);

                    view.setVisibility(View.VISIBLE);

                    // Focus is needed for the OnKeyListener below to receive the back key.
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    view.setOnKeyListener((v, keyCode, event) -> {
                        // Acting only on ACTION_DOWN removes the fragment once per press rather
                        // than again on key-up, and returning true stops the activity from also
                        // handling back.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity has saved its state, where a plain commit would throw.
                            getFragmentManager().beginTransaction().remove(AdInterstitialNativeFragment.this).commitAllowingStateLoss();
                            return true;
                        }
                        return false;
                    });

                } else {
                    if (isAdded()) {
                        getFragmentManager().beginTransaction().remove(AdInterstitialNativeFragment.this).commitAllowingStateLoss();
                    }
                    if (onShowListener != null)
                        onShowListener.onError();
                }
            }

            @Override
            public void onNativeFailedToLoad() {
                if (onShowListener != null)
                    onShowListener.onError();
                if (isAdded()) {
                    getFragmentManager().beginTransaction().remove(AdInterstitialNativeFragment.this).commitAllowingStateLoss();
                }
            }

            @Override
            public void onNativeShown(NativeAd ad) {

            }

            @Override
            public void onNativeClicked(NativeAd ad) {
            }
        });

        // Asks the SDK to cache one native ad; the outcome arrives through the callbacks
        // registered just above.
        Appodeal.cache(getActivity(), Appodeal.NATIVE, 1);
        view.findViewById(R.id.close).setOnClickListener(v -> getFragmentManager().beginTransaction().remove(AdInterstitialNativeFragment.this).commitAllowingStateLoss());
    }
}
