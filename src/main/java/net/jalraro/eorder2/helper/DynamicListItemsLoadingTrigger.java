package net.jalraro.eorder2.helper;

import android.widget.AbsListView;

/**
 * Scroll listener that asks for more items when the list is scrolled to within a few rows of its
 * end (an empty list asks at once).
 */
public class DynamicListItemsLoadingTrigger implements AbsListView.OnScrollListener {
    private static final int DEFAULT_THRESHOLD = 5;

    private final int threshold;
    private OnScrollListLoadMoreDataListener onMoreItemsToAddHandler;

    public DynamicListItemsLoadingTrigger() {
        this(DEFAULT_THRESHOLD);
    }

    public DynamicListItemsLoadingTrigger(int threshold) {
        this.threshold = threshold;
    }

    public void setOnMoreItemsToAddHandler(OnScrollListLoadMoreDataListener onMoreItemsToAddHandler) {
        this.onMoreItemsToAddHandler = onMoreItemsToAddHandler;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onMoreItemsToAddHandler != null
                && firstVisibleItem + visibleItemCount >= totalItemCount - threshold) {
            onMoreItemsToAddHandler.onScrollListLoadMoreData();
        }
    }

    /**
     * Asked for more data when the list nears its end.
     */
    public interface OnScrollListLoadMoreDataListener {
        void onScrollListLoadMoreData();
    }
}
