/*
 * setViewPager fills the inner TabStrip with one TextView per adapter page and hooks a page-change
 * listener onto the pager. Each scroll event hands the page position and fraction to TabStrip,
 * which stores them and redraws, and also scrolls this view so the moving point stays centred.
 * TabStrip paints the dividers and the bar in dispatchDraw after its children, reading the
 * colorizer that the outer class writes into its field. The pager must already have its adapter
 * when setViewPager is called, and the call is repeated whenever the pages change, because tabs
 * are built only there.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.library.utils.Utils;

/**
 * A row of tabs for a ViewPager, one per page, titled with the adapter's page titles. Tapping a
 * tab shows its page; a bar under the tabs follows the pager as it scrolls. Tabs share the
 * width equally and the row scrolls when they don't fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours of the bar under the tab at a position and of the divider after it.
     */
    public interface TabColorizer {
        /**
         * Asked on every draw for the tab under the bar, and for the next tab while the pager is
         * between pages.
         */
        int getIndicatorColor(int position);

        /**
         * Asked only for positions 0 to tab count minus 2, because the last tab has no divider
         * after it.
         */
        int getDividerColor(int position);
    }

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    /**
     * Sole child of this scroll view; created in the constructor and refilled by each setViewPager
     * call.
     */
    private final TabStrip mTabStrip;
    /**
     * Drawable resource id; 0 leaves each tab with the TextView's default background.
     */
    private int mTabViewBackground;
    /**
     * Kept with the listener below so the listener can be taken off this pager when another pager
     * is set.
     */
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the visible width when the tabs are narrower, so
        // the equal weights spread over the whole row.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // A null colorizer brings back the default colours; the invalidate makes the new colours
        // show at once.
        mTabStrip.mColorizer = colorizer;
        mTabStrip.invalidate();
    }

    /**
     * Background drawable of each tab; takes effect for the tabs made by setViewPager.
     */
    public void setTabViewBackground(int drawableRes) {
        mTabViewBackground = drawableRes;
    }

    public void setViewPager(final ViewPager viewPager) {
        // Old tabs are dropped first, so a second call rebuilds the row instead of appending to
        // it.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = Utils.convertDpToPx(12, getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            if (mTabViewBackground != 0) {
                tab.setBackgroundResource(mTabViewBackground);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Puts the bar under the current page before any scroll event arrives; otherwise it would
        // sit at the last stored position until the pager first scrolls.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
        // Detaches the listener from the previous pager so only the new pager moves the bar and
        // the row.
        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mTabStrip.onPageScrolled(position, positionOffset);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Centres the point at positionOffset along the tab: left 300, width 200,
                    // offset 0.5 and view width 600 give 300 + 100 - 200 = 200;
                    // HorizontalScrollView keeps the value inside its scroll range.
                    scrollTo(tab.getLeft() + Math.round(positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        };
        viewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * The row of tab views; draws the dividers between them and the bar under the shown page, over
     * the tabs' own backgrounds.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mDividerWidth;
        private TabColorizer mColorizer;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            mIndicatorHeight = Utils.convertDpToPx(3, context);
            // At least 1 px, so the divider stays visible even if the conversion rounds down to 0.
            mDividerWidth = Math.max(1, Utils.convertDpToPx(1, context));
        }

        /**
         * position is the left page of the pair on screen and offset the fraction scrolled towards
         * the next page; dispatchDraw reads both on the redraw.
         */
        void onPageScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return mColorizer == null ? DEFAULT_INDICATOR_COLOR : mColorizer.getIndicatorColor(position);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first so the dividers and the bar land on top of the tab
            // backgrounds.
            super.dispatchDraw(canvas);
            int count = getChildCount();
            int height = getHeight();
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mColorizer == null ? DEFAULT_DIVIDER_COLOR : mColorizer.getDividerColor(i));
                // Each divider straddles the tab's right edge and spans the middle half of the
                // height, e.g. height 48 gives y 12 to 36.
                canvas.drawRect(tab.getRight() - mDividerWidth / 2f, height / 4f, tab.getRight() + mDividerWidth / 2f, height * 3 / 4f, mPaint);
            }
            View tab = getChildAt(mPosition);
            // getChildAt gives null when mPosition is past the last tab, e.g. after a rebuild with
            // fewer pages, and then no bar is drawn.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            int color = indicatorColor(mPosition);
            View next = getChildAt(mPosition + 1);
            // Moves each edge the offset fraction of the way to the next tab: tabs at 0 to 200 and
            // 200 to 400 with offset 0.25 give a bar from 50 to 250; the colour is mixed from the
            // next tab's and this tab's by the same fraction.
            if (mOffset > 0f && next != null) {
                left += mOffset * (next.getLeft() - left);
                right += mOffset * (next.getRight() - right);
                color = Utils.blendColors(indicatorColor(mPosition + 1), color, mOffset);
            }
            mPaint.setColor(color);
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
        }
    }
}
