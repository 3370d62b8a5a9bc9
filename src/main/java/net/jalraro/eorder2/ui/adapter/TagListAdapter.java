/*
 * Shows tag chips in a list with a checkbox per row and tracks which tag ids the user has ticked.
 * reloadItems starts a background DataLoader that fetches tags through the ObjectManager's DAO
 * helper. On the UI thread the loader stores the result in the shared LoadedData, notifies the
 * OnTagsLoadedListener, then refreshes the list. getView rebinds each row's checkbox from the
 * selected-id list and attaches a click handler that adds or removes the row's tag id, so the
 * selection survives row recycling and reloads.
 */
package net.jalraro.eorder2.ui.adapter;

import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Utils;

public class TagListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private CustomActivity activity;
    /**
     * Shared between the UI thread and the loader: the loader only writes tags in onPostExecute,
     * while the selection list is changed by row clicks and setSelectedTags.
     */
    private LoadedData loadedData = new LoadedData();
    private Location currentLocation;
    private List<Date> visitDates;
    private DataLoader dataLoader;
    private OnTagsLoadedListener callback;
    private ObjectManager objectMgr;
    private Settings settings;
    /**
     * Read only when reloadItems builds a new loader, so a change takes effect on the next reload,
     * not on one already running.
     */
    private int tasksFilterState = FILTER_TASK_STATE_NONE;
    public static final int FILTER_TASK_STATE_NONE = 0;

    public TagListAdapter(CustomActivity activity, ObjectManager objectMgr, OnTagsLoadedListener callback) {
        this.activity = activity;
        this.settings = activity.getSettings();
        this.inflater = LayoutInflater.from(activity);
        this.objectMgr = objectMgr;
        this.callback = callback;
    }

    public void setVisitDates(List<Date> visitDates) {
        this.visitDates = visitDates;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setTasksFilterState(int filterState) {
        this.tasksFilterState = filterState;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the selection;
     * it stays null until a row is ticked or setSelectedTags is called.
     */
    public List<String> getSelectedTagIds(){
        return loadedData.selectedTagIds;
    }

    /**
     * Copies the argument, so the caller's list and the adapter's selection stay independent
     * afterwards; a null argument throws from the ArrayList constructor.
     */
    public void setSelectedTags(List<String> tagIds){
        loadedData.selectedTagIds = new ArrayList<String>(tagIds);
    }

    public void reloadItems(String query, SalesPointDao.CustomersSortType sortType, int max) {
        // Cancelling the running loader means its onPostExecute is not called, so an older, slower
        // load cannot overwrite the result of this newer one.
        if (dataLoader != null) dataLoader.cancel(true);
        // A location is passed only for distance sorting, and it is built from whatever
        // currentLocation was last set; a null location is passed for any other sort type.
        SmartLocation smartLocation = (sortType == SalesPointDao.CustomersSortType.BY_DISTANCE)
                ? new SmartLocation(currentLocation) : null;
        dataLoader = new DataLoader(query, smartLocation, max, 0, true, visitDates, tasksFilterState);
        dataLoader.execute();
    }

    @Override
    public int getCount() {
        // Reports zero rows before the first load completes, since tags is still null then.
        return (loadedData != null && loadedData.tags != null)? loadedData.tags.size() : 0;
    }

    @Override
    public Tag getItem(int position) {
        return (loadedData != null && loadedData.tags != null)? loadedData.tags.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_item_tag, parent, false);
        }
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.tag_check_box);
        // Rows are recycled, so the checkbox must be set from the selection list on every bind
        // rather than keeping a stale state from another tag.
        checkSelectedTags(checkBox, position);
        convertView.setClickable(true);
        convertView.setFocusable(true);
        // A fresh listener replaces the old one on each bind, so the click always acts on this
        // bind's position and checkbox.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    boolean isCurrentlyChecked = checkBox.isChecked();
                    // Toggles only when the checkbox and the list agree: a checked box whose id is
                    // in the list is unticked, and an unchecked box whose id is missing is ticked;
                    // if they disagree, the click does nothing.
                    if (isCurrentlyChecked && existsInSelected(position)) {
                        removeFromSelected(position);
                        checkBox.setChecked(false);
                    }
                    if (!isCurrentlyChecked && !existsInSelected(position)) {
                        // The selection list is created lazily on the first tick.
                        if (loadedData.selectedTagIds == null) {
                            loadedData.selectedTagIds = new ArrayList<String>();
                        }
                        loadedData.selectedTagIds.add(getItem(position).getTagId());
                        checkBox.setChecked(true);
                    }
            }
        });

        return populateListView(position, convertView);
    }

    private void removeFromSelected(int position) {
        for(String tagId : loadedData.selectedTagIds){
            if(tagId.equals(getItem(position).getTagId())){
                loadedData.selectedTagIds.remove(tagId);
                // Stopping right after the removal avoids touching the iterator again after
                // modifying the list, which would throw a ConcurrentModificationException.
                break;
            }
        }
    }

    private boolean existsInSelected(int position) {
        boolean exists = false;
        // Covers both a null and an empty selection before the list is iterated.
        if(Utils.isCollectionEmpty(loadedData.selectedTagIds)){
            return false;
        }
        for(String tagId : loadedData.selectedTagIds){
            if(tagId.equals(getItem(position).getTagId())){
                exists = true;
                break;
            }
        }
        return exists;
    }

    private void checkSelectedTags(CheckBox checkBox, int position) {
        if(existsInSelected(position)){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    private View populateListView(int position, View convertView) {
        Tag tag = getItem(position);
        if (tag == null)
            return convertView;

        TextView tv = (TextView) convertView.findViewById(R.id.tag_text);
        // Falls back to the green_idle colour when the tag's hex colour cannot be parsed by
        // CatalogUtils.
        tv.setTextColor(CatalogUtils.parseHexColor(tag.getColor(), activity.getResources().getColor(R.color.green_idle)));
        tv.setTextSize(14);
        // A tag named "vip" is shown as "#vip".
        tv.setText("#" + tag.getName());

        return convertView;
    }


    /** Holds the loaded tags and the selected tag ids
     *
     */
    private class LoadedData {
        public List<Tag> tags;
        public List<String> selectedTagIds;

    }


    /** Task that loads tags from db and updates LoadedData object */
    private class DataLoader extends AsyncTask<Void, Void, List<Tag>> {
        int limit, offset;
        String query;
        boolean resetData;
        int taskState;

        public DataLoader(String query, SmartLocation location, int limit, int offset, boolean reload,
                          List<Date> visitDates, int filterTasksType) {
            super();
            this.limit = limit;
            this.offset = offset;
            this.query = query;
            this.resetData = reload;
            this.taskState = filterTasksType;
        }

        @Override
        protected List<Tag> doInBackground(Void... voids) {
            // Runs on a worker thread; the returned list replaces loadedData.tags wholesale rather
            // than being appended to it.
            List<Tag> tags = objectMgr.getHelper().getTagsDao().getAllSalesPointsTags(false);
            return tags;
        }

        @Override
        protected void onPostExecute(List<Tag> results) {
            // Runs on the UI thread; the listener is told before the list refreshes and must not
            // be null, as it is called without a check.
            loadedData.tags = results;
            callback.onTagsLoaded();
            notifyDataSetChanged();
        }

    }
    public interface OnTagsLoadedListener {
        void onTagsLoaded();
    }
}
