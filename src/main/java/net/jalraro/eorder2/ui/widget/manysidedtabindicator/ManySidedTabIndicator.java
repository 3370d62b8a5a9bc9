/*
 * Ties a row of tabs to a ViewPager so that each side follows the other. A tab click moves the
 * pager to that page with animation. A page change in the pager marks the matching tab as
 * selected. The indicator registers itself as the pager's page-change listener, which takes that
 * slot, so callers hand their own listener to setOnPageChangeListener and the indicator passes
 * every scroll and selection event on to it. Either the adapter or the pager may be set first, and
 * a null value only clears the stored reference.
 */
package net.jalraro.eorder2.ui.widget.manysidedtabindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class ManySidedTabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, OnTabClickedListener {

    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public ManySidedTabIndicator(Context context) {
        super(context);
    }

    public ManySidedTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManySidedTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setTabsAdapter(TabsAdapter tabsAdapter) {
        this.tabsAdapter = tabsAdapter;
        if(tabsAdapter != null) {
            setUpTabsAdapter();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        if(pager != null) {
            setUpViewPagerListeners();
        }
    }

    @Override
    public void onTabClicked(long tabNumber) {
        if(viewPager != null) {
            // The tab id arrives as a long and is narrowed to int, because the pager indexes pages
            // by int; true requests a smooth scroll.
            viewPager.setCurrentItem((int) tabNumber, true);
        }
    }

    private void setUpTabsAdapter() {
        tabsAdapter.setOnTabClickedListener(this);
    }

    private void setUpViewPagerListeners() {
        // The indicator takes this slot itself, which is why outside listeners go through
        // setOnPageChangeListener and are forwarded from the callbacks below.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
            final int positionOffsetPixels) {
        if(onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if(tabsAdapter != null) {
            // The tab highlight is updated before the outside listener hears of the page. This
            // covers both swipes and tab clicks, since a click also ends in a page selection.
            tabsAdapter.selectItem(position);
        }
        if(onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }
}
