/*
 * Shows a list of strings, one per row in a text view with fixed padding. The padding values are
 * computed from the first parent's context and kept in static fields; rows are recycled through
 * convertView with a ViewHolder. setItems only copies the list, so the caller must call
 * notifyDataSetChanged for the list to redraw.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class SimpleTextAdapter extends BaseAdapter {

    /**
     * Per-instance flag guarding static fields, so each new adapter recomputes the padding once
     * and overwrites the values shared with other instances.
     */
    private boolean isFieldsInited;

    private static int PADDING_LEFT_RIGHT;
    private static int PADDING_TOP_BOTTOM;

    private List<String> items = new ArrayList<>(0);

    public SimpleTextAdapter() {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (!isFieldsInited) {
            Context context = parent.getContext();

            Resources resources = context.getResources();

            PADDING_LEFT_RIGHT = resources.getDimensionPixelSize(R.dimen.default_list_left_right_padding);
            // Vertical padding is 10dp converted to pixels for the current screen.
            PADDING_TOP_BOTTOM = (int) Utils.convertDpToPixel(10.0f, context);

            isFieldsInited = true;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            view = inflater.inflate(R.layout.ll_v3_simple_text_list_item, parent, false);

            holder = new ViewHolder();
            holder.prepare(view);
            // Padding is set only when a row is first inflated; recycled rows keep it.
            holder.priceListName.setPadding(PADDING_LEFT_RIGHT, PADDING_TOP_BOTTOM, PADDING_LEFT_RIGHT, PADDING_TOP_BOTTOM);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        String item = getItem(position);

        holder.priceListName.setText(item);

        return view;
    }

    /**
     * Copies into the adapter's own list; null or empty input leaves it empty.
     */
    public void setItems(List<String> items) {
        this.items.clear();

        if (!Utils.isCollectionEmpty(items)) {
            this.items.addAll(items);
        }
    }

    private class ViewHolder {
        AdvancedTextView priceListName;

        private void prepare(View view) {
            priceListName = (AdvancedTextView) view.findViewById(R.id.atv_text);
        }
    }
}
