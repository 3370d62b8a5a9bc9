/*
 * Builds one spinner row per filter, listing the filter label first and its values after it, and
 * reports user picks to an OnFilterClickListener as a SelectedFilter. Filters and preselected
 * values are copied in by setFilters, and getView uses the preselected value to choose each
 * spinner's starting position. Setting a spinner fires a selection callback, so a shared counter,
 * reset in notifyDataSetChanged, swallows the first getCount() callbacks after each refresh before
 * real picks are passed on.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.MapUtils;

public class FiltersAdapter extends NonRecyclableAdapter {

    /**
     * The adapter's own copy; callers change it only through setFilters.
     */
    private final List<Filter> filters = new ArrayList<>();

    /**
     * A map of filter Id / values
     */
    private Map<String,String> selectedFilterValues = new HashMap<>(0);

    private OnFilterClickListener onFilterClickListener;

    private static class ViewHolder {

        Spinner spinner;

        void prepare(View view) {
            spinner = (Spinner) view;
        }
    }

    public FiltersAdapter(ViewGroup parent) {
        super(parent);
    }

    /**
     * Null or empty input leaves no filters. Nothing is notified here, so the caller must call
     * notifyDataSetChanged to rebuild the rows.
     */
    public void setFilters(List<Filter> filters) {
        this.filters.clear();
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }
        this.filters.addAll(filters);
    }

    /**
     * The values map filter id to chosen value text and is copied, so later changes to the
     * caller's map do not reach the adapter.
     */
    public void setFilters(List<Filter> filters, Map<String, String> selectedFilterValues) {

        setFilters(filters);
        this.selectedFilterValues.clear();
        if( MapUtils.isEmpty(selectedFilterValues) ) {
            return;
        }

        this.selectedFilterValues.putAll(selectedFilterValues);
    }

    public void setOnFilterClickListener(OnFilterClickListener onFilterClickListener) {
        this.onFilterClickListener = onFilterClickListener;
    }

    /**
     * The Spinner triggers onClick method after notifyDataSetChanged(). One notifyDataSetChanged()
     * results in one onClick. It's workaround to prevent the ghost onClick events.
     */
    private int firstOnClickEvents = 0;

    @Override
    public void notifyDataSetChanged() {
        // The counter is reset before rebuilding, so the spinners' start-up callbacks are counted
        // afresh.
        firstOnClickEvents = 0;
        super.notifyDataSetChanged();
        // Cleared after the base class is notified, so any later rebuild starts every spinner at
        // its label unless values are set again.
        selectedFilterValues.clear();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public View getView(ViewGroup parent, final int position) {

        // A new row is inflated on every call; nothing is recycled, so each spinner gets a fresh
        // adapter and listener.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_top_bar_filter_item, parent, false
        );
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.prepare(view);

        final Filter filter = getItem(position);

        StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(parent.getContext());
        // One extra slot holds the label, which sits at spinner position 0 ahead of the values.
        List<String> namesList = new ArrayList<>(filter.values.size() + 1);
        namesList.add(filter.label);
        namesList.addAll(filter.values);

        spinnerAdapter.setNames(namesList);
        viewHolder.spinner.setAdapter(spinnerAdapter);

        // Example: values [A, B, C] with "B" stored selects position 2. A stored value not in the
        // list gives indexOf -1, plus 1, so the label at 0.
        final int initialSelectedFilterValuePosition = selectedFilterValues.containsKey(filter.id) ? filter.values.indexOf(selectedFilterValues.get(filter.id)) + 1  : 0 ;
        viewHolder.spinner.setSelection(initialSelectedFilterValuePosition);
        viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int selectedFilterValuePosition, long id) {

                if( onFilterClickListener == null ) {
                    return;
                }

                // The counter is shared by all spinners. With 3 filters, callbacks 1 to 3 after a
                // refresh are ignored and the 4th is dispatched.
                firstOnClickEvents ++;
                // The Spinner triggers onClick method after notifyDataSetChanged(). One notifyDataSetChanged()
                // results in one onClick. It's workaround to prevent the ghost onClick events.
                if( firstOnClickEvents <= getCount() ) {
                    return;
                }

                // Picking the label means no value: selectedValue is null and the position is -1.
                if( selectedFilterValuePosition == 0) {
                    onFilterClickListener.onFilterClicked(new SelectedFilter(filter, null, - 1));
                } else {
                    // Spinner positions are offset by the label, so position 2 maps to
                    // values.get(1) and is reported as value position 1.
                    String selectedFilterValue = filter.values.get(selectedFilterValuePosition - 1);
                    onFilterClickListener.onFilterClicked(new SelectedFilter(filter, selectedFilterValue, selectedFilterValuePosition -1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    @Override
    public Filter getItem(int position) {
        return filters.get(position);
    }

    /**
     * values lists the choices shown after the label, and id is the key used in the
     * selected-values map.
     */
    public static class Filter {
        public String id;
        public String label;
        public List<String> values;
    }

    public interface OnFilterClickListener {

        void onFilterClicked(SelectedFilter selectedFilter);
    }

    /**
     * selectedValuePosition indexes Filter.values, or is -1 when the label was picked.
     */
    public static class SelectedFilter {

        public Filter filter;
        public String selectedValue;
        public int selectedValuePosition;

        public SelectedFilter(Filter filter, String selectedValue, int selectedValuePosition) {

            this.filter = filter;
            this.selectedValue = selectedValue;
            this.selectedValuePosition = selectedValuePosition;
        }
    }
}
