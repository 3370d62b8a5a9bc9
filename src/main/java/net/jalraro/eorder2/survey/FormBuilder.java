/*
 * Builds one input widget (FormItem) for each form field, using FormItemsFactory. Each widget is
 * pre-filled from the field's saved result, or from the field's default value when no results
 * exist at all. The static methods do the work and can be called without an instance. The instance
 * form stores the fragment, fields, results and barcode, regenerates the items on demand, and
 * records that generation happened. Text defaults pass through AutoFillValuesManager so that
 * {{key}} placeholders are filled before display.
 */
package net.jalraro.eorder2.survey;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.survey.item.BaseFormItem;
import net.jalraro.eorder2.survey.item.FormItem;
import net.jalraro.eorder2.survey.item.FormItemsFactory;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.Utils;

public class FormBuilder {

    private final Fragment fragment;
    private final AppCompatActivity activity;
    private final ActivityResultData activityResultData;
    private ViewGroup parent;
    private String barcode;

    private List<Form.Field> fields;
    /**
     * Field id to saved result; the constructor replaces this initial map with the caller's map.
     */
    private Map<Integer, FieldResult> fieldResults = new LinkedHashMap<>();
    private List<FormItem> formItems = new ArrayList<>();

    /**
     * A copy of the defaults passed to the longer constructor; the caller's map is not kept.
     */
    private Map<Integer, Object> defaultValues = new HashMap<>();

    private AutoFillValuesManager autoFillValuesManager;

    /**
     * Set once generateFormItems has run and never reset.
     */
    private boolean generated;

    public FormBuilder(Fragment fragment, ActivityResultData activityResultData, ViewGroup parent, List<Form.Field> fields, Map<Integer, FieldResult> fieldResults,
            AutoFillValuesManager autoFillValuesManager) {
        this(fragment, activityResultData, parent, fields, null, fieldResults, autoFillValuesManager);
    }

    /**
     * The activity is read from the fragment here, so the fragment must already be attached to an
     * AppCompatActivity. A null autofill manager is replaced by an empty one so that getValue can
     * always call bindValuesIntoString.
     */
    public FormBuilder(Fragment fragment, ActivityResultData activityResultData, ViewGroup parent, List<Form.Field> fields, Map<Integer, Object> defaultValues, Map<Integer, FieldResult> fieldResults,
            AutoFillValuesManager autoFillValuesManager) {
        this.fragment = fragment;
        this.activity = (AppCompatActivity) fragment.getActivity();
        this.fields = fields;
        this.fieldResults = fieldResults;
        this.parent = parent;
        this.activityResultData = activityResultData;
        this.autoFillValuesManager = autoFillValuesManager;

        if(this.autoFillValuesManager == null) {
            this.autoFillValuesManager = new AutoFillValuesManager();
        }

        if(defaultValues != null) {
            this.defaultValues.putAll(defaultValues);
        }
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Replaces any previously generated list with a fresh one built from the current fields,
     * results and barcode. setBarcode therefore only affects items generated after it is called.
     */
    public List<FormItem> generateFormItems() throws IllegalArgumentException {
        formItems.clear();

        formItems = generateFormItems(autoFillValuesManager, fragment, activityResultData, parent, fieldResults, fields, barcode);
        generated = true;

        return formItems;
    }

    public static List<FormItem> generateFormItems(
            AutoFillValuesManager autoFillValuesManager,
            Fragment fragment,
            ActivityResultData activityResultData,
            ViewGroup parent,
            Map<Integer, FieldResult> fieldResults,
            List<Form.Field> fields,
            String barcode
    ) throws IllegalArgumentException {
        // parent supplies the context for the factory and is also the container handed to each
        // item.
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        FormItemsFactory formItemsFactory = new FormItemsFactory(parent.getContext());
        List<FormItem> formItems = new ArrayList<>();

        for(Form.Field field : fields) {
            BaseFormItem formItem = null;

            // One case per supported field type, producing items in field order. An unsupported
            // type throws IllegalArgumentException and no list is returned.
            switch (field.getType()) {
                case "boolean":
                    formItem = formItemsFactory.getBooleanCategoryFormItem(
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, Boolean.class),
                            field.isRequired()
                    );
                    break;

                case "category":
                    // Multiple-choice categories get a checkbox-style item, others a single-choice
                    // item; both take the option-to-selected map built by getCategoryValues.
                    if(field.getSettings().isMultiple()) {
                        formItem = formItemsFactory.getMultipleCategoryFormItem(
                                parent,
                                field.getId(),
                                field.getLabel(),
                                getCategoryValues(autoFillValuesManager, fieldResults, field),
                                field.isRequired()
                        );
                    } else {
                        formItem = formItemsFactory.getCategoryFormItem(
                                parent,
                                field.getId(),
                                field.getLabel(),
                                getCategoryValues(autoFillValuesManager, fieldResults, field),
                                field.isRequired()
                        );
                    }

                    break;

                case "date":
                    formItem = formItemsFactory.getDateFormItem(
                            activity,
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, Date.class),
                            field.isRequired()
                    );
                    break;

                case "number":
                    formItem = formItemsFactory.getEditNumberFormItem(
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, BigDecimal.class),
                            field.isRequired()
                    );
                    break;

                case "text":
                    // The current barcode and the field's barcode flag are passed so that the item
                    // can decide whether to use the scanned code.
                    formItem = formItemsFactory.getEditTextFormItem(
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, String.class),
                            field.isRequired(),
                            barcode,
                            field.isBarcode()
                    );
                    break;

                case "signature":
                    formItem = formItemsFactory.getSignatureFormItem(
                            fragment,
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, String.class),
                            field.isRequired(),
                            activityResultData
                    );
                    break;

                case "photo":
                    formItem = formItemsFactory.getPhotoFormItem(
                            fragment,
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, List.class),
                            field.isRequired(),
                            activityResultData
                    );
                    break;

                case "category_with_custom":
                    // The free-text category is built here as an AutoCompleteTextView that
                    // suggests the field's options, and its initial text is set before the view is
                    // handed to the factory.
                    AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(activity);
                    autoCompleteTextView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, field.getSettings().getOptions()));
                    autoCompleteTextView.setText(getValue(autoFillValuesManager, fieldResults, field, String.class));
                    formItem = formItemsFactory.getAutoCompleteTextFormItem(
                            parent,
                            field.getId(),
                            field.getLabel(),
                            autoCompleteTextView,
                            field.isRequired()
                    );
                    break;

                case "current_location":
                    formItem = formItemsFactory.getCurrentLocationFormItem(
                            activity,
                            parent,
                            field.getId(),
                            field.getLabel(),
                            getValue(autoFillValuesManager, fieldResults, field, SmartLocation.class),
                            field.isRequired()
                    );
                    break;

                default:
                    throw new IllegalArgumentException("Field type: " + field.getType().toString() + " not supported");
            }

            formItems.add(formItem);
        }

        return formItems;
    }

    /**
     * Starts with every option unselected, in option order, then marks the saved selections as
     * true. A saved value that is not among the options is added at the end. For example, options
     * [A, B, C] with saved [C, X] give {A=false, B=false, C=true, X=true}.
     */
    public static Map<String, Boolean> getCategoryValues(
            AutoFillValuesManager autoFillValuesManager,
            Map<Integer, FieldResult> fieldResults,
            Form.Field field
    ) {
        Map<String, Boolean> valuesMap = new LinkedHashMap<>();

        for(String valueOption : field.getSettings().getOptions()) {
            valuesMap.put(valueOption, false);
        }

        if(field.getSettings().isMultiple()) {
            Object result = getValue(autoFillValuesManager, fieldResults, field, List.class);
            List<String> list = null;
            if(result != null) {
                // A multiple-choice result may arrive as a plain String; it is wrapped into a
                // one-element list.
                if(result instanceof List) {
                    list = (List<String>) result;
                } else if(result instanceof String) {
                    list = CollectionUtils.getList(new String[] { (String) result });
                }
            }
            if(list != null) {
                for (String selectedValue : list) {
                    valuesMap.put(selectedValue, true);
                }
            }
        } else {
            String result = getValue(autoFillValuesManager, fieldResults, field, String.class);
            // An empty single selection leaves every option false.
            if(!Utils.isStringEmpty(result)) {
                valuesMap.put(result, true);
            }
        }

        return valuesMap;
    }


    /**
     * Defaults apply only when the whole results map is empty, so once any field has a result, no
     * field gets its default. Only text and number defaults are used. Other types log a warning
     * and fall through to the results lookup. The cast to T is unchecked, so a mismatched stored
     * type fails only where the caller uses the value.
     */
    public static <T> T getValue(
            AutoFillValuesManager autoFillValuesManager,
            Map<Integer, FieldResult> fieldResults,
            Form.Field field,
            Class<T> clazz
    ) {
        if(field.getDefaultValue() != null && MapUtils.isEmpty(fieldResults)) {
            if ("text".equals(field.getType())) {
                // A text default can hold {{key}} placeholders; for example, "Shop {{x}}" becomes
                // "Shop Main" if x is loaded as "Main".
                return (T) autoFillValuesManager.bindValuesIntoString(field.getDefaultValue().toString());
            } else if("number".equals(field.getType())) {
                if(field.getDefaultValue() instanceof BigDecimal) {
                    return (T) field.getDefaultValue();
                }

                // A non-BigDecimal default is parsed from its text form. If parsing fails, the
                // error is reported and the method falls through to the results lookup instead of
                // throwing.
                try {
                    return (T) new BigDecimal(field.getDefaultValue().toString());
                } catch(NumberFormatException e) {
                    CrashReporter.sendException(e);
                }
            } else {
                String warn = "Default Value for Field Type: " + field.getType();
                MLog.w(FormBuilder.class, warn);
            }
        }

        // Reached with no usable default; returns the saved result for this field id, or null when
        // there is none.
        FieldResult<?> fieldResult = fieldResults.get(field.getId());
        if (fieldResult != null) {
            return (T) fieldResult.getResult();
        }

        return null;
    }

}
