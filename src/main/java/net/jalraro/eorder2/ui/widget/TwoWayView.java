package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of the views of a ListAdapter (e.g. the catalog bar). The row is
 * built again whenever the adapter reports a change; views are handed back to getView for reuse
 * by position and view type.
 */
public class TwoWayView extends HorizontalScrollView {
    private final LinearLayout itemsContainer;
    /** Adapter view type of each item view, in the order of the views. */
    private final List<Integer> itemViewTypes = new ArrayList<Integer>();
    private ListAdapter adapter;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemsContainer, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void populate() {
        List<View> oldViews = new ArrayList<View>(itemsContainer.getChildCount());
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            oldViews.add(itemsContainer.getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<Integer>(itemViewTypes);
        itemViewTypes.clear();
        itemsContainer.removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            View convertView = null;
            if (position < oldViews.size() && position < oldTypes.size() && oldTypes.get(position) == type
                    && type != android.widget.AdapterView.ITEM_VIEW_TYPE_IGNORE) {
                convertView = oldViews.get(position);
            }
            View view = adapter.getView(position, convertView, itemsContainer);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            itemViewTypes.add(type);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            LinearLayout.LayoutParams itemParams = params == null
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(params);
            itemsContainer.addView(view, itemParams);
        }
    }
}
