/*
 * create copies the list into data, installs a fresh Pages adapter that inflates each page through
 * the BaseBannerAdapter, and refreshes the counter. After that, a page-change listener keeps the
 * counter current. Auto play is a Runnable that reposts itself on this view's message queue.
 * create and onAttachedToWindow start it, and onDetachedFromWindow stops it. setAutoPlay and
 * setInterval are read only when the loop next starts or turns, so they belong before create.
 */
package com.cytavel.tvcore.banner.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytavel.lib.viewpager.ViewPagerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging banner: the pages of the list given to create, built by the adapter, with an optional
 * page counter ("2/5") at the bottom end. With auto play it turns to the next page every interval
 * ms while attached, from the last back to the first.
 */
public class BannerViewPager<T> extends FrameLayout {

    private final ViewPager viewPager;
    private final TextView indicator;
    /**
     * The banner's own copy of the pages. create replaces its contents, so later edits to the
     * caller's list never reach the pager.
     */
    private final List<T> data = new ArrayList<>();
    private BaseBannerAdapter<T> adapter;
    private boolean autoPlay;
    private int interval = 3000;

    /**
     * With 5 pages, a turn from page 4 goes to page 0. It reposts itself until removeCallbacks.
     * startLoop posts it only when there are two or more pages, and create clears it before data
     * can shrink, so the modulo never divides by zero.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size(), true);
            postDelayed(this, interval);
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        // The pager is added first, so the counter added next draws over it.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        // The bottom end corner, which is bottom right in a left-to-right layout.
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        // Keeps the counter in step with every page change, whether it comes from the loop, from
        // setCurrentItem or from the user.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        // Only startLoop reads this, so it takes effect at the next create or attach.
        this.autoPlay = autoPlay;
    }

    public void setInterval(int interval) {
        // In milliseconds. turnPage reads it on each repost, so a change applies after the next
        // turn.
        this.interval = interval;
    }

    public void setScrollDuration(int duration) {
        ViewPagerUtil.INSTANCE.setFixedScrollDurationScroller(viewPager, duration, null);
    }

    public void setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
    }

    public void setPageTransformer(ViewPager.PageTransformer transformer) {
        // true is ViewPager's reverseDrawingOrder flag: pages are drawn in reverse order.
        viewPager.setPageTransformer(true, transformer);
    }

    public void setAdapter(BaseBannerAdapter<T> adapter) {
        // Must be set before create, because every page is inflated and bound through it.
        this.adapter = adapter;
    }

    /**
     * Shows the pages of list through the adapter set before.
     */
    public void create(List<T> list) {
        data.clear();
        data.addAll(list);
        // A new Pages object each time makes the pager rebuild every page from the new data.
        viewPager.setAdapter(new Pages());
        // Called directly because installing an adapter need not fire onPageSelected.
        updateIndicator();
        startLoop();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
    }

    private void startLoop() {
        // Removing first keeps only one turn pending, so repeated create or attach calls never
        // speed up the loop.
        removeCallbacks(turnPage);
        if (autoPlay && data.size() > 1) {
            postDelayed(turnPage, interval);
        }
    }

    private void updateIndicator() {
        // The count is one-based: current item 1 of 5 shows 2/5, and an empty list shows empty
        // text.
        indicator.setText(data.isEmpty() ? "" : (viewPager.getCurrentItem() + 1) + "/" + data.size());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops turning while off screen. onAttachedToWindow restarts the loop with a full
        // interval.
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }

    private final class Pages extends PagerAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Always asks for view type 0, so all pages share one layout.
            View page = LayoutInflater.from(container.getContext()).inflate(adapter.getLayoutId(0), container, false);
            // Binds the page before it joins the container, passing its position and the page
            // count.
            adapter.bindData(new BaseViewHolder<T>(page), data.get(position), position, data.size());
            container.addView(page);
            // The page view is its own key, which isViewFromObject compares by identity.
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
