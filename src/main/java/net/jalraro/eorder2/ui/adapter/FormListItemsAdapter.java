/*
 * Renders form list items as freshly inflated rows, each showing a title, an optional description,
 * pooled tag views, a date period, a details line built from default values, a mandatory marker
 * and optional inline edit boxes. The setters fill the shared state that getView reads: the items,
 * the ids already filled, the form filling and two field lists, each with a lookup map. A tap on a
 * row clears the current focus before reporting the item id. The focus and Enter-key listeners on
 * each edit box send the entered value to the edit listener, then tint the row green or clear the
 * tint.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.pools.ViewsPool;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.FormListItemUtils;
import net.jalraro.eorder2.util.NumberUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Adapter for form list items in the relevant form list
 */
public class FormListItemsAdapter extends NonRecyclableAdapter {

    /**
     * Used only to find the focused view when a row is clicked, so that its focus can be cleared.
     */
    private Activity activity;
    private final List<Item> items = new ArrayList<>();
    private OnFormListItemClickListener onFormListItemClickListener;
    private OnFormListItemEditFieldChangedListener onFormListItemEditFieldChangedListener;
    /**
     * Ids of items whose rows get the green background when they are rendered.
     */
    private final List<String> filledFormListItemIds = new ArrayList<>();
    /**
     * Read when edit boxes are built, for prefilled values and the SENT lock, and again after a
     * value is cleared, to decide whether the row keeps its tint.
     */
    private FormFilling formFilling;
    private List<FormFilling.FormFillingValue> formFillingValues;
    private final List<Form.Field> seeInDetailsFields = new ArrayList<>();
    private final List<Form.Field> editInListFields = new ArrayList<>();
    /**
     * Lookup built from seeInDetailsFields and queried with each default value's id to find the
     * label used in the details2 line.
     */
    private final Map<Integer, Form.Field> seeInDetailsFieldsMap = new HashMap<>();
    private final Map<Integer, Form.Field> editInListFieldsMap = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * One listener shared by all rows; it reads the item id from the TAG_ID tag that getView puts
     * on each row. Focus is cleared before the callback so that a focused edit box first runs its
     * focus-loss handler and reports its value.
     */
    private final View.OnClickListener onPromotionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String formListItemId = (String) v.getTag(R.id.TAG_ID);
            if (onFormListItemClickListener != null) {
                // Remove focus of current editText
                if (activity != null) {
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
                onFormListItemClickListener.onFormListItemClicked(formListItemId);
            }
        }
    };
    private TextViewPool textViewPool;

    /**
     * Replaces both the list and its lookup map together so they stay in step; passing null leaves
     * both empty.
     */
    public void setSeeInDetailsFields(List<Form.Field> seeInDetailsFields) {
        this.seeInDetailsFields.clear();
        this.seeInDetailsFieldsMap.clear();
        if (seeInDetailsFields != null) {
            this.seeInDetailsFields.addAll(seeInDetailsFields);
            this.seeInDetailsFieldsMap.putAll(FieldUtils.generateMapOfFields(seeInDetailsFields));
        }
    }

    /**
     * Same replace-both rule as setSeeInDetailsFields. The list decides which edit boxes are
     * built, and an empty list disables inline editing.
     */
    public void setEditInListFields(List<Form.Field> editInListFields) {
        this.editInListFields.clear();
        this.editInListFieldsMap.clear();
        if (editInListFields != null) {
            this.editInListFields.addAll(editInListFields);
            this.editInListFieldsMap.putAll(FieldUtils.generateMapOfFields(editInListFields));
        }
    }

    public FormListItemsAdapter(ViewGroup parent, Activity activity) {
        super(parent);
        this.activity = activity;
    }

    public void setFormFilling(FormFilling formFilling) {
        this.formFilling = formFilling;
    }

    /**
     * Copies the ids, so later changes to the caller's collection have no effect. Null or an empty
     * collection just clears the set.
     */
    public void setFilledFormListItemIds(Collection<String> ids) {
        filledFormListItemIds.clear();

        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        filledFormListItemIds.addAll(ids);
    }

    /**
     * Wraps each item in an Item. Null or empty input leaves the adapter with no rows.
     */
    public void setFormListItems(Collection<FormListItem> formListItemList) {
        items.clear();

        if (!Utils.isCollectionEmpty(formListItemList)) {
            items.addAll(generateItems(formListItemList));
        }
    }

    public void setOnFormListItemClickListener(OnFormListItemClickListener onFormListItemClickListener) {
        this.onFormListItemClickListener = onFormListItemClickListener;
    }

    public void setOnFormListItemEditFieldChangedListener(OnFormListItemEditFieldChangedListener onFormListItemEditFieldChangedListener) {
        this.onFormListItemEditFieldChangedListener = onFormListItemEditFieldChangedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final ViewGroup parent, final int position) {
        final Context context = parent.getContext();

        if (textViewPool == null) {
            textViewPool = new TextViewPool(context);
        }

        View view = View.inflate(context, R.layout.list_item_formlistitem, null);

        ViewHolder holder = new ViewHolder();
        holder.prepare(view);
        view.setTag(holder);

        final Item item = getItem(position);
        final FormListItem formListItem = item.body;

        final String formListItemId = formListItem.formListItemId;
        // Falls back to the item id when the title is empty, so every row shows some text.
        final String titleText = !StringUtils.isEmpty(formListItem.title) ? formListItem.title : formListItemId;
        holder.title.setText(titleText);

        if (!StringUtils.isEmpty(formListItem.description)) {
            holder.description.setText(formListItem.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // The tag container is passed to the pool before new tags are added, and it is hidden when
        // the item has no tags.
        textViewPool.recycleViewsFromParent(holder.tagsContainer);
        if (!Utils.isCollectionEmpty(formListItem.tags)) {
            addTagsToParent(formListItem.tags, holder.tagsContainer);
            holder.tagsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tagsContainer.setVisibility(View.GONE);
        }

        // Builds the text "from - to" in yyyy-MM-dd format, putting 0000-00-00 in place of
        // whichever end is null. The line is hidden only when both dates are null.
        if(formListItem.dateFrom != null || formListItem.dateTo != null) {
            String sPeriod = "";
            if(formListItem.dateFrom != null) {
                sPeriod += dateFormat.format(formListItem.dateFrom) + " - ";
            } else {
                sPeriod += "0000-00-00 - ";
            }
            if(formListItem.dateTo != null) {
                sPeriod += dateFormat.format(formListItem.dateTo);
            } else {
                sPeriod += "0000-00-00";
            }

            holder.details.setText(sPeriod);
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        // Visibility of Details2
        String detailsText = "";

        // Joins "label: value" pairs for each default value whose id is found in
        // seeInDetailsFieldsMap, separated by "; ". For example, fields labelled Price and Stock
        // with values 5 and 10 give "Price: 5; Stock: 10". Default values with other ids are
        // skipped.
        if (!CollectionUtils.isEmpty(formListItem.defaultValues) && !seeInDetailsFields.isEmpty()) {
            for (FormListItem.FormListItemDefaultValue defaultValue : formListItem.defaultValues) {
                Form.Field field = seeInDetailsFieldsMap.get(defaultValue.id);
                if(field == null) {
                    continue;
                }

                if(detailsText.isEmpty() == false) {
                    detailsText += "; ";
                }
                detailsText += field.getLabel() + ": " + defaultValue.value.toString();
            }
        }

        ViewUtils.setVisibility(holder.details2, !detailsText.isEmpty());
        if(!detailsText.isEmpty()) {
            holder.details2.setText(detailsText);
        }

        // The row is tinted when its id is in filledFormListItemIds; otherwise any background is
        // removed.
        if (filledFormListItemIds.contains(formListItem.formListItemId)) {
            holder.content.setBackgroundResource(R.color.green_lighter_30);
        } else {
            holder.content.setBackground(null);
        }

        // Edit boxes are built only when there are edit-in-list fields and an edit listener to
        // report to, because the box listeners call that listener.
        if (!Utils.isCollectionEmpty(this.editInListFields) && this.onFormListItemEditFieldChangedListener != null) {
            addEditInListFields(context, holder.editFieldsContainer, formListItem, holder.content);
        }

        // This id tag is what onPromotionClickListener reads back when the row is tapped.
        view.setTag(R.id.TAG_ID, formListItem.formListItemId);
        view.setOnClickListener(this.onPromotionClickListener);

        ViewUtils.setVisibility(holder.mandatory, formListItem.isMandatory);

        return view;
    }

    /**
     * Adds one edit box to parentView for each visible field of type "number" or "text", in the
     * order of editInListFields. The content view is passed in so that the box listeners can
     * change the row's background.
     */
    private void addEditInListFields(Context context, LinearLayout parentView, final FormListItem formListItem, final View content) {
        if (Utils.isCollectionEmpty(this.editInListFields) || context == null || parentView == null) {
            return;
        }

        for (final Form.Field field : this.editInListFields) {

            // Only visible number and text fields get an inline edit box
            if ((field.getType().equals("number") || field.getType().equals("text")) && !field.isHidden()) {
                EditText editText = new EditText(context);

                // The box is capped at 200dp converted to pixels through the screen density; for
                // example, a density of 2.0 gives 400 px.
                editText.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                float dp = 200;
                float fpixels = context.getResources().getDisplayMetrics().density * dp;
                int pixels = (int) fpixels;
                editText.setMaxWidth(pixels);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                // Hint shows the first two words of the label, followed by "..." if there are more
                String label = field.getLabel() != null ? field.getLabel() : "";
                // For example, "Order quantity per box" gives the hint "Order quantity...". An
                // empty label gives a single empty word, so the hint is empty.
                String[] labelWords = label.split("\\s+");
                StringBuilder words = new StringBuilder("");
                for (int i = 0; i < labelWords.length; i++) {
                    if (i == 0) {
                        words.append(labelWords[i]);
                        continue;
                    }

                    if (i > 1) {
                        words.append("...");
                        break;
                    }

                    words.append(" ");
                    words.append(labelWords[i]);
                }

                editText.setHint(words);

                // Number fields accept signed decimal input; text fields keep the default input
                // type.
                if (field.getType().equals("number")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }

                if (field.isReadOnly()) {
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                }

                // Once the form filling is in the SENT state, every box is disabled, whether or
                // not its field is read-only.
                if (this.formFilling != null && (EnumSet.of(Order.State.SENT).contains(this.formFilling.getState()))) {
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                }

                FormFilling.FormFillingValue formFillingValue = FormFillingUtils.getFormFillingValue(this.formFilling, formListItem.formListItemId, field.getId());
                String defaultValue = FormListItemUtils.getDefaultValueAsString(formListItem, field.getId());

                // A value already stored in the form filling takes priority over the item's
                // default value. The cursor is placed at the end of whichever text is shown.
                if (formFillingValue != null && formFillingValue.value != null) {
                    editText.setText(formFillingValue.value.toString());
                    editText.setSelection(formFillingValue.value.toString().length());

                } else if (!Utils.isStringEmpty(defaultValue)) {
                    editText.setText(defaultValue);
                    editText.setSelection(defaultValue.length());
                }

                editText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        String inputText;

                        if (editText.getText() != null) {
                            inputText = editText.getText().toString();
                        } else {
                            inputText = null;
                        }

                        // For number fields, any text that isDoubleNumber rejects, including an
                        // empty box, is reported to the listener as null.
                        if (field.getType().equals("number") && !NumberUtils.isDoubleNumber(inputText)) {
                            inputText = "";
                        }

                        // The value is reported only when the box loses focus. A non-empty value
                        // tints the row green. A null value clears the background only when the
                        // form filling holds no values for this item.
                        if (!hasFocus) {
                            if (inputText != null && inputText.length() > 0) {
                                onFormListItemEditFieldChangedListener.onFormListItemEditFieldChanged(formListItem.formListItemId, field, inputText);
                                content.setBackgroundResource(R.color.green_lighter_30);
                            } else {
                                onFormListItemEditFieldChangedListener.onFormListItemEditFieldChanged(formListItem.formListItemId, field, null);
                                if (FormFillingUtils.getFormFillingValues(formFilling, formListItem.formListItemId).size() < 1) {
                                    content.setBackground(null);
                                }
                            }
                        }
                    }
                });

                // Mirrors the focus handler but fires on Enter key-down, so a value can be
                // committed without leaving the box.
                editText.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        EditText editText = (EditText) v;
                        String inputText;

                        if (editText.getText() != null) {
                            inputText = editText.getText().toString();
                        } else {
                            inputText = null;
                        }

                        if (field.getType().equals("number") && !NumberUtils.isDoubleNumber(inputText)) {
                            inputText = "";
                        }

                        if ((event != null)
                                && ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                            if (inputText != null && inputText.length() > 0) {
                                onFormListItemEditFieldChangedListener.onFormListItemEditFieldChanged(formListItem.formListItemId, field, inputText);
                                content.setBackgroundResource(R.color.green_lighter_30);
                            } else {
                                onFormListItemEditFieldChangedListener.onFormListItemEditFieldChanged(formListItem.formListItemId, field, null);
                                if (FormFillingUtils.getFormFillingValues(formFilling, formListItem.formListItemId).size() < 1) {
                                    content.setBackground(null);
                                }
                            }
                        }

                        // Returns false so the key event still reaches the EditText's default
                        // handling.
                        return false;
                    }
                });

                parentView.addView(editText);
            }
        }
    }

    /**
     * Takes each tag view from the pool and shows it as "#tag" followed by two spaces, which keeps
     * adjacent tags apart in the flow layout.
     */
    private void addTagsToParent(List<String> tags, ViewGroup parent) {
        if (Utils.isCollectionEmpty(tags)) {
            return;
        }

        for (String tag : tags) {
            final AdvancedTextView tagView = textViewPool.obtainPoolItem();
            tagView.setText('#' + tag + "  ");
            parent.addView(tagView);
        }
    }

    /**
     * Keeps the input's iteration order, which is the order of the rows.
     */
    private static List<Item> generateItems(Collection<FormListItem> formListItems) {
        if (Utils.isCollectionEmpty(formListItems)) {
            return new ArrayList<>(0);
        }

        final List<Item> allItems = new ArrayList<>(formListItems.size());
        for (FormListItem formlistitem : formListItems) {
            allItems.add(new Item(formlistitem));
        }

        return allItems;
    }

    private static class ViewHolder {
        TextView title;
        TextView description;
        TextView details;
        TextView details2;
        View content;
        FlowLayout tagsContainer;
        View mandatory;
        LinearLayout editFieldsContainer;


        /**
         * Looks up each child view once per inflated row; the views must exist in
         * list_item_formlistitem with these ids and types.
         */
        void prepare(View view) {
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            details = (TextView) view.findViewById(R.id.details);
            details2 = (TextView) view.findViewById(R.id.details2);
            content = view.findViewById(R.id.content);
            tagsContainer = (FlowLayout) view.findViewById(R.id.fl_tags_container);
            mandatory = view.findViewById(R.id.mandatory);
            editFieldsContainer = (LinearLayout) view.findViewById(R.id.edit_fields_container);
        }
    }

    private static class Item {
        FormListItem body;

        public Item(FormListItem formListItem) {
            this.body = formListItem;
        }
    }

    /**
     * Creates the tag views for the rows. The tag colour is resolved once in the constructor and
     * reused for every view it allocates.
     */
    private static class TextViewPool extends ViewsPool<AdvancedTextView> {

        private final Context context;
        private final int textColor;

        public TextViewPool(Context context) {
            this.context = context;
            textColor = context.getResources().getColor(R.color.green_idle);
        }

        @Override
        protected AdvancedTextView onAllocatePoolItem() {
            final AdvancedTextView tagTextView = new AdvancedTextView(context);
            tagTextView.setFont("Roboto-Black.ttf");
            tagTextView.setTextColor(textColor);
            tagTextView.setTextSize(14);
            return tagTextView;
        }
    }

    /**
     * Interface for handlers on form list item click
     */
    public interface OnFormListItemClickListener {

        /**
         * Callback invoked when form list item is clicked
         *
         * @param formListItemId Identifier of clicked form list item
         */
        void onFormListItemClicked(String formListItemId);
    }

    /**
     * Interface for handlers on form list item edit field changed
     */
    public interface OnFormListItemEditFieldChangedListener {

        /**
         * Callback invoked when an edit field of a form list item is changed
         *
         * @param formListItemId Identifier of the form list item
         * @param field          Changed field
         * @param changedValue   New value, or null when cleared
         */
        void onFormListItemEditFieldChanged(String formListItemId, Form.Field field, String changedValue);
    }
}
