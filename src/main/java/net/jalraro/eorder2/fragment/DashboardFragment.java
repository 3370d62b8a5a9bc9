/*
 * Shows dashboard items in a staggered grid through a DashboardAdapter that does its own data
 * loading. Loading starts on each resume, and also when a sync service event reports FINISHED
 * while the fragment is registered on the event bus between onStart and onStop. onPause disposes
 * the adapter.
 */
package net.jalraro.eorder2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncState;
import net.jalraro.eorder2.ui.adapter.DashboardAdapter;

public class DashboardFragment extends BaseFragment {

    private final ViewHolder viewHolder = new ViewHolder();
    private DashboardAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);
        prepareAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The next resume reloads data after onPause has disposed the adapter.
        startDataLoading();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(adapter != null){
            // Dispose runs on every pause and is paired with the reload in onResume.
            adapter.dispose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    /**
     * Delivered only while registered on the bus between onStart and onStop; it ignores sync
     * states other than FINISHED and any event after the fragment is detached.
     */
    public void onEventMainThread(SyncServiceEvent syncServiceEvent) {
        if (getActivity() == null) return;

        if (syncServiceEvent.syncState == SyncState.FINISHED) {
            startDataLoading();
        }
    }

    private void startDataLoading() {
        // The adapter is null until onViewCreated runs prepareAdapter, so an early resume or event
        // loads nothing.
        if(adapter != null) {
            adapter.startDataLoading();
        }
    }

    private void prepareAdapter() {
        adapter = new DashboardAdapter(getActivity());
        viewHolder.gridView.setAdapter(adapter);
    }

    private class ViewHolder {
        StaggeredGridView gridView;

        private void prepare(View view) {
            gridView = (StaggeredGridView) view.findViewById(R.id.gv_dashboard);
        }
    }
}
