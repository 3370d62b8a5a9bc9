/*
 * Builds one freshly inflated row per task, showing its image, title, description, tags, relative
 * modification date, optional address and assignee summary, a mandatory marker and a
 * document-state icon. setTasks wraps each TaskHead in an Item. getView reads that Item, fills a
 * new ViewHolder and records it in viewHolderMap under the task id. changeDocumentState later
 * finds that holder to update one row's state icon in place, and notifyDataSetChanged empties the
 * map so stale holders are dropped. Row clicks are reported by task id through
 * OnTaskClickedListener.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.TaskHead;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.tool.DateAgoFormatter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.UserUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

/**
 * The adapter is itself the click listener for every row; each row carries its task id in a view
 * tag.
 */
public class TasksAdapter extends NonRecyclableAdapter implements View.OnClickListener {


    private final Context context;
    private final List<Item> items = new ArrayList<Item>();
    private OnTaskClickedListener onTaskClickedListener;
    private final DateAgoFormatter dateAgoFormatter;

    /**
     * When true, getView also fills the address and assignee lines through fillDetails; the flag
     * is read at bind time, so a change only shows on rows built afterwards.
     */
    private boolean showAssignees;

    /**
     * Tinted state icons built once in the constructor and reused by every row that needs them;
     * index 1 serves both the error and the warning state, index 2 the sending state.
     */
    private final Drawable[] documentStateDrawables = new Drawable[3];
    /**
     * Holder of the most recently built row for each task id; if two tasks share an id, only the
     * last one built is kept.
     */
    private final Map<String, ViewHolder> viewHolderMap = new HashMap<String, ViewHolder>();
    /**
     * Holder of the row currently being built; fillDetails reads this field instead of taking a
     * parameter, so it only refers to the right row while getView is running.
     */
    private ViewHolder holder = new ViewHolder();


    public TasksAdapter(ViewGroup parentView) {
        super(parentView);

        context = parentView.getContext();

        dateAgoFormatter = new DateAgoFormatter(context);

        // The colour filter multiplies the icon's pixels by the colour, so each plain icon takes
        // on its state colour.
        documentStateDrawables[0] = context.getResources().getDrawable(R.drawable.ic_document_sent);
        documentStateDrawables[0].setColorFilter(context.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);

        documentStateDrawables[1] = context.getResources().getDrawable(R.drawable.ic_document_error);
        documentStateDrawables[1].setColorFilter(context.getResources().getColor(R.color.yellow_iddle), PorterDuff.Mode.MULTIPLY);

        documentStateDrawables[2] = context.getResources().getDrawable(R.drawable.ic_upload);
        documentStateDrawables[2].setColorFilter(context.getResources().getColor(R.color.blue_iddle), PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Replaces all items; a null or empty collection leaves the list empty. This method does not
     * itself call notifyDataSetChanged.
     */
    public void setTasks(Collection<TaskHead> tasks) {

        items.clear();

        if (!Utils.isCollectionEmpty(tasks)) {
            items.addAll(generateItems(tasks));
        }

    }

    public void setOnTaskClickedListener(OnTaskClickedListener onTaskClickedListener) {
        this.onTaskClickedListener = onTaskClickedListener;
    }

    public void setShowAssignees(boolean showAssignees) {
        this.showAssignees = showAssignees;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(ViewGroup parentView, int position) {

        Item item = getItem(position);
        TaskHead task = item.task;

        // A new row is inflated on every call, so nothing carries over from another task and tag
        // views can be appended without clearing the container first.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_task, parentView, false);
        // each row keeps its own holder so that later state changes reach the right views
        holder = new ViewHolder();
        holder.prepare(view);

        //try to load image
        if (!Utils.isStringEmpty(task.imgLocation)) {
            PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(context, task.imgLocation, holder.image);

        } else {
            holder.image.setImageResource(R.drawable.ic_no_image);
            holder.image.setMaskColor(context.getResources().getColor(R.color.green_idle));
        }

        //title
        if (!Utils.isStringEmpty(task.title)) {
            holder.title.setText(task.title);
            holder.title.setVisibility(View.VISIBLE);

        } else {
            holder.title.setVisibility(View.GONE);
        }


        //description
        if (!Utils.isStringEmpty(task.description)) {
            holder.description.setText(task.description);
            holder.description.setVisibility(View.VISIBLE);

        } else {
            holder.description.setVisibility(View.GONE);
        }

        //tags
        if (!Utils.isCollectionEmpty(task.tags)) {
            addTagsToParent(task.tags, holder.tagsContainer);
            holder.tagsContainer.setVisibility(View.VISIBLE);

        } else {
            holder.tagsContainer.setVisibility(View.GONE);
        }

        //date
        holder.date.setText(dateAgoFormatter.format(DateUtils.convertUtcToLocal(task.lastModifiedDate)));

        //optional
        if (showAssignees) {
            fillDetails(item);
        }

        ViewUtils.setVisibility(holder.mandatory, task.isMandatory);

        setDocumentStateImage(task.state, holder.documentStateContainer, holder.documentState);

        // The task id stored under TAG_ID is what onClick reads back to report the tapped task.
        view.setTag(R.id.TAG_ID, task.taskId);
        view.setOnClickListener(this);


        // Registered last, once every view is filled, so changeDocumentState can reach this row's
        // state views later.
        viewHolderMap.put(task.taskId, holder);

        return view;
    }

    @Override
    public void onClick(View v) {
        String taskId = (String) v.getTag(R.id.TAG_ID);
        if (onTaskClickedListener != null) {
            onTaskClickedListener.onTaskClicked(taskId);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Holders are dropped before the rebuild, so changeDocumentState ignores a task until
        // getView has built its row again.
        viewHolderMap.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Summarises assignees as the first team's name, or failing that the first user's full name,
     * plus a count of further assignees. The extras count is the teams beyond the first plus all
     * users, minus one when there are no teams, minus one for each team member id also in users.
     * Example: 2 teams and 3 separate users give 1 + 3 = 4 more; no teams and 3 users give 3 - 1 =
     * 2 more. A count of 0 or below selects the sentence without a number.
     */
    private void fillDetails(Item item) {

        if (item.task.salesPoint != null) {

            String address = context.getString(R.string.in_sentence, item.task.salesPoint.getAddress());

            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(address);
        }

        // With neither list present there is no assignee line to build.
        if (item.task.teams == null && item.task.users == null) {
            return;
        }

        int extras = 0;
        boolean avoidTeamName = false;
        if (!Utils.isCollectionEmpty(item.task.teams)) {
            avoidTeamName = true;
            extras = item.task.teams.size() - 1;
        }

        if (!Utils.isCollectionEmpty(item.task.users)) {
            extras += item.task.users.size();
            if (!avoidTeamName) {
                extras--;
            }
        }

        //it might be possible that some users belongs to teams too
        if (item.task.teams != null) {
            for (Team team : item.task.teams) {
                for (String userId : team.getUserIds()) {
                    if (UserUtils.getIds(item.task.users).contains(userId)) {
                        extras--;
                    }
                }
            }
        }

        String assignees = null;
        if (!Utils.isCollectionEmpty(item.task.teams)) {

            if (extras > 0) {
                assignees = context.getString(R.string.for_and_more_sentence, item.task.teams.get(0).getName(), extras);
            } else {
                assignees = context.getString(R.string.for_sentence, item.task.teams.get(0).getName());
            }

        } else if (!Utils.isCollectionEmpty(item.task.users)) {

            if (extras > 0) {
                assignees = context.getString(R.string.for_and_more_sentence, item.task.users.get(0).getFullName(), extras);
            } else {
                assignees = context.getString(R.string.for_sentence, item.task.users.get(0).getFullName());
            }
        }

        if (assignees != null) {
            holder.assignees.setVisibility(View.VISIBLE);
            holder.assignees.setText(assignees);
        }


    }

    /**
     * Appends one green text view per tag in the Roboto-Black font, written as '#' plus the tag
     * plus two spaces that separate it from the next tag.
     */
    private void addTagsToParent(List<String> tags, ViewGroup parent) {

        if (Utils.isCollectionEmpty(tags)) {
            return;
        }

        for (String tag : tags) {

            AdvancedTextView textView = new AdvancedTextView(context);
            textView.setFont("Roboto-Black.ttf");

            int color = context.getResources().getColor(R.color.green_idle);
            textView.setTextColor(color);
            textView.setTextSize(14);
            textView.setText("#" + tag + "  ");

            parent.addView(textView);
        }

    }

    private List<Item> generateItems(Collection<TaskHead> tasks) {

        List<Item> items = new ArrayList<>(tasks.size());

        for (TaskHead task : tasks) {
            Item item = new Item();
            item.task = task;
            items.add(item);
        }

        return items;
    }

    /**
     * Wrapper around one task; changeDocumentState writes the new state into the wrapped task.
     */
    private static class Item {

        TaskHead task;
    }


    /**
     * Looks up a row's child views once after inflation so the fill steps can reach them directly.
     */
    private static class ViewHolder {

        void prepare(View r) {
            image = (AdvancedImageView) r.findViewById(R.id.iv_image);
            title = (TextView) r.findViewById(R.id.title);
            description = (TextView) r.findViewById(R.id.description);
            date = (TextView) r.findViewById(R.id.date);
            assignees = (TextView) r.findViewById(R.id.assignees);
            address = (TextView) r.findViewById(R.id.address);
            documentStateContainer = r.findViewById(R.id.fl_document_state_container);
            documentState = (ImageView) r.findViewById(R.id.aiv_document_state);
            tagsContainer = (ViewGroup) r.findViewById(R.id.tags_container);
            mandatory = r.findViewById(R.id.mandatory);
        }

        AdvancedImageView image;
        TextView title;
        TextView description;
        TextView date;
        TextView assignees;
        TextView address;
        ViewGroup tagsContainer;

        ImageView documentState;
        View documentStateContainer;
        View mandatory;

    }

    /**
     * A null, SENT or NEW state hides the container. SENDING_ERROR and WARNING show the tinted
     * error icon, and SENDING shows the tinted upload icon. Any other state leaves the container
     * visible with whatever image it already holds.
     */
    private void setDocumentStateImage(Order.State state, View container, ImageView imageView) {
        if (state == null) {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);

        switch (state) {
            case SENT:
                container.setVisibility(View.GONE);
                break;
            case SENDING_ERROR:
                imageView.setImageDrawable(documentStateDrawables[1]);
                break;
            case NEW:
                container.setVisibility(View.GONE);
                break;
            case WARNING:
                imageView.setImageDrawable(documentStateDrawables[1]);
                break;
            case SENDING:
                imageView.setImageDrawable(documentStateDrawables[2]);
                break;
            default:
                break;
        }
    }

    /**
     * Updates one row's state without a full rebuild. A task with no registered holder is skipped
     * entirely, including its stored state, so the model only changes when its row has been built.
     */
    public void changeDocumentState(String taskId, Order.State state) {

        ViewHolder holder = viewHolderMap.get(taskId);
        if (holder == null) {
            return;
        }

        Item item = getItemByTaskId(taskId);
        if (item != null) {
            item.task.state = state;
        }

        setDocumentStateImage(state, holder.documentStateContainer, holder.documentState);
    }

    /**
     * Linear search that returns the first item with an equal task id, or null.
     */
    public Item getItemByTaskId(String taskId) {
        for (Item item : items) {
            if (item.task.taskId.equals(taskId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Receives the id of the tapped task.
     */
    public interface OnTaskClickedListener {

        void onTaskClicked(String taskId);
    }


}
