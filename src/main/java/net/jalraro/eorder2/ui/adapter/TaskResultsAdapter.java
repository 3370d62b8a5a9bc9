/*
 * Renders task results as a list of non-recycled rows, each built from a TaskResultHead wrapped in
 * an Item. setTaskResults replaces the rows, and getView inflates a new row that shows an image or
 * a placeholder, a title, hashtag-style tags and a relative modification date. The adapter itself
 * is the click listener for every row: each row carries its task result id as a view tag, which
 * onClick reads and forwards to the optional OnTaskResultClickedListener.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.TaskResultHead;
import net.jalraro.eorder2.tool.DateAgoFormatter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskResultsAdapter extends NonRecyclableAdapter implements View.OnClickListener {
    private final List<Item> items = new ArrayList<>();
    private final Context context;
    /**
     * Created once per adapter and reused for every row's relative date text.
     */
    private final DateAgoFormatter dateAgoFormatter;
    private OnTaskResultClickedListener onTaskResultClickedListener;

    public TaskResultsAdapter(ViewGroup rootView) {
        super(rootView);
        context = rootView.getContext();
        dateAgoFormatter = new DateAgoFormatter(context);
    }

    public void setTaskResults(Collection<TaskResultHead> taskResults) {
        // Old rows are always dropped, so an empty or null collection leaves the list empty.
        items.clear();
        if (!Utils.isCollectionEmpty(taskResults)) {
            items.addAll(generateItems(taskResults));
        }
    }

    public void setOnTaskResultClickedListener(OnTaskResultClickedListener onTaskResultClickedListener) {
        this.onTaskResultClickedListener = onTaskResultClickedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(ViewGroup rootView, int position) {
        final TaskResultHead taskResultHead = getItem(position).head;

        View view = LayoutInflater.from(context).inflate(R.layout.list_item_task_result, rootView, false);
        ViewHolder holder = new ViewHolder();
        holder.prepare(view);
        // An empty image location shows the bundled no-image drawable, tinted with green_idle
        // through the mask colour.
        if (!Utils.isStringEmpty(taskResultHead.imgLocation)) {
            PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(context, taskResultHead.imgLocation, holder.image);
        } else {
            holder.image.setImageResource(R.drawable.ic_no_image);
            holder.image.setMaskColor(context.getResources().getColor(R.color.green_idle));
        }
        // An empty value hides the title entirely instead of leaving a blank line.
        if (!Utils.isStringEmpty(taskResultHead.value)) {
            holder.title.setText(taskResultHead.value);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        if (!Utils.isCollectionEmpty(taskResultHead.tags)) {
            // Each row is inflated fresh, so its tags container starts empty and tags do not pile
            // up across binds.
            addTagsToParent(taskResultHead.tags, holder.tagsContainer);
            holder.tagsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tagsContainer.setVisibility(View.GONE);
        }
        holder.details.setText(dateAgoFormatter.format(taskResultHead.lastModifiedDate));
        // The id is kept on the view so one shared listener can tell which row was tapped.
        view.setTag(R.id.TAG_ID, taskResultHead.taskResultId);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onClick(View view) {
        String taskResultId = (String) view.getTag(R.id.TAG_ID);
        // With no listener registered, taps are ignored.
        if (onTaskResultClickedListener != null) {
            onTaskResultClickedListener.onTaskResultClicked(taskResultId);
        }
    }

    private void addTagsToParent(List<String> tags, ViewGroup parent) {
        if (Utils.isCollectionEmpty(tags)) return;
        for (String tag : tags) {
            AdvancedTextView tv = new AdvancedTextView(context);
            tv.setFont("Roboto-Black.ttf");
            tv.setTextColor(context.getResources().getColor(R.color.green_idle));
            tv.setTextSize(14);
            // Two trailing spaces separate neighbouring tags; for example, tags "new" and "urgent"
            // render as "#new  #urgent  ".
            tv.setText("#" + tag + "  ");
            parent.addView(tv);
        }
    }

    private List<Item> generateItems(Collection<TaskResultHead> taskResults) {
        List<Item> items = new ArrayList<>(taskResults.size());
        for (TaskResultHead taskResultHead : taskResults) {
            Item item = new Item();
            item.head = taskResultHead;
            items.add(item);
        }
        return items;
    }

    private static class Item {
        TaskResultHead head;
    }

    private static class ViewHolder {
        AdvancedImageView image;
        TextView title;
        TextView details;
        ViewGroup tagsContainer;

        void prepare(View view) {
            image = (AdvancedImageView) view.findViewById(R.id.iv_image);
            title = (TextView) view.findViewById(R.id.title);
            details = (TextView) view.findViewById(R.id.details);
            tagsContainer = (ViewGroup) view.findViewById(R.id.tags_container);
        }
    }

    public interface OnTaskResultClickedListener {
        void onTaskResultClicked(String taskResultId);
    }
}
