/*
 * Draws a legend in which each entry pairs a color with a label, shown as a colored box beside its
 * text. A fresh view_legend_item view is inflated for every position.
 */
package net.jalraro.eorder2.ui.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;

public class LegendAdapter extends NonRecyclableAdapter {

    private final LayoutInflater inflater;
    private final List<Pair<Integer, String>> legendItems = new ArrayList<>();

    public LegendAdapter(ViewGroup container) {
        super(container);
        this.inflater = LayoutInflater.from(container.getContext());
    }

    public void setLegendItems(List<Pair<Integer, String>> items) {
        // Appends to the entries already held rather than replacing them, so passing the same list
        // twice shows each entry twice; null is ignored.
        if (items != null) {
            this.legendItems.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return legendItems.size();
    }

    @Override
    public View getView(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.view_legend_item, container, false);

        TextView text = (TextView) view.findViewById(R.id.text);
        FrameLayout colorContainer = (FrameLayout) view.findViewById(R.id.color_container);

        Pair<Integer, String> item = getItem(position);
        text.setText(item.second);
        // first is used as an ARGB color value, not a resource id; for example 0xFF00FF00 paints
        // the box opaque green.
        colorContainer.setBackgroundColor(item.first);

        return view;
    }

    @Override
    public Pair<Integer, String> getItem(int position) {
        return legendItems.get(position);
    }
}
