/*
 * Shows a native ad as an animated card over a background view, hidden until the SDK answers.
 * ButterKnife binds the fields and click handlers, and onViewCreated sizes the media header and
 * registers callbacks before requesting one ad. If the ad loads while the fragment is attached, it
 * fills the card and plays the entry animation. isReadyToShow gates close(), so taps on the
 * background or close button do nothing until a load has succeeded or failed. After that, close()
 * removes the fragment whenever a fragment manager exists.
 */
package com.mad.insane.ui.ads;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.NativeMediaView;
import com.mad.insane.R;
import com.mad.insane.utils.Utils;
import com.squareup.picasso.Picasso;

public class AdOnStartNativeFragment extends Fragment {

    @BindView(R.id.textTitle)
    protected TextView title;
    @BindView(R.id.textDescription)
    protected TextView text;
    @BindView(R.id.openBtn)
    protected Button button;
    @BindView(R.id.mediaHeader)
    protected NativeMediaView mediaView;
    @BindView(R.id.imageLogo)
    protected ImageView icon;

    private AdInterstitialNativeFragment.OnShowListener onShowListener;

    /**
     * False until the ad request ends in a load or a failure; close() returns early while it is
     * false.
     */
    private boolean isReadyToShow = false;

    public static AdOnStartNativeFragment newInstance() {
        Bundle args = new Bundle();
        AdOnStartNativeFragment fragment = new AdOnStartNativeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnShowListener(@Nullable AdInterstitialNativeFragment.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_native_on_start, container, false);
        ButterKnife.bind(this, view);
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View mediaHeader = view.findViewById(R.id.mediaHeader);
        // Gives the media header a 16:9 height from the screen width less 12dp; on a 1080px-wide
        // screen where 12dp is 36px, (1080 - 36) / 16 * 9 = 587.25, which is truncated to 587.
        mediaHeader.getLayoutParams().height = (int) ((Utils.getWidthPixels(getContext()) - Utils.convertDpToPixel(12, getContext())) / 16f * 9);

        // Set native ad listener
        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded() {
                // Set before the attached check so that close() works on either branch.
                isReadyToShow = true;
                if (isAdded()) {
                    if (onShowListener != null)
                        onShowListener.onShow();
                    // The animation also makes the root visible and installs the back-key handler.
                    playAnimation(view);

                    // Grab a native ad object
                    NativeAd nativeAd = Appodeal.getNativeAds(1).get(0);

                    // Header
                    title.setText(nativeAd.getTitle());
                    text.setText(nativeAd.getDescription());
                    button.setText(nativeAd.getCallToAction());
                    nativeAd.registerViewForInteraction(view.findViewById(R.id.holder));

                    Picasso.get()
                            .load(nativeAd.getIconUrl())
                            .into(icon);

                    nativeAd.setNativeMediaView(mediaView);

                } else {
                    if (onShowListener != null)
                        onShowListener.onError();
                    // Marked ready before close(), which otherwise returns without removing the
                    // fragment.
                    isReadyToShow = true;
                    close();
                }
            }

            @Override
            public void onNativeFailedToLoad() {
                if (onShowListener != null)
                    onShowListener.onError();
                isReadyToShow = true;
                close();
            }

            @Override
            public void onNativeShown(NativeAd ad) {

            }

            @Override
            public void onNativeClicked(NativeAd ad) {
            }
        });

        // Requests one native ad after the callbacks are in place; the outcome arrives through
        // them.
        Appodeal.cache(getActivity(), Appodeal.NATIVE, 1);
    }

    private void playAnimation(@NonNull View root) {
        // Scales the frame from half to full size while fading the whole root in from transparent;
        // setDuration on the set gives each animation 300 ms.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(root.findViewById(R.id.frame), View.SCALE_X, 0.5f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(root.findViewById(R.id.frame), View.SCALE_Y, 0.5f, 1.0f);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0.0f, 1.0f);
        AnimatorSet inAnimator = new AnimatorSet();
        inAnimator.playSequentially(alphaAnim);
        inAnimator.playTogether(scaleXAnim, scaleYAnim);
        inAnimator.setDuration(300);
        root.setVisibility(View.VISIBLE);
        inAnimator.start();

        // Focus lets the key listener receive the back key, which closes only on key-down and
        // consumes the event.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                close();
                return true;
            }
            return false;
        });
    }

    /**
     * Bound to both the background view and the close button through the generated binding.
     */
    @OnClick({R.id.background, R.id.close})
    void close() {
        if (!isReadyToShow)
            return;
        // getFragmentManager is null once the fragment is detached, so removal is skipped then.
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(AdOnStartNativeFragment.this).commitAllowingStateLoss();
    }
}
