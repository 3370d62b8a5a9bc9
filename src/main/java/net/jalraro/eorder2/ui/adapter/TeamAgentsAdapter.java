/*
 * Lists the names of a team's members. loadData does nothing until setTeam has supplied a team. It
 * then looks up users by the team's user ids on a background AsyncTask and, back on the main
 * thread, swaps in the result and notifies the list. Until a load completes the list is empty.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

public class TeamAgentsAdapter extends BaseAdapter {

    private Context context;
    private Team team;
    private ObjectManager objectMgr;

    /**
     * Replaced as a whole by each finished load; starts with an empty user list.
     */
    private LoadedData loadedData = new LoadedData();

    public TeamAgentsAdapter(Context context, ObjectManager objectMgr) {
        this.context = context;
        this.objectMgr = objectMgr;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    @Override
    public int getCount() {
        return loadedData.users == null ? 0 : loadedData.users.size();
    }

    @Override
    public User getItem(int i) {
        return loadedData.users == null ? null : loadedData.users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_team_details_agent, viewGroup, false);
        }
        TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);

        // A missing user or empty name clears the text, so a recycled row never shows an earlier
        // name.
        if (getItem(position) != null && !Utils.isStringEmpty(getItem(position).fullName)) {
            nameTextView.setText(getItem(position).fullName);
        } else {
            nameTextView.setText("");
        }

        return view;
    }

    private void usersLoaded(LoadedData loadedData) {
        this.loadedData = loadedData;
        notifyDataSetChanged();
    }

    public void loadData() {
        if (team == null) {
            return;
        }
        new UsersDataLoader().execute();
    }

    private class UsersDataLoader extends AsyncTask<Void, Void, LoadedData> {
        @Override
        protected LoadedData doInBackground(Void... voids) {
            LoadedData data = new LoadedData();
            // Runs off the main thread and reads team when the task runs, not when loadData was
            // called.
            data.users = objectMgr.getHelper().getUsersDao().getUsersByUserIds(team.getUserIds());
            return data;
        }

        @Override
        protected void onPostExecute(final LoadedData loadedData) {
            usersLoaded(loadedData);
        }
    }

    private class LoadedData {
        private List<User> users = new ArrayList<>();
        private List<BigDecimal> userTurnover = new ArrayList<>();
    }
}
