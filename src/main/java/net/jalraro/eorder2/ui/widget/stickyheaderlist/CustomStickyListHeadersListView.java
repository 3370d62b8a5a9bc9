package net.jalraro.eorder2.ui.widget.stickyheaderlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A list whose rows are grouped in sections with a header each (from a StickyListHeadersAdapter);
 * the header of the section at the top stays pinned above the list while it scrolls.
 */
public class CustomStickyListHeadersListView extends FrameLayout {
    private final ListView listView;
    private final FrameLayout stickyHeaderContainer;
    private AdapterWrapper adapterWrapper;
    private AbsListView.OnScrollListener onScrollListener;
    private View stickyHeader;
    private long stickyHeaderId = Long.MIN_VALUE;
    private int stickyHeaderPosition = -1;

    public CustomStickyListHeadersListView(Context context) {
        this(context, null);
    }

    public CustomStickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stickyHeaderContainer = new FrameLayout(context);
        addView(stickyHeaderContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader(firstVisibleItem);
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * Shows the adapter's rows; null empties the list.
     */
    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (adapterWrapper != null) {
            adapterWrapper.detach();
        }
        if (adapter == null) {
            adapterWrapper = null;
        } else if (adapter instanceof SectionIndexer) {
            adapterWrapper = new SectionIndexerAdapterWrapper(getContext(), adapter);
        } else {
            adapterWrapper = new AdapterWrapper(getContext(), adapter);
        }
        clearStickyHeader();
        listView.setAdapter(adapterWrapper);
    }

    public StickyListHeadersAdapter getAdapter() {
        return adapterWrapper == null ? null : adapterWrapper.mDelegate;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    private void clearStickyHeader() {
        stickyHeaderContainer.removeAllViews();
        stickyHeader = null;
        stickyHeaderId = Long.MIN_VALUE;
        stickyHeaderPosition = -1;
    }

    /**
     * Pins the header of the section of the first visible row. While the top row still shows its
     * own header in full, no copy is pinned over it.
     */
    private void updateStickyHeader(int firstVisibleItem) {
        if (adapterWrapper == null || adapterWrapper.getCount() == 0 || firstVisibleItem < 0
                || firstVisibleItem >= adapterWrapper.getCount()) {
            clearStickyHeader();
            return;
        }
        View firstChild = listView.getChildAt(0);
        if (firstChild == null || (firstChild.getTop() >= 0 && adapterWrapper.isSectionStart(firstVisibleItem))) {
            stickyHeaderContainer.setVisibility(View.GONE);
            return;
        }
        int sectionStart = firstVisibleItem;
        while (sectionStart > 0 && !adapterWrapper.isSectionStart(sectionStart)) {
            sectionStart--;
        }
        long headerId = adapterWrapper.getHeaderId(firstVisibleItem);
        if (stickyHeader == null || headerId != stickyHeaderId || sectionStart != stickyHeaderPosition) {
            View header = adapterWrapper.getHeaderView(sectionStart, stickyHeader, stickyHeaderContainer);
            if (header != stickyHeader) {
                stickyHeaderContainer.removeAllViews();
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                stickyHeaderContainer.addView(header);
            }
            stickyHeader = header;
            stickyHeaderId = headerId;
            stickyHeaderPosition = sectionStart;
        }
        stickyHeaderContainer.setVisibility(View.VISIBLE);
    }
}
