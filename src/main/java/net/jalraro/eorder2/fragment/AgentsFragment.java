/*
 * Lets the user pick agents from a searchable list and hands the result back through
 * selectedAgents. setSelectedAgents stores the starting list and a snapshot copy. The adapter
 * receives the current list before every load, and closing the search reads the adapter's picks
 * back. Confirm pops the back stack and keeps the current picks, while back press restores the
 * snapshot first.
 */
package net.jalraro.eorder2.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.ui.adapter.AgentsListAdapter;

public class AgentsFragment extends TeamsAgentsFragment {

    private AgentsListAdapter agentsListAdapter;
    private List<User> selectedAgents;
    private List<User> beforeSelectedAgents;
    private MenuItem confirmBtn;
    private ViewHolder viewHolder;

    /**
     * Call before initList so the adapter starts from this selection; a null list throws in the
     * ArrayList copy.
     */
    public void setSelectedAgents(List<User> selectedAgents) {
        this.selectedAgents = selectedAgents;
        // Copy of the starting picks, so later changes to the list itself leave the snapshot
        // intact for back press.
        beforeSelectedAgents = new ArrayList<>(selectedAgents);
    }

    public List<User> getSelectedAgents() {
        return selectedAgents;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.teams_agents_list, menu);
        getCustomActivity().setTitle(R.string.assign_agents);
        confirmBtn = menu.findItem(R.id.confirm);
        confirmBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Leaves selectedAgents as it is, so the edited picks are kept, unlike back press.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSearchClose() {
        // Reads the adapter's picks so they carry into the next load.
        selectedAgents = agentsListAdapter.getSelectedAgents();
    }

    @Override
    public void onSearchSubmit(String query) {
        // Hands over the picks gathered so far before reloading rows for the new query.
        agentsListAdapter.setSelectedAgents(selectedAgents);
        agentsListAdapter.loadData(query);
    }

    @Override
    public boolean onBackPressed() {
        // Throws away the edits by going back to the snapshot taken in setSelectedAgents.
        selectedAgents = beforeSelectedAgents;
        return super.onBackPressed();
    }

    @Override
    public void initList() {
        viewHolder = getViewHolder();
        agentsListAdapter = new AgentsListAdapter(getCustomActivity(), getObjectManager());
        agentsListAdapter.setViews(viewHolder.watermarkContainer, viewHolder.enterQueryTextView, viewHolder.noResultsTextView);
        agentsListAdapter.setSelectedAgents(selectedAgents);
        // The first load uses a null query, unlike search submits, which pass the user's text.
        agentsListAdapter.loadData(null);
        viewHolder.list.setAdapter(agentsListAdapter);
    }

}
