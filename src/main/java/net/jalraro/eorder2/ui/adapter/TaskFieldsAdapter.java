/*
 * Builds a form of task questions, where each TaskFieldItem pairs a TaskField with the user's
 * current answer. generateFromTaskFields seeds the answers from saved TaskResult values, setItems
 * loads them, and getView inflates a fresh row per field. Each row gets radio buttons for
 * single-choice category fields or checkboxes for multiple-choice ones, and their listeners write
 * straight into the item's answer. getView stores each row's ViewHolder on its item, so validate
 * can mark unanswered required questions afterwards; views must be built before validate runs. In
 * view mode the controls are disabled and no listeners are attached, so answers stay unchanged.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.TaskField;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.ViewUtils;

public class TaskFieldsAdapter extends NonRecyclableAdapter {
    private final List<TaskFieldItem> items = new ArrayList<>();
    private final Context ctx;
    private boolean viewMode = false;

    public TaskFieldsAdapter(ViewGroup rootView) {
        super(rootView);
        ctx = rootView.getContext();
    }

    public List<TaskFieldItem> getItems() {
        // Returns the live list, so callers read the current answers directly from these items.
        return items;
    }

    public void setItems(List<TaskFieldItem> items) {
        // The items are copied into the adapter's own list; a null argument leaves the form empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Affects only rows built after the call, since the enabled state and the listeners are
     * decided inside buildView.
     */
    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }

    public boolean isViewMode() {
        return viewMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TaskFieldItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(ViewGroup rootView, int position) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.list_item_task_field, rootView, false);
        ViewHolder holder = new ViewHolder();
        holder.prepare(view);

        TaskFieldItem taskFieldItem = getItem(position);
        // validate reads the question view through this holder, so each item needs a holder from
        // getView before validation.
        taskFieldItem.setViewHolder(holder);
        TaskField taskField = taskFieldItem.getTaskField();
        ViewUtils.setVisibility(holder.question, !StringUtils.isEmpty(taskField.getLabel()));
        holder.question.setText(taskField.getLabel());

        // A null required flag counts as not required.
        ViewUtils.setVisibility(holder.mandatoryFlag, taskField.getRequired() != null && taskField.getRequired());

        buildView(holder, taskFieldItem);

        return view;
    }

    public boolean validate(boolean showToast) {
        boolean valid = true;
        String message = null;
        for (TaskFieldItem item : items) {
            // Errors from a previous run are cleared first, so a question answered since then
            // loses its error mark.
            item.getViewHolder().question.setError(null);
            if (item.getTaskField().getRequired() != null && item.getTaskField().getRequired()) {
                // An answer counts as missing when it is null or an empty collection; for example,
                // ticking and then unticking the only checked option leaves an empty list, which
                // fails the check.
                if (item.getAnswer() == null || ((item.getAnswer() instanceof Collection) && CollectionUtils.isEmpty((Collection) item.getAnswer()))) {
                    item.getViewHolder().question.setError(ctx.getString(R.string.mandatory));
                    valid = false;
                    message = ctx.getString(R.string.not_all_required_fields_are_filled);
                }
            }
        }

        // The toast shows one generic message no matter how many fields failed.
        if (!valid && showToast)
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();

        return valid;
    }

    private void buildView(final ViewHolder holder, final TaskFieldItem item) {
        TaskField taskField = item.getTaskField();
        // Only the "category" type is accepted, in any letter case; any other type throws, so
        // every field passed in must be a category.
        if (!"category".equalsIgnoreCase(taskField.getType())) {
            throw new IllegalArgumentException(String.format("Type %s is not supported", taskField.getType()));
        }
        // A null multiple flag falls back to the single-choice radio group.
        if (taskField.getSettings().getMultiple() != null && taskField.getSettings().getMultiple()) {
            buildMultiChooseCategoryView(holder, item);
        } else {
            buildSingleChooseCategoryView(holder, item);
        }
    }


    private void buildSingleChooseCategoryView(final ViewHolder holder, final TaskFieldItem item) {
        TaskField taskField = item.getTaskField();

        RadioGroup rg = new RadioGroup(ctx);
        for (String option : taskField.getSettings().getOptions()) {
            RadioButton radioButton = new RadioButton(ctx);
            radioButton.setText(option);
            rg.addView(radioButton);
            radioButton.setEnabled(!viewMode);
            // The checked state is restored before the listener is attached, so restoring a saved
            // answer does not call setAnswer.
            if (item.getAnswer() != null && item.getAnswer().equals(option)) {
                radioButton.setChecked(true);
            }
        }

        if (!viewMode) {
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    RadioButton radioButton = (RadioButton) radioGroup.findViewById(i);
                    CharSequence answer = radioButton.getText();
                    // The answer is stored as the button's text as a CharSequence, not as an
                    // index, and replaces the previous choice.
                    item.setAnswer(answer);
                }
            });
        }
        holder.container.addView(rg);
    }

    private void buildMultiChooseCategoryView(final ViewHolder holder, final TaskFieldItem item) {
        TaskField taskField = item.getTaskField();
        for (final String option : taskField.getSettings().getOptions()) {
            CheckBox checkBox = new CheckBox(ctx);
            checkBox.setText(option);
            checkBox.setEnabled(!viewMode);
            holder.container.addView(checkBox);
            // The saved answer is checked before the listener is attached below, so restoring it
            // does not add the option to the answer again.
            if (item.getAnswer() != null && ((List<String>) item.getAnswer()).contains(option)) {
                checkBox.setChecked(true);
            }
            if (!viewMode) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The list is created on the first change, so a field never touched keeps
                        // a null answer, which validate treats as missing.
                        if (item.getAnswer() == null) {
                            item.setAnswer(new ArrayList<String>(0));
                        }
                        List<String> answer = (List<String>) item.getAnswer();
                        if (b) {
                            // The option text is added or removed by value; unticking removes only
                            // the first matching entry.
                            answer.add(option);
                        } else {
                            answer.remove(option);
                        }
                    }
                });
            }
        }
    }

    private static class ViewHolder {
        ViewGroup container;
        TextView question;
        View mandatoryFlag;

        public void prepare(View rootView) {
            container = (ViewGroup) rootView.findViewById(R.id.values_container);
            question = (TextView) rootView.findViewById(R.id.question);
            mandatoryFlag = rootView.findViewById(R.id.mandatory_flag);
        }
    }

    public static class TaskFieldItem {
        private TaskField taskField;
        private Object answer;
        private ViewHolder viewHolder;

        public TaskField getTaskField() {
            return taskField;
        }

        public void setTaskField(TaskField taskField) {
            this.taskField = taskField;
        }

        public Object getAnswer() {
            return answer;
        }

        public void setAnswer(Object answer) {
            this.answer = answer;
        }

        public ViewHolder getViewHolder() {
            return viewHolder;
        }

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * Keeps the order of taskFields and matches saved values by field id; a field with no
         * saved value gets a null answer, and an empty input gives an empty list.
         */
        public static List<TaskFieldItem> generateFromTaskFields(Collection<TaskField> taskFields, Collection<TaskResult.TaskResultValue> values) {
            if (CollectionUtils.isEmpty(taskFields)) {
                return new ArrayList<>(0);
            }
            Map<String, TaskResult.TaskResultValue> valueByTaskFieldIdMap = TaskResult.TaskResultValue.getMap(values);
            List<TaskFieldItem> taskFieldItems = new ArrayList<>(taskFields.size());
            for (TaskField tf : taskFields) {
                TaskFieldItem taskFieldItem = new TaskFieldItem();
                taskFieldItem.setTaskField(tf);
                TaskResult.TaskResultValue taskResultValue = valueByTaskFieldIdMap.get(tf.getId());
                if (taskResultValue != null) {
                    taskFieldItem.setAnswer(taskResultValue.getValue());
                }
                taskFieldItems.add(taskFieldItem);
            }
            return taskFieldItems;
        }
    }
}
