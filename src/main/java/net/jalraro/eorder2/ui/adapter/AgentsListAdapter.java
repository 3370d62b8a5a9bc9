/*
 * Shows the agent users matching a search query as a list of rows, each with a name, an email and
 * a check box, and tracks which agents are selected. loadData starts a DataLoader task that
 * queries the users DAO off the main thread, then on the main thread replaces the agent list,
 * switches the watermark views and refreshes the list. Selection lives in
 * loadedData.selectedAgents, matched by user id, and a tap on a row updates that list and the
 * row's check box together. setViews must have been called before a load finishes, because
 * onPostExecute uses those views.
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
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

public class AgentsListAdapter extends BaseAdapter
{
    
    /**
     * Both lists start empty, so getCount returns 0 until the first load completes.
     */
    private LoadedData loadedData = new LoadedData();
    
    private LayoutInflater inflater;
    
    private ObjectManager objectMgr;
    
    private LinearLayout watermarkContainer;
    
    private AdvancedTextView enterQueryTextView;
    
    private AdvancedTextView noResultsTextView;
    
    public AgentsListAdapter(CustomActivity activity,
            ObjectManager objectManager)
    {
        this.inflater = LayoutInflater.from(activity);
        this.objectMgr = objectManager;
    }
    
    /**
     * The given list itself is stored, so later row taps add to and remove from the caller's list.
     */
    public void setSelectedAgents(List<User> selectedAgents)
    {
        this.loadedData.selectedAgents = selectedAgents;
    }
    
    public List<User> getSelectedAgents()
    {
        return this.loadedData.selectedAgents;
    }
    
    /**
     * These views are shown or hidden by DataLoader.onPostExecute once results arrive.
     */
    public void setViews(LinearLayout watermark,
            AdvancedTextView enterQueryView,
            AdvancedTextView noResultsView)
    {
        this.watermarkContainer = watermark;
        this.enterQueryTextView = enterQueryView;
        this.noResultsTextView = noResultsView;
    }
    
    /**
     * Each call starts a new task, and every task's onPostExecute overwrites the agent list, so
     * the last task to finish decides what is shown.
     */
    public void loadData(String query)
    {
        DataLoader dataLoader = new DataLoader(query);
        dataLoader.execute();
    }
    
    public int getCount()
    {
        return loadedData.agents.size();
    }
    
    public User getItem(int position)
    {
        return loadedData.agents.get(position);
    }
    
    /**
     * A recycled convertView may have belonged to another position, so its check state and click
     * listener are rebound on every call.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.list_item_team_agent, parent,
                    false);
        }
        
        TextView firstTextView = (TextView) view
                .findViewById(R.id.first_text_view);
        TextView secondTextView = (TextView) view
                .findViewById(R.id.second_text_view);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        
        // The check state comes from the selection list, not from the recycled view.
        checkSelectedTags(checkBox, position);
        onClickListener(view, checkBox, position);
        populateView(firstTextView, secondTextView, checkBox, position);
        
        return view;
    }
    
    private void checkSelectedTags(CheckBox checkBox, int position)
    {
        if (existsInSelected(position))
        {
            checkBox.setChecked(true);
        }
        else
        {
            checkBox.setChecked(false);
        }
    }
    
    private void onClickListener(View parent, final CheckBox checkBox,
            final int position)
    {
        parent.setClickable(true);
        parent.setFocusable(true);
        
        parent.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The check box state is read once before either branch runs, so the first branch
                // unchecking the box cannot also trigger the second; if the box and the selection
                // list disagree, neither branch runs and the tap does nothing.
                boolean isChecked = checkBox.isChecked();
                if (isChecked == true && existsInSelected(position))
                {
                    removeFromSelected(position);
                    checkBox.setChecked(false);
                }
                if (isChecked == false && !existsInSelected(position))
                {
                    loadedData.selectedAgents.add(getItem(position));
                    checkBox.setChecked(true);
                }
            }
        });
    }
    
    /**
     * Matches by user id, so a different User instance for the same agent still counts as
     * selected.
     */
    private boolean existsInSelected(int position)
    {
        if (loadedData.selectedAgents.isEmpty())
        {
            return false;
        }
        
        for (User user : loadedData.selectedAgents)
        {
            if (user.getUserId() == getItem(position).getUserId())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes only the first entry with a matching id and stops right away, so the for-each never
     * continues over a list it has just modified.
     */
    private void removeFromSelected(int position)
    {
        for (User user : loadedData.selectedAgents)
        {
            if (user.getUserId() == getItem(position).getUserId())
            {
                loadedData.selectedAgents.remove(user);
                break;
            }
        }
    }
    
    private void populateView(TextView firstTextView,
            TextView secondTextView, CheckBox checkBox, int position)
    {
        
        User agent = getItem(position);
        firstTextView.setText(agent.getFullName());
        secondTextView.setText(agent.getEmail());
    }
    
    public long getItemId(int position)
    {
        return 0;
    }
    
    private class LoadedData
    {
        
        public List<User> agents = new ArrayList<User>();
        
        public List<User> selectedAgents = new ArrayList<User>();
        
    }
    
    /**
     * The query string is captured when the task is built; the DAO call runs in doInBackground and
     * the UI update runs in onPostExecute on the main thread.
     */
    private class DataLoader extends AsyncTask<Void, Void, List<User>>
    {
        
        private String query;
        
        public DataLoader(String query)
        {
            this.query = query;
        }
        
        @Override
        protected List<User> doInBackground(Void... params)
        {
            return objectMgr.getHelper().getUsersDao()
                    .getAgentsByQuery(query);
        }
        
        @Override
        protected void onPostExecute(List<User> agents)
        {
            loadedData.agents = agents;
            
            // An empty result shows the watermark with the no-results text and hides the
            // enter-query prompt; any other result hides the whole watermark.
            if (agents.isEmpty())
            {
                watermarkContainer.setVisibility(View.VISIBLE);
                enterQueryTextView.setVisibility(View.GONE);
                noResultsTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                watermarkContainer.setVisibility(View.GONE);
            }

            notifyDataSetChanged();
        }
    }
}
