/*
 * Supplies rows of image reminders to a NonRecyclableAdapter, inflating a new view for every
 * position. Each row loads the reminder image through Picasso and shows the optional comment and
 * tags. It also shows a relative time from lastUpdated. The adapter is the click listener for all
 * rows: it reads the reminder id stored in the row's tag and passes it to OnReminderClickListener.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.ImageReminder;
import net.jalraro.eorder2.tool.DateAgoFormatter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.Utils;

public class ClientRemindersAdapter extends NonRecyclableAdapter implements View.OnClickListener {

    private final Context context;
    private final DateAgoFormatter dateAgoFormatter;

    private final List<ImageReminder> reminders = new ArrayList<>(0);
    private OnReminderClickListener onReminderClickListener;

    public ClientRemindersAdapter(ViewGroup parent) {
        super(parent);
        this.context = parent.getContext();
        this.dateAgoFormatter = new DateAgoFormatter(context);
    }

    /**
     * The list is replaced, not merged, and the adapter does not refresh any views itself.
     */
    public void setReminders(Collection<ImageReminder> vetProductReminders) {
        reminders.clear();
        reminders.addAll(vetProductReminders);
    }

    public void setOnReminderClickListener(OnReminderClickListener onReminderClickListener) {
        this.onReminderClickListener = onReminderClickListener;
    }

    @Override
    public int getCount() {
        return reminders.size();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh view is inflated on each call, so the tags container starts empty and appending
        // tag views below never duplicates them.
        View view = inflater.inflate(R.layout.list_item_image_reminder, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.prepare(view);

        ImageReminder reminder = getItem(position);

        // setup image
        String imageLocation = ImageLocationUtils.mergeImageLocation(reminder.imgLocation);
        PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(context, imageLocation, holder.image);

        // comment
        String comment = reminder.comment;
        // An empty comment hides its view rather than leaving a blank line.
        if (!Utils.isStringEmpty(comment)) {
            holder.comment.setText(comment);
            holder.comment.setVisibility(View.VISIBLE);
        } else {
            holder.comment.setVisibility(View.GONE);
        }

        // tags
        List<String> tags = reminder.tags;
        if (!Utils.isCollectionEmpty(tags)) {
            addTagsToParent(tags, holder.tagsContainer);
            holder.tagsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tagsContainer.setVisibility(View.GONE);
        }

        holder.details.setText(dateAgoFormatter.format(reminder.lastUpdated));
        // The reminder id goes into the row tag so the single onClick in this class can tell which
        // reminder was tapped.
        view.setTag(R.id.TAG_ID, reminder.id);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public ImageReminder getItem(int i) {
        return reminders.get(i);
    }

    @Override
    public void onClick(View view) {
        // The tag holds a String because getView stored the reminder's id there.
        String reminderId = (String) view.getTag(R.id.TAG_ID);
        if (onReminderClickListener != null) {
            onReminderClickListener.onReminderClicked(reminderId);
        }
    }

    /**
     * Each tag becomes its own text view, for example "sale" becomes "#sale  " in green at 14sp,
     * and it is appended to the end of the container.
     */
    private void addTagsToParent(final List<String> tags, final ViewGroup parent) {
        if (Utils.isCollectionEmpty(tags)) return;

        // one text view per tag
        for (String tag : tags) {
            AdvancedTextView tagsTextView = new AdvancedTextView(context);
            tagsTextView.setFont("Roboto-Black.ttf");
            tagsTextView.setTextColor(context.getResources().getColor(R.color.green_idle));
            tagsTextView.setTextSize(14);
            tagsTextView.setText("#" + tag + "  ");

            parent.addView(tagsTextView);
        }
    }

    /**
     * Receives only the reminder id, not the ImageReminder object.
     */
    public static interface OnReminderClickListener {
        void onReminderClicked(String reminderId);
    }

    private static class ViewHolder {
        TextView comment;
        TextView details;
        ViewGroup tagsContainer;
        ImageView image;

        void prepare(View parent) {
            comment = (TextView) parent.findViewById(R.id.comment);
            details = (TextView) parent.findViewById(R.id.details);
            tagsContainer = (ViewGroup) parent.findViewById(R.id.tags_container);
            image = (ImageView) parent.findViewById(R.id.iv_image);
        }
    }

}
