package net.jalraro.eorder2.ui.widget.stickyheaderlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Wraps a StickyListHeadersAdapter for a plain ListView: each row is the delegate's item view,
 * with the delegate's header view above it when the row starts a new section (its header id
 * differs from the row before). Changes of the delegate are passed on.
 */
class AdapterWrapper extends BaseAdapter implements StickyListHeadersAdapter {

    final StickyListHeadersAdapter mDelegate;
    private final Context mContext;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    AdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        this.mContext = context;
        this.mDelegate = delegate;
        delegate.registerDataSetObserver(mDataSetObserver);
    }

    /** Stops following the delegate's changes. */
    void detach() {
        mDelegate.unregisterDataSetObserver(mDataSetObserver);
    }

    /** True when the row at position is the first row of its section. */
    boolean isSectionStart(int position) {
        return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDelegate.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mDelegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mDelegate.isEnabled(position);
    }

    @Override
    public boolean isEmpty() {
        return mDelegate.isEmpty();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return mDelegate.getHeaderId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WrapperView wrapper = convertView instanceof WrapperView
                ? (WrapperView) convertView : new WrapperView(mContext);
        View item = mDelegate.getView(position, wrapper.item, wrapper);
        View header = null;
        if (isSectionStart(position)) {
            header = mDelegate.getHeaderView(position, wrapper.header, wrapper);
        }
        wrapper.update(item, header);
        return wrapper;
    }

    /**
     * A row: an optional section header above the item view.
     */
    static class WrapperView extends LinearLayout {
        View item;
        View header;

        WrapperView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void update(View newItem, View newHeader) {
            if (newHeader != null) {
                header = newHeader;
            }
            removeAllViews();
            if (newHeader != null) {
                attach(newHeader);
            }
            item = newItem;
            attach(newItem);
        }

        private void attach(View child) {
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int height = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
            addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
