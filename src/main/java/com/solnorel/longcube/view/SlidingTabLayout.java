/*
 * A horizontally scrolling row of tabs driven by a ViewPager. setViewPager builds one tab per page
 * from the custom tab layout and registers a listener that keeps the selected tab, the underline
 * and the scroll position in step with the pager, then passes each event on to the listener from
 * setOnPageChangeListener. The inner TabStrip holds the tabs and draws the underline from the
 * position and swipe offset it is given.
 */
package com.solnorel.longcube.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.longcube.R;

/**
 * A row of tabs for a ViewPager, titled by the adapter's getPageTitle. Tapping a tab shows its
 * page; the selected tab is set selected and underlined with a bar that follows the swipe.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip mTabStrip;
    /**
     * Stays 0 until setCustomTabView is called, and setViewPager inflates this id for each tab, so
     * that call must come first.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    /**
     * Optional; while null, page events go no further than this view.
     */
    private ViewPager.OnPageChangeListener mListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to this view's width, so evenly weighted tabs can fill the row
        // when they would be narrower.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each tab is inflated from layoutResId; its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * true gives every tab the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Receives the pager's page changes after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears earlier tabs, so calling this again rebuilds the row instead of appending to it.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflated against the strip but not attached, so its layout params are LinearLayout
            // params, which the cast below relies on.
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tab.findViewById(mTabViewTextViewId)).setText(adapter.getPageTitle(i));
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                // Width 0 with weight 1 splits the strip equally, e.g. three tabs in 900px get
                // 300px each.
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
        }
        // Set by hand because the pager sends no callback for the page it already shows.
        select(viewPager.getCurrentItem());
        mTabStrip.scrolled(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Only the tab at position is marked selected; a position with no tab leaves every tab
     * unselected.
     */
    private void select(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scrolls so the current tab's left edge, moved by the same fraction of its width,
            // sits at the left, e.g. offset 0.5 on a 200px tab at x=400 scrolls to 500.
            mTabStrip.scrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The selected state changes only when a page is chosen, not during the swipe.
            select(position);
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the bar under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mBarHeight;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the bar would never be drawn.
            setWillNotDraw(false);
            mPaint.setColor(context.getResources().getColor(R.color.accent));
            // Converts 3dp to pixels, e.g. 6px at density 2; the cast truncates any fraction.
            mBarHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        void scrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A position with no tab, e.g. before tabs are added, draws nothing.
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // Between pages the bar is interpolated: offset 0.25 from a tab spanning 0..200
            // towards one spanning 200..400 gives 50..250.
            if (next != null && mOffset > 0f) {
                left += mOffset * (next.getLeft() - left);
                right += mOffset * (next.getRight() - right);
            }
            // Drawn along the bottom edge, mBarHeight pixels tall, in the accent colour.
            canvas.drawRect(left, getHeight() - mBarHeight, right, getHeight(), mPaint);
        }
    }
}
