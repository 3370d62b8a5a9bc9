/*
 * Presents a list of strings as checkable rows and reports which are selected. setSelectedItems
 * copies the starting selection. A click on an unchecked row replaces the selection with just that
 * entry and redraws, so other rows uncheck; a click on a checked row removes it. After
 * setDocumentEditable(false), rows built afterwards are made non-clickable.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.util.Utils;

public class TransportTypesLoadingWarehousesAdapter extends BaseAdapter {
    /**
     * Stored by reference; null or empty gives zero rows.
     */
    private List<String> items;
    /**
     * Null until setSelectedItems is called.
     */
    private List<String> selectedItems;

    private CustomActivity activity;
    private boolean documentEditable = true;

    public TransportTypesLoadingWarehousesAdapter(CustomActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setDocumentEditable(boolean editable) {
        this.documentEditable = editable;
    }

    /**
     * Copies the given list so that toggles do not alter the caller's list; null becomes an empty
     * selection.
     */
    public void setSelectedItems(List<String> selected) {
        if (selected == null) {
            selectedItems = new ArrayList<>();
        } else {
            selectedItems = new ArrayList<>(selected);
        }
    }

    /**
     * Returns the live list, which is null if setSelectedItems was never called.
     */
    public List<String> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        return Utils.isCollectionEmpty(items) ? 0 : items.size();
    }

    @Override
    public String getItem(int i) {
        return Utils.isCollectionEmpty(items) ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = activity.getLayoutInflater().inflate(R.layout.list_item_transport_type_loading_warehouses, parent, false);
        } else {
            v = convertView;
        }

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(getItem(position));
        // The checkbox is reset from the selection on every bind because convertView may still
        // show another row's state.
        checkSelectedItems(checkBox, position);

        if (!documentEditable) {
            v.setClickable(false);
            v.setFocusable(false);
        } else {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = checkBox.isChecked();

                    if (isChecked && existsInSelected(position)) {
                        removeFromSelected(position);
                        checkBox.setChecked(false);
                    }

                    if (!isChecked && !existsInSelected(position)) {
                        // A fresh list holding only this entry, followed by notifyDataSetChanged,
                        // so any previously checked row unchecks.
                        selectedItems = new ArrayList<>();
                        selectedItems.add(getItem(position));
                        checkBox.setChecked(true);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        return v;
    }

    private void checkSelectedItems(CheckBox checkBox, int position) {
        if (Utils.isCollectionEmpty(selectedItems)) {
            checkBox.setChecked(false);
            return;
        }

        // Matching uses String equality, so equal strings in items show as checked together.
        if (selectedItems.contains(getItem(position))) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    private void removeFromSelected(int position) {
        if (Utils.isCollectionEmpty(selectedItems)) {
            return;
        }

        selectedItems.remove(getItem(position));
    }

    private boolean existsInSelected(int position) {
        return !Utils.isCollectionEmpty(selectedItems) && selectedItems.contains(getItem(position));
    }
}
