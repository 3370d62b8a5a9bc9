package net.jalraro.eorder2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.ui.adapter.TeamAgentsAdapter;

/**
 * Shows the teams of the account (opened from the settings); picking a team shows its agents,
 * and back returns to the teams.
 */
public class TeamDetailsActivity extends FragmentHostActivity {

    private final List<Team> teams = new ArrayList<>();
    private ArrayAdapter<String> teamsAdapter;
    private TeamAgentsAdapter teamAgentsAdapter;
    private ListView teamsList;
    private ListView agentsList;
    private TextView emptyView;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.teams);

        FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
        teamsList = new ListView(this);
        agentsList = new ListView(this);
        emptyView = new TextView(this);
        emptyView.setText(R.string.no_teams);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        container.addView(teamsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(agentsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        agentsList.setVisibility(View.GONE);

        teamsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        teamsList.setAdapter(teamsAdapter);
        teamsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTeamAgents(teams.get(position));
            }
        });

        teamAgentsAdapter = new TeamAgentsAdapter(this, getObjectManager());
        agentsList.setAdapter(teamAgentsAdapter);

        new TeamsLoader().execute();
    }

    private void showTeamAgents(Team team) {
        setTitle(team.getName());
        teamAgentsAdapter.setTeam(team);
        teamAgentsAdapter.loadData();
        teamsList.setVisibility(View.GONE);
        agentsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (agentsList.getVisibility() == View.VISIBLE) {
            setTitle(R.string.teams);
            agentsList.setVisibility(View.GONE);
            teamsList.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    private class TeamsLoader extends AsyncTask<Void, Void, List<Team>> {
        @Override
        protected List<Team> doInBackground(Void... voids) {
            return getObjectManager().getHelper().getTeamsDao().getAllTeams();
        }

        @Override
        protected void onPostExecute(List<Team> loadedTeams) {
            if (isActivityDestroyed()) {
                return;
            }
            teams.clear();
            teamsAdapter.clear();
            if (loadedTeams != null) {
                teams.addAll(loadedTeams);
                for (Team team : loadedTeams) {
                    teamsAdapter.add(team.getName());
                }
            }
            emptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
