/*
 * Builds a horizontal strip of text tabs, one per page of a ViewPager's adapter, inside a
 * SlidingTabStrip that fills this scroll view's width. setViewPager must be called once the pager
 * has its adapter, since it reads the page count and titles from it. A tap moves the pager, and
 * the pager's scroll callbacks move the strip's indicator and scroll this view so that the current
 * tab stays in sight.
 */
package com.galralio.tubeplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs holding the pager's page titles; a tap selects that page, and the strip's indicator
 * follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator and divider colours for each tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width when the tabs are narrower
        // than it.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Removes the tabs from an earlier call before adding one per page.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12dp in pixels: at density 2.0 this is 24.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 as the pager moves from page position towards
                // the next, so the indicator slides between the two tabs.
                tabStrip.setScrollPosition(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls by the same fraction of the tab's width: a tab at left 200 with
                    // width 100 and an offset of 0.5 scrolls to 250.
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.setScrollPosition(position, 0f);
            }
        });
    }
}
