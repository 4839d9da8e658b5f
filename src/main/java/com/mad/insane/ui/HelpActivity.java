/*
 * Shows a three-page walkthrough in a ViewPager with a dot indicator, and records when the user is
 * done with it. The inner adapter builds each page on demand through getStep1 to getStep3, which
 * inflate a step layout and apply the app's bold and regular typefaces. Next moves forward one
 * page, and the start button is visible only on the last page. Skip and start both clear the
 * show-helper preference before finishing, so leaving any other way, such as Back, keeps the flag
 * set and the walkthrough can appear again.
 */
package com.mad.insane.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mad.insane.R;
import com.mad.insane.utils.PreferenceManagerUtils;
import com.mad.insane.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ((TextView) findViewById(R.id.title)).setTypeface(Utils.getBoldTypeface(this));

        // The adapter must be set before setViewPager, because the indicator reads the pager's
        // adapter and throws for a pager without one.
        final ViewPager pager = findViewById(R.id.pager);
        CirclePageIndicator circlePageIndicator = findViewById(R.id.indicator);
        pager.setAdapter(new AdapterPager());
        circlePageIndicator.setCentered(true);
        circlePageIndicator.setViewPager(pager);
        circlePageIndicator.setPageColor(Color.parseColor("#555354"));
        circlePageIndicator.setFillColor(Color.parseColor("#FFFFFF"));
        circlePageIndicator.setStrokeColor(Color.TRANSPARENT);
        circlePageIndicator.setRadius(Utils.convertDpToPixel(3.8f, this));
        // The listener goes to the indicator rather than the pager: after setViewPager the
        // indicator takes the pager's page events itself and passes them on to this listener.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 2 is the last of the three pages, so start shows only there; swiping
                // back to page 0 or 1 hides it again.
                findViewById(R.id.start).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing this flag stops MainActivity from opening the walkthrough on later
                // creations.
                PreferenceManagerUtils.setShowHelper(HelpActivity.this, false);
                finish();
            }
        });

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManagerUtils.setShowHelper(HelpActivity.this, false);
                finish();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls smoothly one page forward; on page 2 the check still passes, but the
                // pager keeps the requested index 3 within its three pages, so it stays put.
                if (pager.getCurrentItem() < 3) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    /**
     * Inflated without attaching, because instantiateItem adds the view to the pager itself with
     * full-size layout params.
     */
    View getStep1(ViewGroup viewGroup) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_step1, viewGroup, false);

        ((TextView) view.findViewById(R.id.step1)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text1)).setTypeface(Utils.getRegularTypeface(this));
        return view;
    }

    /**
     * Each later step layout repeats the earlier steps' text, so this styles both the step1/text1
     * and step2/text2 pairs; getStep3 does the same for three pairs.
     */
    View getStep2(ViewGroup viewGroup) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_step2, viewGroup, false);
        ((TextView) view.findViewById(R.id.step1)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text1)).setTypeface(Utils.getRegularTypeface(this));
        ((TextView) view.findViewById(R.id.step2)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text2)).setTypeface(Utils.getRegularTypeface(this));
        return view;
    }

    View getStep3(ViewGroup viewGroup) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_step3, viewGroup, false);
        ((TextView) view.findViewById(R.id.step1)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text1)).setTypeface(Utils.getRegularTypeface(this));
        ((TextView) view.findViewById(R.id.step2)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text2)).setTypeface(Utils.getRegularTypeface(this));
        ((TextView) view.findViewById(R.id.step3)).setTypeface(Utils.getBoldTypeface(this));
        ((TextView) view.findViewById(R.id.text3)).setTypeface(Utils.getRegularTypeface(this));
        return view;
    }

    /**
     * Pages are keyed by their own View: instantiateItem returns the view it added,
     * isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    class AdapterPager extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // getCount limits positions to 0, 1 and 2, so one of these cases always sets the view.
            switch (position) {
                case 0:
                    view = getStep1(container);
                    break;
                case 1:
                    view = getStep2(container);
                    break;
                case 2:
                    view = getStep3(container);
                    break;
            }
            container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on any notifyDataSetChanged
            // and build it again.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
