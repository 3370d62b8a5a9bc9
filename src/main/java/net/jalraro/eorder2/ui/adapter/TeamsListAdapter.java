/*
 * Shows teams matching a search query as checkable rows and keeps a list of selected teams.
 * loadData runs the query on a background AsyncTask. onPostExecute then replaces the team list,
 * switches the empty-state views given to setViews and notifies the list. Each bind sets the
 * checkbox from the selection and installs a click listener that toggles the team in or out of it.
 * Teams are matched by team id, not by identity, so the selection can keep teams from an earlier
 * query.
 */
package net.jalraro.eorder2.ui.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.StringUtils;

public class TeamsListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private LinearLayout watermarkContainer;
    private AdvancedTextView enterQueryTextView;
    private AdvancedTextView noResultsTextView;
    private ObjectManager objectMgr;
    /**
     * Holds both the current query result and the selection; the selection survives reloads
     * because onPostExecute only replaces teams.
     */
    private LoadedData loadedData = new LoadedData();

    public TeamsListAdapter(CustomActivity activity, ObjectManager objectMgr) {
        inflater = LayoutInflater.from(activity);
        this.objectMgr = objectMgr;
    }

    /**
     * Stores the given list itself rather than a copy, so later toggles change the caller's list
     * too.
     */
    public void setSelectedTeams(List<Team> tags) {
        loadedData.selectedTeams = tags;
    }

    /**
     * Returns the live selection list, not a snapshot.
     */
    public List<Team> getSelectedTeams() {
        return loadedData.selectedTeams;
    }

    /**
     * onPostExecute uses these views without a null check, so they must be set before the first
     * load finishes.
     */
    public void setViews(LinearLayout watermarkContainer, AdvancedTextView enterQueryTextView, AdvancedTextView noResultsTextView) {
        this.watermarkContainer = watermarkContainer;
        this.enterQueryTextView = enterQueryTextView;
        this.noResultsTextView = noResultsTextView;
    }

    public void loadData(String query) {
        new DataLoader(query).execute();
    }

    @Override
    public int getCount() {
        return loadedData.teams.size();
    }

    @Override
    public Team getItem(int i) {
        return loadedData.teams.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_team_agent, parent, false);
        } else {
            view = convertView;
        }
        TextView report = (TextView) view.findViewById(R.id.first_text_view);
        TextView tag = (TextView) view.findViewById(R.id.second_text_view);
        final CheckBox check = (CheckBox) view.findViewById(R.id.check_box);

        // A recycled row keeps its old checkbox state and listener, so both are set again for the
        // current position on every bind.
        checkSelectedTags(check, position);
        onClickListener(view, check, position);
        populateView(report, tag, check, position);

        return view;
    }

    private void checkSelectedTags(CheckBox check, int position) {
        if (existsInSelected(position)) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
    }

    private void onClickListener(View view, final CheckBox check, final int position) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox state is read once, so at most one of the two branches below runs
                // per click: a checked row is removed from the selection, an unchecked row is
                // added.
                boolean isChecked = check.isChecked();

                if (isChecked) {
                    if (existsInSelected(position)) {
                        removeFromSelected(position);
                        check.setChecked(false);
                    }
                }

                if (!isChecked) {
                    if (!existsInSelected(position)) {
                        loadedData.selectedTeams.add(getItem(position));
                        check.setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * True when any selected team has the same team id as the team at this position.
     */
    private boolean existsInSelected(int position) {
        if (loadedData.selectedTeams.isEmpty()) {
            return false;
        } else {
            for (Team team : loadedData.selectedTeams) {
                if (team.getTeamid().equals(getItem(position).getTeamid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first selected team with a matching id. The loop stops right after removing,
     * because continuing a for-each over a list just modified can throw
     * ConcurrentModificationException.
     */
    private void removeFromSelected(int position) {
        for (Team team : loadedData.selectedTeams) {
            if (team.getTeamid().equals(getItem(position).getTeamid())) {
                loadedData.selectedTeams.remove(team);
                break;
            }
        }
    }

    /**
     * The description line is hidden when empty; its text is set either way.
     */
    private void populateView(TextView report, TextView tag, CheckBox check, int position) {
        Team team = getItem(position);
        report.setText(team.getName());

        if (!StringUtils.isEmpty(team.getDescription())) {
            tag.setVisibility(View.VISIBLE);
        } else {
            tag.setVisibility(View.GONE);
        }

        tag.setText(team.getDescription());
    }

    private class DataLoader extends AsyncTask<Void, Void, List<Team>> {
        private String query;

        public DataLoader(String query) {
            this.query = query;
        }

        @Override
        protected List<Team> doInBackground(Void... voids) {
            return objectMgr.getHelper().getTeamsDao().getAllTeamsByQuery(query);
        }

        @Override
        protected void onPostExecute(final List<Team> teams) {
            loadedData.teams = teams;

            // An empty result shows the watermark with the no-results text in place of the
            // enter-query hint; any result hides the watermark.
            if (teams.isEmpty()) {
                watermarkContainer.setVisibility(View.VISIBLE);
                enterQueryTextView.setVisibility(View.GONE);
                noResultsTextView.setVisibility(View.VISIBLE);
            } else {
                watermarkContainer.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }
    }

    private class LoadedData {
        public List<Team> teams = new ArrayList<>();
        public List<Team> selectedTeams = new ArrayList<>();
    }
}
