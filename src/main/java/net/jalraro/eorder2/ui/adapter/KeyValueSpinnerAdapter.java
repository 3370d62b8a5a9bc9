/*
 * Backs a Spinner with name/value pairs. setItems replaces the whole list. The closed spinner
 * shows the selected entry's name in a freshly inflated view_spinner layout. The open drop-down
 * reuses spinner_item_string rows through a holder kept on each row's tag. Every row's text gets
 * two trailing spaces, and drop-down rows get 10dp vertical padding plus a right padding set by
 * the caller.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class KeyValueSpinnerAdapter<T> extends ArrayAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ViewHolder viewHolder = new ViewHolder();
    private final List<SpinnerItem<T>> items = new ArrayList<>();

    /**
     * Top and bottom padding for drop-down rows, converted from 10dp to pixels once at
     * construction.
     */
    private final int textViewPadding;
    /**
     * Right padding in pixels for drop-down rows. It is zero until setTextRightPadding is called,
     * and only rows bound after that call pick it up.
     */
    private int textRightPadding;

    public KeyValueSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_item_string);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.textViewPadding = (int) Utils.convertDpToPixel(10f, context);
    }

    public void setTextRightPadding(int textRightPadding) {
        this.textRightPadding = textRightPadding;
    }

    /**
     * Replaces rather than appends, so a null or empty collection leaves the adapter empty. No
     * change notification is sent here.
     */
    public void setItems(Collection<SpinnerItem<T>> items) {
        this.items.clear();
        if (!Utils.isCollectionEmpty(items)) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SpinnerItem<T> getItem(int position) {
        // Follows List.get, so a position outside 0..getCount()-1 throws.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed view is inflated anew on every call; convertView is not reused here.
        View view = inflater.inflate(R.layout.view_spinner, parent, false);

        TextView textView = (TextView) view.findViewById(R.id.atv_text);

        textView.setText(getItem(position).name + "  ");

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated once and its text view cached in a holder on the tag; a recycled
        // row takes the holder back from its tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_string, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.prepare(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SpinnerItem<T> item = getItem(position);

        viewHolder.name.setText(item.name + "  ");

        // Keeps the layout's left padding and sets the other three on every bind, so a recycled
        // row always reflects the current textRightPadding.
        viewHolder.name.setPadding(
                viewHolder.name.getPaddingLeft(),
                textViewPadding,
                textRightPadding,
                textViewPadding);

        return convertView;
    }

    private class ViewHolder {

        AdvancedTextView name;

        private void prepare(View convertView) {
            name = (AdvancedTextView) convertView.findViewById(R.id.atv_text);
        }
    }

    /**
     * Pairs the text shown in the spinner with the value it stands for; the adapter displays only
     * name, and callers read object back through getItem.
     */
    public static class SpinnerItem<T> {

        public String name;
        public T object;

        public SpinnerItem() {}

        public SpinnerItem(String name, T object) {
            this.name = name;
            this.object = object;
        }
    }
}
