/*
 * Builds view holders for history sale rows for a pool. When the pool needs a new item, it
 * inflates one of two row layouts, chosen once by the RowViewType passed to the constructor, and
 * wraps that view in a HistorySaleRowViewHolder.
 */
package net.jalraro.eorder2.pools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.tool.GenericPool;
import net.jalraro.eorder2.viewholder.HistorySaleRowViewHolder;

public class HistorySaleRowItemPool extends GenericPool<HistorySaleRowViewHolder> {

    public enum RowViewType {
        SMALL,
        LARGE
    }

    private final Context context;
    private final RowViewType rowViewType;
    private final LayoutInflater inflater;

    public HistorySaleRowItemPool(Context context, RowViewType rowViewType) {
        this.context = context;
        this.rowViewType = rowViewType;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    protected HistorySaleRowViewHolder onAllocatePoolItem() {
        View view = getView();
        return new HistorySaleRowViewHolder(view);
    }

    /**
     * LARGE inflates the full row layout, while SMALL and any other value inflate the list layout.
     * The view is inflated without a parent, so the caller must add it to a container itself.
     */
    private View getView() {
        switch (rowViewType) {
            case LARGE:
                return inflater.inflate(R.layout.tr_history_sales_item_row, null, false);
            case SMALL:
            default:
                return inflater.inflate(R.layout.tr_history_sales_item_row_for_list, null, false);
        }
    }
}
