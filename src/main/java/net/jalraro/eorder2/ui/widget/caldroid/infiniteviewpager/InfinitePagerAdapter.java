/*
 * Presents a wrapped pager adapter as if it held an endless run of pages, so a ViewPager can keep
 * scrolling in either direction. Page creation and removal are passed to the wrapped adapter after
 * folding the pager position back into its real range, while update, state-saving and
 * view-matching calls go straight through.
 */
package net.jalraro.eorder2.ui.widget.caldroid.infiniteviewpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapter extends PagerAdapter {

    private PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }
    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // Reporting the largest int lets the pager treat the page count as practically unbounded;
        // the real count is available from getRealCount.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager position is folded into the real range by the remainder, e.g. with 3 real
        // pages position 7 maps to 7 % 3 = 1.
        int virtualPosition = position % getRealCount();
        return adapter.instantiateItem(container, virtualPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same remainder as instantiateItem, so the wrapped adapter removes the page it
        // created for that position.
        int virtualPosition = position % getRealCount();
        adapter.destroyItem(container, virtualPosition, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }
}
