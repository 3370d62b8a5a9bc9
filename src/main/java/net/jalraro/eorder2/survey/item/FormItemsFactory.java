/*
 * Builds one survey form row per call. Each public method calls getPreparedFormItemViewHolder to
 * inflate the shared row layout and set its label, then fills the row's content container with the
 * widgets for one field type. It returns a typed form item that wraps the row root, the widgets
 * and the fieldId. Text, number, choice and auto-complete widgets are created in code against the
 * constructor's Context. Date, location, signature and photo rows inflate a layout resource into
 * the container and look up their child views by id. Rows are inflated against root only for
 * layout parameters and are not attached to it here.
 */
package net.jalraro.eorder2.survey.item;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

public class FormItemsFactory {
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * The inflater is derived from the same Context that creates every widget in code, so both
     * kinds of view share one theme and resource set.
     */
    public FormItemsFactory(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Gives a multi-line text field that capitalizes sentences. When prefill is true and
     * prefillValue is non-empty, prefillValue replaces content. For example, content "a" with
     * prefill true and prefillValue "abc" shows "abc" with the cursor at index 3.
     */
    public EditTextFormItem getEditTextFormItem(ViewGroup root, int fieldId, String label, String content,
                                                boolean mandatory, String prefillValue, boolean prefill) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        EditText editText = new EditText(context);
        editText.setText(content);
        editText.setTextColor(getTextColor());
        editText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The text class with the sentence-cap flag leaves out the multi-line flag;
        // setSingleLine(false) below is what allows line wrapping.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(false);
        // Together with setSingleLine(false), the field grows up to 10 lines and scrolls its text
        // after that.
        editText.setMaxLines(10);
        // A null, empty or unused prefill keeps the content set above, so content acts as the
        // fallback.
        if (prefill && !Utils.isStringEmpty(prefillValue)) {
            editText.setText(prefillValue);
            // Puts the cursor after the prefilled text so that typing continues it instead of
            // inserting at the start.
            editText.setSelection(prefillValue.length());
        }

        tempFormItemViewHolder.contentContainer.addView(editText);

        return new EditTextFormItem(fieldId, tempFormItemViewHolder.main, tempFormItemViewHolder.labelView,
                editText);
    }

    /**
     * A null value shows an empty field, and any other value shows BigDecimal.toString. The input
     * type lets the keyboard enter a decimal point and a minus sign.
     */
    public EditNumberFormItem getEditNumberFormItem(ViewGroup root, int fieldId, String label,
                                                    BigDecimal value, boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        EditText editText = new EditText(context);
        editText.setText((value == null) ? "" : value.toString());
        editText.setTextColor(getTextColor());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tempFormItemViewHolder.contentContainer.addView(editText);

        return new EditNumberFormItem(fieldId, tempFormItemViewHolder.main, tempFormItemViewHolder.labelView,
                editText);
    }

    /**
     * Adds one radio button per map entry, in the map's iteration order, and the entry's Boolean
     * sets its initial checked state. A null Boolean fails when it is unboxed for setChecked. The
     * group is added to the container before its buttons, so it is already in place while they are
     * filled in.
     */
    public CategoryFormItem getCategoryFormItem(ViewGroup root, int fieldId, String label,
                                                Map<String, Boolean> values, boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tempFormItemViewHolder.contentContainer.addView(radioGroup);

        // Holds the same buttons that go into the group, so the item can read them without walking
        // the group's children.
        List<RadioButton> radioButtons = new ArrayList<>(values.size());

        for (Map.Entry<String, Boolean> value : values.entrySet()) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(value.getKey());
            radioButton.setTextColor(getTextColor());
            radioButton.setChecked(value.getValue());
            radioButtons.add(radioButton);
            radioGroup.addView(radioButton);
        }

        return new CategoryFormItem(fieldId, tempFormItemViewHolder.main, tempFormItemViewHolder.labelView,
                radioButtons);
    }

    /**
     * Always builds exactly two buttons, yes then no, whose texts come from string resources. Any
     * initial selection, including a null isSet, is left to the item's setCheckedState.
     */
    public BooleanCategoryFormItem getBooleanCategoryFormItem(ViewGroup root, int fieldId, String label,
                                                              Boolean isSet, boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tempFormItemViewHolder.contentContainer.addView(radioGroup);

        RadioButton yes = new RadioButton(context);
        yes.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        yes.setText(context.getText(R.string.yes));
        yes.setTextColor(getTextColor());
        radioGroup.addView(yes);

        RadioButton no = new RadioButton(context);
        no.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        no.setText(context.getText(R.string.no));
        no.setTextColor(getTextColor());
        radioGroup.addView(no);

        BooleanCategoryFormItem item = new BooleanCategoryFormItem(fieldId, tempFormItemViewHolder.main,
                tempFormItemViewHolder.labelView, yes, no);

        // Runs only after the item holds both buttons, because setting the state needs references
        // to them.
        item.setCheckedState(isSet);

        return item;
    }

    /**
     * Check boxes go straight into the linear container, not into a RadioGroup, so any number of
     * them can be checked together. Boxes follow the map's iteration order, and a null Boolean
     * fails on unboxing.
     */
    public MultipleCategoryFormItem getMultipleCategoryFormItem(ViewGroup root, int fieldId, String label,
                                                                Map<String, Boolean> values, boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        List<CheckBox> checkBoxes = new ArrayList<>(values.size());

        for (Map.Entry<String, Boolean> value : values.entrySet()) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            checkBox.setText(value.getKey());
            checkBox.setChecked(value.getValue());
            checkBox.setTextColor(getTextColor());
            tempFormItemViewHolder.contentContainer.addView(checkBox);
            checkBoxes.add(checkBox);
        }

        return new MultipleCategoryFormItem(fieldId, tempFormItemViewHolder.main, tempFormItemViewHolder.labelView,
                checkBoxes);
    }

    /**
     * The context parameter hides the field. This activity is handed to DateFormItem, and
     * resources still come from the factory's Context.
     */
    public DateFormItem getDateFormItem(AppCompatActivity context, ViewGroup root, int fieldId,
                                        String label, Date value, boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        // With attachToRoot true, inflate returns the container itself, so the id lookups below
        // search the whole container.
        View view = inflater.inflate(
                R.layout.view_form_item_date, tempFormItemViewHolder.contentContainer, true);

        TextView dateTextView = view.findViewById(R.id.atv_date);
        Button pickDateButton = view.findViewById(R.id.abtn_pick_date);

        // A non-null value is shown through the ISO date format from DateUtils. A null value shows
        // a dash placeholder instead, and null is also what the item receives as its value.
        if (value != null) {
            dateTextView.setText(DateUtils.getNewIsoDateFormat().format(value));
        } else {
            dateTextView.setText("---- -- --");
        }

        return new DateFormItem(fieldId, context, tempFormItemViewHolder.main,
                value, tempFormItemViewHolder.labelView, dateTextView, pickDateButton);
    }

    /**
     * Neither overload hands the label view to the item.
     */
    public AutoCompleteTextViewFormItem getAutoCompleteTextFormItem(ViewGroup root, int fieldId, String label,
                                                                    ArrayAdapter<String> adapter,
                                                                    boolean mandatory) {
        // Creates a fresh AutoCompleteTextView bound to the given adapter. Unlike the other text
        // fields, it gets no layout params or text color here.
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        AutoCompleteTextView textView = new AutoCompleteTextView(context);
        textView.setAdapter(adapter);

        tempFormItemViewHolder.contentContainer.addView(textView);

        return new AutoCompleteTextViewFormItem(fieldId, tempFormItemViewHolder.main, textView);
    }

    /**
     * Adds the caller's own view, which must not already have a parent, because ViewGroup.addView
     * throws IllegalStateException for a view that is already attached.
     */
    public AutoCompleteTextViewFormItem getAutoCompleteTextFormItem(ViewGroup root, int fieldId, String label,
                                                                    AutoCompleteTextView textView,
                                                                    boolean mandatory) {

        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        tempFormItemViewHolder.contentContainer.addView(textView);

        return new AutoCompleteTextViewFormItem(fieldId, tempFormItemViewHolder.main, textView);
    }

    /**
     * The coordinates are shown as latitude and longitude joined by a comma and a space. Without a
     * last location, the no_coordinates string is shown and the item receives null. The progress
     * view is only looked up here and handed on, so its use belongs to the item.
     */
    public CurrentLocationFormItem getCurrentLocationFormItem(Activity activity, ViewGroup root, int fieldId,
                                                              String label, SmartLocation lastLocation,
                                                              boolean mandatory) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        View view = inflater.inflate(
                R.layout.view_form_item_current_location, tempFormItemViewHolder.contentContainer, true);

        TextView locationTextView = view.findViewById(R.id.atv_location);
        Button toggleButton = view.findViewById(R.id.abtn_find_location);

        View progressBar = view.findViewById(R.id.pb_progress);

        if (lastLocation != null) {
            locationTextView.setText(lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
        } else {
            locationTextView.setText(context.getString(R.string.no_coordinates));
        }

        return new CurrentLocationFormItem(activity, fieldId, tempFormItemViewHolder.main,
                locationTextView, toggleButton, progressBar, lastLocation);
    }

    /**
     * Only finds the views of the inflated signature layout and passes them to SignatureFormItem,
     * together with the fragment, the stored image location and any pending activity result. What
     * is shown comes from the item, and the label view is not passed on.
     */
    public SignatureFormItem getSignatureFormItem(Fragment context, ViewGroup root, int fieldId, String label,
                                                  String signatureImgLocation, boolean mandatory,
                                                  ActivityResultData resultData) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        View view = inflater.inflate(
                R.layout.view_form_item_signature, tempFormItemViewHolder.contentContainer, true);

        TextView informNoSignatureView = view.findViewById(R.id.atv_no_signature);
        View takePhotoBtn = view.findViewById(R.id.btn_add_signature);
        ImageView signatureImageView = view.findViewById(R.id.iv_signature);
        View removeBtn = view.findViewById(R.id.iv_clear);

        return new SignatureFormItem(fieldId, context, tempFormItemViewHolder.main, removeBtn, takePhotoBtn,
                informNoSignatureView, signatureImageView, signatureImgLocation, resultData);
    }

    /**
     * Passes the stored photo paths and any pending activity result to PhotoFormItem, which draws
     * the pager itself. As with the signature row, the label view is not passed on.
     */
    public PhotoFormItem getPhotoFormItem(Fragment context, ViewGroup root, int fieldId, String label,
                                          List<String> photoImgLocations, boolean mandatory,
                                          ActivityResultData resultData) {
        FormItemViewHolder tempFormItemViewHolder = getPreparedFormItemViewHolder(root, label, mandatory);

        View view = inflater.inflate(
                R.layout.view_form_item_photo, tempFormItemViewHolder.contentContainer, true);

        View informNoPhotoView = view.findViewById(R.id.no_image);
        View takePhotoBtn = view.findViewById(R.id.add_photo);
        ViewPager fromItemPhotosViewPager = view.findViewById(R.id.pager);

        // Keep the pager out of its parent's saved state; its id is reassigned on every refresh
        fromItemPhotosViewPager.setSaveFromParentEnabled(false);

        return new PhotoFormItem(fieldId, context, tempFormItemViewHolder.main, takePhotoBtn, fromItemPhotosViewPager,
                informNoPhotoView, photoImgLocations, resultData);
    }

    /*
    Private / Helper methods
     */

    private FormItemViewHolder getPreparedFormItemViewHolder(ViewGroup root, String label, boolean mandatory) {
        // Inflates a new row on every call, so rows are never shared between items.
        FormItemViewHolder tempFormItemViewHolder = FormItemViewHolder.getFormItemInstance(inflater, root);

        // In the mandatory case the label is parsed as HTML together with a big asterisk colored
        // with blocked_hard, so characters such as < or & in the label are interpreted instead of
        // shown. The other case sets the label as plain text.
        if (mandatory) {
            Spanned spanned = Html.fromHtml(label + "<big><font color = " +
                    ObjectConverter.intColorToHex
                            (root.getContext().getResources().getColor(R.color.blocked_hard)) +
                    ">*</font></big>");
            // SPANNABLE keeps the styled spans of the parsed asterisk editable in the label's
            // buffer.
            tempFormItemViewHolder.labelView.setText(spanned, TextView.BufferType.SPANNABLE);
        } else {
            tempFormItemViewHolder.labelView.setText(label);
        }

        return tempFormItemViewHolder;
    }

    /**
     * The color is read from resources on every call; each widget takes its text color from here.
     */
    private int getTextColor() {
        return context.getResources().getColor(R.color.list_item_text_1);
    }

    /*
    Inner classes
     */

    private static class FormItemViewHolder {
        /**
         * Root of the inflated row, which each item receives as its root view.
         */
        public FrameLayout main;
        public AdvancedTextView labelView;
        /**
         * Every field widget and inflated sub-layout is added into this container below the label.
         */
        public LinearLayout contentContainer;

        public FormItemViewHolder(View view) {
            prepare(view);
        }

        /**
         * The cast requires the root of list_item_survey to be a FrameLayout, otherwise it throws
         * ClassCastException.
         */
        private void prepare(View view) {
            main = (FrameLayout) view;
            labelView = view.findViewById(R.id.atv_label);
            contentContainer = view.findViewById(R.id.ll_form_item_container);
        }

        public static FormItemViewHolder getFormItemInstance(LayoutInflater inflater, ViewGroup root) {
            // Passing root with attachToRoot false gives the row the parent's layout params
            // without adding it to root.
            View view = inflater.inflate(R.layout.list_item_survey, root, false);
            return new FormItemViewHolder(view);
        }
    }
}
