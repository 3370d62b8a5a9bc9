package net.jalraro.eorder2.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.ui.adapter.TeamsListAdapter;

/**
 * Picks teams from a searchable list. Confirm keeps the current selection; back restores the
 * selection that was passed in.
 */
public class TeamsFragment extends TeamsAgentsFragment {

    private TeamsListAdapter teamsListAdapter;
    private List<Team> selectedTeams = new ArrayList<>();
    private List<Team> beforeSelectedTeams = new ArrayList<>();

    public void setSelectedTeams(List<Team> selectedTeams) {
        this.selectedTeams = selectedTeams;
        // A separate copy of the incoming selection, which back uses to discard changes.
        beforeSelectedTeams = new ArrayList<>(selectedTeams);
    }

    public List<Team> getSelectedTeams() {
        return selectedTeams;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.teams_agents_list, menu);
        getCustomActivity().setTitle(R.string.assign_teams);
        MenuItem confirmBtn = menu.findItem(R.id.confirm);
        confirmBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Confirm only pops the back stack, so selectedTeams stays as edited.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSearchClose() {
        // Keeps the picks made while searching.
        selectedTeams = teamsListAdapter.getSelectedTeams();
    }

    @Override
    public void onSearchSubmit(String query) {
        teamsListAdapter.setSelectedTeams(selectedTeams);
        teamsListAdapter.loadData(query);
    }

    @Override
    public boolean onBackPressed() {
        // Back drops any edits by returning to the snapshot.
        selectedTeams = beforeSelectedTeams;
        return super.onBackPressed();
    }

    @Override
    public void initList() {
        ViewHolder viewHolder = getViewHolder();
        teamsListAdapter = new TeamsListAdapter(getCustomActivity(), getObjectManager());
        teamsListAdapter.setViews(viewHolder.watermarkContainer, viewHolder.enterQueryTextView, viewHolder.noResultsTextView);
        teamsListAdapter.setSelectedTeams(selectedTeams);
        teamsListAdapter.loadData(null);
        viewHolder.list.setAdapter(teamsListAdapter);
    }
}
