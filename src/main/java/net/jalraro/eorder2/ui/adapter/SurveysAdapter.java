/*
 * Shows survey form fields through a NonRecyclableAdapter, building every field's form item at
 * once on the first getView and then returning the prebuilt view for each position's field id.
 * initFormBuilder captures the fields, results, barcode, auto-fill manager and editable flag when
 * it runs, so the setters must be called before the first getView. Afterwards collectResults reads
 * the entered values back from those items, notifyDataSetChanged detaches their views so they can
 * be re-added, and dispose releases them.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.survey.AutoFillValuesManager;
import net.jalraro.eorder2.survey.FormBuilder;
import net.jalraro.eorder2.survey.item.FormItem;
import net.jalraro.eorder2.survey.item.FormItemUtils;
import net.jalraro.eorder2.util.DisposableUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class SurveysAdapter extends NonRecyclableAdapter implements Disposable {

    private final Fragment fragment;
    private final AppCompatActivity activity;
    private final ActivityResultData activityResultData;

    private LayoutInflater inflater;
    private FormBuilder formBuilder;
    private AutoFillValuesManager autoFillValuesManager;
    private String barcode;

    private final List<Form.Field> fields = new ArrayList<>();

    /**
     * Results keyed by field id, handed to FormBuilder to fill the items.
     */
    private final Map<Integer, FieldResult> initializedFieldResultsMap = new HashMap<>();
    /**
     * Form items keyed by field id, filled only when the builder is first created.
     */
    private final Map<Integer, FormItem> createdFormItemsMap = new HashMap<>();

    private boolean surveyEditable = true;

    public SurveysAdapter(ViewGroup container, Fragment fragment, ActivityResultData activityResultData) {
        super(container);

        this.fragment = fragment;

        activity = (AppCompatActivity) fragment.getActivity();

        this.activityResultData = activityResultData;
    }

    public void setAutoFillValuesManager(AutoFillValuesManager autoFillValuesManager) {
        this.autoFillValuesManager = autoFillValuesManager;
    }

    public boolean isSurveyEditable() {
        return surveyEditable;
    }

    public void setSurveyEditable(boolean surveyEditable) {
        this.surveyEditable = surveyEditable;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setFields(List<Form.Field> fields) {
        this.fields.clear();

        if (Utils.isCollectionEmpty(fields)) {
            return;
        }

        this.fields.addAll(fields);
    }

    public void setFieldResults(Map<Integer, FieldResult> fieldResults) {
        initializedFieldResultsMap.clear();

        if (Utils.isMapEmpty(fieldResults)) {
            return;
        }

        initializedFieldResultsMap.putAll(fieldResults);
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public Form.Field getItem(int position) {
        return fields.get(position);
    }

    /**
     * Not an override; it returns the position as an int.
     */
    public int getItemId(int position) {
        return position;
    }

    @Override
    public View getView(ViewGroup container, int position) {
        ViewGroup parent = container;

        initLayoutInflater(parent.getContext());
        // Building happens only on the first call, using that call's container.
        initFormBuilder(parent);

        final Form.Field field = getItem(position);

        FieldResult fieldResult = initializedFieldResultsMap.get(field.getId());

        // Each field needs a form item under its id, otherwise getFormView is called on null.
        FormItem formItem = createdFormItemsMap.get(field.getId());

        return formItem.getFormView();
    }

    @Override
    public void dispose() {
        if (createdFormItemsMap != null) {
            DisposableUtils.dispose(createdFormItemsMap.values());
        }
    }

    /**
     * Each prebuilt form view is removed from its current parent before the redraw, because an
     * Android view that still has a parent cannot be added to another.
     */
    @Override
    public void notifyDataSetChanged() {
        for (Map.Entry<Integer, FormItem> entry : createdFormItemsMap.entrySet()) {
            View formRootView = entry.getValue().getFormView();

            ViewUtils.removeViewFromParent(formRootView);
        }

        super.notifyDataSetChanged();
    }

    private void initLayoutInflater(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
    }

    private void initFormBuilder(ViewGroup container) {
        if (formBuilder == null) {
            formBuilder = new FormBuilder(fragment,
                    activityResultData,
                    container,
                    fields,
                    initializedFieldResultsMap,
                    autoFillValuesManager);

            formBuilder.setBarcode(barcode);

            // Checked on the builder just created above.
            if (!formBuilder.isGenerated()) {
                createdFormItemsMap.clear();

                createdFormItemsMap.putAll(FormItemUtils.makeFormItemsMap(formBuilder.generateFormItems()));

                // All items first follow the survey flag; if the survey is editable, each
                // read-only field is then disabled on its own, while a non-editable survey leaves
                // every item disabled.
                FormItemUtils.changeEnabledState(createdFormItemsMap.values(), isSurveyEditable());

                if (isSurveyEditable()) {
                    for (Form.Field field : fields) {
                        createdFormItemsMap.get(field.getId()).setEnabled(!field.isReadOnly());
                    }
                }
            }
        }
    }

    /**
     * Empty until the first getView has built the form items.
     */
    public Map<Integer, FieldResult> collectResults() {
        return FormItemUtils.collectDataFromFormItems(createdFormItemsMap.values());
    }
}
