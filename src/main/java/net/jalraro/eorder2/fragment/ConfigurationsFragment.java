/*
 * Shows a list of configurations through a ConfigurationsAdapter built from the custom activity
 * when the view is created. Each resume calls notifyDataSetChanged so the list is redrawn when the
 * fragment returns to the foreground.
 */
package net.jalraro.eorder2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.adapter.ConfigurationsAdapter;

public class ConfigurationsFragment extends BaseFragment {

    private final ViewHolder viewHolder = new ViewHolder();
    private ConfigurationsAdapter configurationsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configurations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);

        initializeAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is set in onViewCreated, which runs before onResume, so it is not null here.
        configurationsAdapter.notifyDataSetChanged();
    }

    /**
     * Each call builds a new adapter and replaces the one on the list.
     */
    public void initializeAdapter() {
        configurationsAdapter = new ConfigurationsAdapter(getCustomActivity());
        viewHolder.configurationsList.setAdapter(configurationsAdapter);
    }

    private static class ViewHolder {
        ListView configurationsList;

        public void prepare(View view) {
            configurationsList = (ListView) view.findViewById(R.id.lv_configurations);
        }
    }
}
