/*
 * Shows a two-level expandable list, with divisions as groups and each division's price lists as
 * children. Both levels use the same row layout: groups get a bold title, and children get a "- "
 * prefix. Each row shows the name, or the id when the name is empty. The attached
 * ExpandableListView holds the expansion state. Saving stores the ids of expanded divisions, and
 * restoring expands the groups whose ids match, so setDivisions() must run before
 * restoreInstanceState().
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.RestorableInstanceState;
import net.jalraro.eorder2.behavior.SavableInstanceState;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.StringUtils;

public class PriceListPickingAdapter extends BaseExpandableListAdapter implements RestorableInstanceState, SavableInstanceState {
    private static final String SAVED_EXPANDED_ITEMS =
        String.valueOf(PriceListPickingAdapter.class) + "expandeditemids";
    /**
     * An owned copy, replaced by setDivisions(), which does not notify the list.
     */
    private final List<DivisionListItem> divisions = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Used only to read and set which groups are expanded, not to draw rows.
     */
    private final ExpandableListView listView;

    public PriceListPickingAdapter(final ExpandableListView listView) {
        this.listView = listView;
    }

    /**
     * A null or empty argument leaves the adapter with no groups.
     */
    public void setDivisions(final List<DivisionListItem> divisions) {
        this.divisions.clear();
        if (CollectionUtils.isEmpty(divisions)) {
            return;
        }
        this.divisions.addAll(divisions);
    }

    /**
     * Made from the context of the first parent it is called with, then reused.
     */
    private LayoutInflater getInflater(final Context context) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(context);
        }

        return this.inflater;
    }

    @Override
    public int getGroupCount() {
        return divisions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each division must have a non-null priceLists. A null list throws here.
        return divisions.get(groupPosition).priceLists.size();
    }

    @Override
    public DivisionListItem getGroup(int groupPosition) {
        return divisions.get(groupPosition);
    }

    @Override
    public PriceListListItem getChild(int groupPosition, int childPosition) {
        return divisions.get(groupPosition).priceLists.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are group * 10000 + child, so group 2, child 5 gives 20005. Ids stay distinct
        // only while a group has fewer than 10000 children. Group and child ids come from
        // positions, not from the items.
        return groupPosition * 10000L + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final DivisionListItem group = divisions.get(groupPosition);
        final ViewHolder holder;
        // A recycled view carries its holder as its tag, so the lookup runs only once per inflated
        // view.
        if (convertView == null) {
            convertView = getInflater(parent.getContext()).inflate(R.layout.list_expandable_division_item, parent, false);
            holder = new ViewHolder();
            holder.prepare(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setFont("Roboto-Bold.ttf");
        // The id is shown first and is replaced by the name when the name is not empty.
        holder.title.setText(group.id);
        if (!StringUtils.isEmpty(group.name)) {
            holder.title.setText(group.name);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        final PriceListListItem item = divisions.get(groupPosition).priceLists.get(childPosition);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater(parent.getContext()).inflate(R.layout.list_expandable_division_item, parent, false);
            holder = new ViewHolder();
            holder.prepare(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String id = item.id;
        String value = id;

        if (!StringUtils.isEmpty(item.name)) {
            value = item.name;
        }

        holder.title.setText("- " + value);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        //all items in this level should be selectable
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Stores division ids rather than positions, so expansion follows the division even if the
     * list order changes before restore.
     */
    @Override
    public void saveInstanceState(final Bundle outState) {
        final ArrayList<String> expandedItems = getExpandedItemIds();
        outState.putStringArrayList(SAVED_EXPANDED_ITEMS, expandedItems);
    }

    /**
     * Does nothing for a null bundle or when no ids were saved. Divisions missing from the current
     * list are simply not expanded.
     */
    @Override
    public void restoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        final List<String> expandedItemIds = savedInstanceState.getStringArrayList(SAVED_EXPANDED_ITEMS);
        if (CollectionUtils.isEmpty(expandedItemIds)) {
            return;
        }

        for (int i = 0; i < divisions.size(); i++){
            if (expandedItemIds.contains(divisions.get(i).id)) {
                listView.expandGroup(i);
            }
        }
    }

    public void expandAll() {
        for (int i=0; i < getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Goes through the groups in order and collects the id of each one the list view reports as
     * expanded.
     */
    private ArrayList<String> getExpandedItemIds() {
        final int count = getGroupCount();
        final ArrayList<String> result = new ArrayList<>();
        for (int i=0; i < count; i++) {
            if (listView.isGroupExpanded(i)) {
                final DivisionListItem group = getGroup(i);
                result.add(group.id);
            }
        }
        return result;
    }

    private static class ViewHolder {
        AdvancedTextView title;

        void prepare(final View root) {
            this.title = (AdvancedTextView) root.findViewById(R.id.atv_text);
        }
    }

    /**
     * id identifies the division in the saved expansion state and is the fallback title.
     * priceLists supplies the children.
     */
    public static class DivisionListItem {
        public String id;
        public String name;
        public List<PriceListListItem> priceLists;
    }

    public static class PriceListListItem {
        public String id;
        public String name;
    }
}
