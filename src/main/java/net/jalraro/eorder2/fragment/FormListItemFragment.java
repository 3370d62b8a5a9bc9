/*
 * Shows a form as an editable survey in one of two modes chosen by the create flag in the
 * arguments. In create mode it builds a new form list item from built-in fields plus default
 * values. Otherwise it edits the answers that one list item holds inside an existing form filling.
 * On every resume, DataLoader reads the form, filling and item off the main thread into
 * LoadedData, and setUpSurveysAdapter binds that data to a SurveysAdapter. onPause copies the
 * adapter's answers back into LoadedData, and the accept and clear menu actions write to the
 * database and finish the activity. Location events whose id matches the loaded filling set that
 * filling's location.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.dialog.UpdateEorderDialog;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.ui.adapter.SurveysAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldResultUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.FormUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.SafeAsyncTask;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.SendFormListItemJob;

/**
 * Depends on helpers called here without a qualifier (getObjectManager, getLogInPreferences,
 * getSuspendableJobManager, getSalesApplication) and on the onLeaving hook, which it overrides to
 * delete photo files.
 */
public class FormListItemFragment extends BaseFragment {

    private static final String LOG_TAG = FormListItemFragment.class.getSimpleName();

    /**
     * Argument keys: the create flag is read in onCreate and by DataLoader, the ids only by
     * DataLoader, the barcode is passed to the adapter, and the sales point id is used only when a
     * new item is created.
     */
    public static final String EXTRA_CREATE_FORM_LIST_ITEM = "createformlistitem";
    public static final String EXTRA_LISTED_FORM_ID = "formid";
    public static final String EXTRA_FORM_FILLING_ID = "formfillingid";
    public static final String EXTRA_FORM_LIST_ITEM_ID = "formlistitemid";
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_SALES_POINT_ID = "salespointid";

    private static final String UPDATE_EORDER_DIALOG_TAG = "update_eorder_dialog_tag";
    private static final String KEY_LOCATION_TRACKER = "loc_tracker";
    private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "loc_for_ff_doc";
    private static final String SAVED_INSTANCE_RESTORER_KEY = "srucey_inst_rest";
    private static final String SAVED_ARG_FORM_FILLING = "saved_form_filling";

    /**
     * Field ids of the built-in fields added in create mode; onConfirmButtonClicked reads the
     * results stored under these ids into FormListItem properties, then removes them so they never
     * become default values.
     */
    private static final int FIELD_ID_TITLE = -2147483647;
    private static final int FIELD_ID_DESCRIPTION = -2147483646;
    private static final int FIELD_ID_TAGS = -2147483643;
    private static final int FIELD_ID_VALID_FROM = -2147483645;
    private static final int FIELD_ID_VALID_TO = -2147483644;
    private static final int FIELD_ID_MANDATORY = -2147483642;

    private final ViewHolder holder = new ViewHolder();
    private DataLoader dataLoader;

    private ObjectManager objectManager;
    private LoadedData loadedData = new LoadedData();
    private Bundle savedInstanceState;
    private SurveysAdapter surveyAdapter;
    /**
     * Set by onDataLoaded, even after a failed load; since the instance is retained, later resumes
     * reuse loadedData instead of querying the database again, and the menu only enables editing
     * actions once this is true.
     */
    private boolean isDataLoaded;
    private UpdateEorderDialog updateEorderDialog;
    /**
     * Set before clearing so that the onPause that follows finish does not put back the values
     * that clear just removed.
     */
    private boolean isClearButtonClicked = false;
    private FormListItemCreateTask formListItemCreateTask;
    private boolean isCreateNewItemMode;

    /**
     * Holds activity results (for example from a picture capture) across saved state; it is handed
     * to each new SurveysAdapter and cleared once the adapter has been set up.
     */
    private final ActivityResultData activityResultData = new ActivityResultData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps loadedData, isDataLoaded and the mutated field list across
        // configuration changes; onCreate then runs only once, while onCreateView runs again for
        // each new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Kept so that setUpSurveysAdapter can tell a first setup (null) from a recreated one and
        // avoid prepending the built-in fields twice.
        this.savedInstanceState = savedInstanceState;
        activityResultData.restoreInstanceState(savedInstanceState);

        objectManager = getObjectManager();
        // getArguments must be non-null here; a missing flag reads as false, which selects
        // edit-filling mode.
        isCreateNewItemMode = getArguments().getBoolean(EXTRA_CREATE_FORM_LIST_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwritten on every view creation because, with a retained instance, onCreate is not
        // called again after rotation.
        this.savedInstanceState = savedInstanceState;
        return inflater.inflate(R.layout.fragment_surveys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The container is looked up again for each new view, so an adapter built afterwards
        // attaches to the current layout.
        holder.prepare(view);
    }

    /**
     * The first call starts a background load; later calls re-apply the retained data straight
     * away, which builds a fresh adapter for the current view.
     */
    private void startDataLoading() {
        if (!isDataLoaded) {
            dataLoader = new DataLoader();
            dataLoader.execute();
        } else {
            onDataLoaded(loadedData);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so location events are delivered only while the
        // fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading or re-binding happens on every resume, because onPause disposes of the adapter.
        startDataLoading();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled AsyncTask does not call onPostExecute, so isDataLoaded stays false and the
        // next resume starts a new load.
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }

        if (surveyAdapter != null) {
            surveyAdapter.dispose();
        }

        // Keeps in-progress answers across pauses. force=true skips the required-field check, the
        // item's old values are dropped from the filling and replaced, and fieldResults is
        // refreshed so the rebuilt adapter shows the same answers. In create mode formFilling is
        // null, so nothing is copied.
        if (!isClearButtonClicked && loadedData.formFilling != null && surveyAdapter != null) {
            List<FormFilling.FormFillingValue> values = collectFormFillingValues(true);
            loadedData.formFilling.getValues().addAll(values);
            loadedData.fieldResults = surveyAdapter.collectResults();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.formlistitem_menu, menu);

        MenuItem item_accept = menu.findItem(R.id.menu_item_accept);
        MenuItem item_clear = menu.findItem(R.id.menu_item_clear);

        // In create mode only accept is made visible, and clear keeps whatever visibility the menu
        // resource gives it. In edit mode both actions follow isDocumentCanBeModified and are
        // hidden when no filling is loaded. onDataLoaded calls invalidateOptionsMenu so this runs
        // again after loading.
        if (loadedData.form != null && isCreateNewItemMode) {
            item_accept.setVisible(true);
        } else {
            if (loadedData.formFilling != null) {
                item_accept.setVisible(isDocumentCanBeModified());
            }

            if (loadedData.formFilling != null) {
                item_clear.setVisible(isDocumentCanBeModified());
            }

            if (loadedData.formFilling == null) {
                item_accept.setVisible(false);
                item_clear.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Accept consumes the event; clear falls through to the superclass after it has already
        // asked the activity to finish.
        switch (item.getItemId()) {
            case R.id.menu_item_accept:
                onConfirmButtonClicked();
                return true;
            case R.id.menu_item_clear:
                onClearButtonClicked();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pending activity results are written into the bundle before the superclass saves its own
        // state.
        activityResultData.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is stored first so that the next adapter setup can use it, and it is also
        // reported together with the current form filling.
        activityResultData.onActivityResult(requestCode, resultCode, data);

        IntercomUtils.Event.tookFormFillingPicture(loadedData.formFilling, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        // Deletes photo or signature files that were captured but are not kept in the stored
        // results.
        removeTakenPhotos();
    }

    /**
     * Remove unnecessary taken photos.
     */
    private void removeTakenPhotos() {

        // Without stored results there is nothing to compare against, so no file is deleted.
        if (MapUtils.isEmpty(loadedData.fieldResults)) {
            return;
        }

        // Reads the adapter's current values without the required-field check;
        // collectFormFillingValues also removes this item's existing values from the loaded
        // filling as a side effect.
        List<FormFilling.FormFillingValue> values = collectFormFillingValues(true);

        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        Map<Integer, Form.Field> fieldMap = FieldUtils.generateMapOfFields(loadedData.form.getFields());

        for (FormFilling.FormFillingValue value : values) {
            Form.Field field = fieldMap.get(value.id);

            // Photo and signature values are file paths, either a single String or a list of
            // paths, and both shapes are handled below.
            if (field.getType().equals("photo") || field.getType().equals("signature")) {

                FieldResult fieldResult = loadedData.fieldResults.get(value.id);

                // Remove not used taken photo.
                if (fieldResult == null || fieldResult.getResult() == null || !fieldResult.getResult().equals(value.value)) {

                    if (value.value instanceof String) {
                        FileUtils.removeFile((String) value.value);
                    } else if (value.value instanceof List) {
                        FileUtils.removeFiles((Collection<String>) value.value);
                    }
                }
            }
        }
    }

    /**
     * Ignores the event when the fragment is detached, when no filling is loaded, or when the
     * event id is not this filling's id; the new location is only saved by a later
     * insertOrReplaceFullFormFilling.
     */
    public void onEventMainThread(LocationReceivedEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (loadedData.formFilling == null) {
            return;
        }

        if (!loadedData.formFilling.getFormFillingId().equals(event.id)) {
            return;
        }

        loadedData.formFilling.setLocation(new SmartLocation(event.location));
    }

    /**
     * Create mode is always editable; an existing filling is editable only in state NEW or
     * WARNING, and a missing filling is not editable.
     */
    private boolean isDocumentEditable() {
        if (isCreateNewItemMode) {
            return true;
        }

        if (loadedData.formFilling != null) {
            if (loadedData.formFilling.getState().equals(Order.State.NEW) || loadedData.formFilling.getState().equals(Order.State.WARNING)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires surveyAdapter, formFilling and formListItem, so it is used only in edit mode. With
     * force=false a failed required check shows a toast and returns an empty list, touching
     * nothing. Otherwise this item's old values are removed from the filling, and new values
     * tagged with the item id are returned for the caller to add.
     */
    private List<FormFilling.FormFillingValue> collectFormFillingValues(boolean force) {
        Map<Integer, FieldResult> fieldResults = surveyAdapter.collectResults();

        if (!force && !isSurveyFilledCorrectly(fieldResults)) {
            return new ArrayList<>(0);
        }

        removeFormFillingValuesByFormListItemId(loadedData.formFilling.getValues(), loadedData.formListItem.formListItemId);

        List<FormFilling.FormFillingValue> values = FormFillingUtils.convertToFromFillingValues(fieldResults);
        FormFillingUtils.setFormListItemIdForFormFillingValues(loadedData.formListItem.formListItemId, values);

        return values;
    }

    private void onConfirmButtonClicked() {
        Map<Integer, FieldResult> fieldResults = surveyAdapter.collectResults();

        // The required-field check runs before either branch, so nothing is saved while a required
        // field is invalid.
        if (!isSurveyFilledCorrectly(fieldResults)) {
            return;
        }

        if (isCreateNewItemMode) {
            FormListItem formListItem = new FormListItem();
            // The new item's id is derived from the logged-in user id, turned into a String by
            // concatenation.
            formListItem.formListItemId = UUIDGenerator.generateFormListItemId(getLogInPreferences().getUserId() + "");
            formListItem.formId = loadedData.form.id;

            // Each built-in result is cast to the type its field produces: text gives a String,
            // the multiple category gives a List of tag names, date gives a Date, and boolean
            // gives a Boolean.
            FieldResult fr = fieldResults.get(FIELD_ID_TITLE);
            if (fr != null) {
                formListItem.title = (String) fr.getResult();
            }

            fr = fieldResults.get(FIELD_ID_DESCRIPTION);
            if (fr != null) {
                formListItem.description = (String) fr.getResult();
            }

            fr = fieldResults.get(FIELD_ID_TAGS);
            if (fr != null) {
                formListItem.tags = (List<String>) fr.getResult();
            }

            fr = fieldResults.get(FIELD_ID_VALID_FROM);
            if (fr != null) {
                formListItem.dateFrom = (Date) fr.getResult();
            }

            fr = fieldResults.get(FIELD_ID_VALID_TO);
            if (fr != null) {
                formListItem.dateTo = (Date) fr.getResult();
            }

            fr = fieldResults.get(FIELD_ID_MANDATORY);
            if (fr != null) {
                // An answered but empty mandatory field becomes false; if the field has no result
                // at all, the item keeps its default.
                formListItem.isMandatory = fr.getResult() != null ? (Boolean) fr.getResult() : false;
            }

            fieldResults.remove(FIELD_ID_TITLE);
            fieldResults.remove(FIELD_ID_DESCRIPTION);
            fieldResults.remove(FIELD_ID_TAGS);
            fieldResults.remove(FIELD_ID_VALID_FROM);
            fieldResults.remove(FIELD_ID_VALID_TO);
            fieldResults.remove(FIELD_ID_MANDATORY);

            formListItem.defaultValues = generateFormListItemDefaultValues(fieldResults);

            // Only a non-empty sales point id is attached, as a one-element list.
            if (!Utils.isStringEmpty(getArguments().getString(EXTRA_SALES_POINT_ID))) {
                formListItem.salesPointIds = new ArrayList<>();
                formListItem.salesPointIds.add(getArguments().getString(EXTRA_SALES_POINT_ID));
            }

            // The item is stored locally before the send job is queued, so it stays in the
            // database even if sending is delayed.
            getObjectManager().getHelper().getFormListItemDao().insertOrReplace(CollectionUtils.getList(new FormListItem[]{formListItem}));

            getSuspendableJobManager().addJob(new SendFormListItemJob(formListItem));

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // force=false repeats the required check, which already passed above, so the fresh
            // values replace this item's old ones before the whole filling is saved.
            List<FormFilling.FormFillingValue> values = collectFormFillingValues(false);
            loadedData.formFilling.getValues().addAll(values);

            getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(loadedData.formFilling);

            getActivity().finish();
        }
    }

    /**
     * Every remaining field id with a non-null answer becomes one default value; fields left empty
     * are left out.
     */
    private List<FormListItem.FormListItemDefaultValue> generateFormListItemDefaultValues(Map<Integer, FieldResult> fieldResults) {
        List<FormListItem.FormListItemDefaultValue> formListItemDefaultValues = new ArrayList<>();

        for (Map.Entry<Integer, FieldResult> entry : fieldResults.entrySet()) {
            if (entry.getValue().getResult() == null) {
                continue;
            }

            FormListItem.FormListItemDefaultValue value = new FormListItem.FormListItemDefaultValue();
            value.id = entry.getKey();
            value.value = entry.getValue().getResult();

            formListItemDefaultValues.add(value);
        }

        return formListItemDefaultValues;
    }

    private void onClearButtonClicked() {
        // Set first so that the onPause triggered by finish does not write the cleared values
        // back.
        isClearButtonClicked = true;

        if (loadedData.formFilling != null && !CollectionUtils.isEmpty(loadedData.formFilling.getValues())) {
            // Deletes the image files referenced by this item's values, then removes those values,
            // then deletes photos captured but not stored, and finally saves the filling with this
            // item's answers gone.
            FormFillingUtils.removeImageFilesByFormFillings(FieldUtils.generateMapOfFields(loadedData.form.getFields()),
                    loadedData.formFilling.getValues(), loadedData.formListItem.formListItemId);
            FormFillingUtils.removeFormFillingValuesByFormListItemId(loadedData.formFilling.getValues(), loadedData.formListItem.formListItemId);
            removeTakenPhotos();

            getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(loadedData.formFilling);

            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Matching values are gathered first and removed afterwards, so the collection is not modified
     * while it is being iterated.
     */
    private static void removeFormFillingValuesByFormListItemId(Collection<FormFilling.FormFillingValue> values, String formListItemId) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        List<FormFilling.FormFillingValue> removable = new ArrayList<>();

        for (FormFilling.FormFillingValue value : values) {
            if (value.formListItemId.equals(formListItemId)) {
                removable.add(value);
            }
        }

        values.removeAll(removable);
    }



    /**
     * Only required fields are checked, and the first invalid one shows a toast and stops the
     * check; a form with no required fields always passes.
     */
    private boolean isSurveyFilledCorrectly(Map<Integer, FieldResult> fieldResults) {
        for (Form.Field field : loadedData.form.getFields()) {
            if (!field.isRequired()) {
                continue;
            }

            FieldResult fieldResult = fieldResults.get(field.getId());
            if (!FieldResultUtils.isFieldFilledCorrectly(field, fieldResult)) {
                Toast.makeText(getActivity(), R.string.not_all_required_fields_are_filled, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    private void onDataLoaded(LoadedData loadedData) {
        // Stored and marked as loaded even when the load failed, so later resumes show the same
        // outcome without reloading.
        this.loadedData = loadedData;
        isDataLoaded = true;

        if (getActivity() == null) {
            return;
        }

        // On a load error only a toast is shown; no adapter is built, and the menu keeps hiding
        // the edit actions because no filling is set.
        if (loadedData.throwable != null) {
            Toast.makeText(getActivity(), R.string.error_unexpected_error, Toast.LENGTH_LONG).show();
            return;
        }

        getActivity().setTitle(loadedData.form.getName());
        getActivity().invalidateOptionsMenu();

        // Any field type that FieldUtils does not support makes the whole survey unusable, so the
        // activity is closed.
        if (!isAllFormItemTypesSupported()) {
            Toast.makeText(getContext(), R.string.survey_not_supported, Toast.LENGTH_LONG).show();

            getActivity().finish();
        }

        setUpSurveysAdapter();

        // Refreshed again after the adapter exists, so the menu reflects the final state.
        getActivity().invalidateOptionsMenu();

    }

    private boolean isAllFormItemTypesSupported() {
        return FieldUtils.isAllFieldsSupported(loadedData.form.getFields());
    }

    /**
     * A new adapter is built on every call, bound to the current view's container. The field list
     * is the same object held in loadedData, so changes made here last across resumes.
     */
    private void setUpSurveysAdapter() {
        surveyAdapter = new SurveysAdapter(holder.gridView, this, activityResultData);

        if (isCreateNewItemMode) {
            List<Form.Field> form = loadedData.form.getFields();

            // Runs only on a first setup, and only when the title field is not already at index 0,
            // so the trimming and prepending happen once even though this method runs on every
            // resume.
            if (savedInstanceState == null && (form.isEmpty() || form.get(0).getId() != FIELD_ID_TITLE)) {
                removeUnsupportedFieldsOnFormListItemCreate(form);
                // Hidden fields keep their required flag, but visible fields become optional
                // because their answers here only define default values.
                removeMandatoryCheckFromNonHiddenFields(form);

                FieldUtils.setReadOnly(form, false);

                form.addAll(0, getDefaultFieldsForCreatingNewFormListItem());
            }

            surveyAdapter.setFields(form);
        } else {
            surveyAdapter.setFields(loadedData.form.getFields());
        }

        surveyAdapter.setFieldResults(loadedData.fieldResults);
        // Editability is decided by mode and filling state; see isDocumentEditable.
        surveyAdapter.setSurveyEditable(isDocumentEditable());
        surveyAdapter.setBarcode(getArguments().getString(EXTRA_BARCODE));
        surveyAdapter.notifyDataSetChanged();

        // Pending activity results have been handed to the new adapter, so they are dropped to
        // avoid applying them a second time.
        activityResultData.clear();
    }

    @SuppressWarnings("unchecked")
    private List<Form.Field> getDefaultFieldsForCreatingNewFormListItem() {
        List<Form.Field> fields = new ArrayList<>();

        Form.Field field = new Form.Field();

        field.setId(FIELD_ID_TITLE);
        field.setLabel(getString(R.string.name));
        field.setRequired(true);
        field.setType("text");
        fields.add(field);

        field = new Form.Field();
        field.setId(FIELD_ID_DESCRIPTION);
        field.setLabel(getString(R.string.description));
        field.setType("text");
        fields.add(field);

        if (!CollectionUtils.isEmpty(loadedData.tagNames)) {
            field = new Form.Field();
            field.setId(FIELD_ID_TAGS);
            field.setLabel(getString(R.string.tags));
            field.setType("category");
            Form.Field.Settings settings = new Form.Field.Settings();
            settings.setMultiple(true);
            settings.setOptions(loadedData.tagNames);
            field.setSettings(settings);
            fields.add(field);
        }

        field = new Form.Field();
        field.setId(FIELD_ID_VALID_FROM);
        field.setLabel(getString(R.string.valid_from));
        field.setType("date");
        fields.add(field);

        field = new Form.Field();
        field.setId(FIELD_ID_VALID_TO);
        field.setLabel(getString(R.string.valid_to));
        field.setType("date");
        fields.add(field);

        field = new Form.Field();
        field.setId(FIELD_ID_MANDATORY);
        field.setLabel(getString(R.string.mandatory));
        field.setType("boolean");
        fields.add(field);

        return fields;
    }

    /**
     * Keeps only the boolean, category, date, number and text field types and removes the others
     * from the caller's list in place.
     */
    private void removeUnsupportedFieldsOnFormListItemCreate(List<Form.Field> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }

        Set<String> supportedFields = new HashSet<>();
        supportedFields.add("boolean");
        supportedFields.add("category");
        supportedFields.add("date");
        supportedFields.add("number");
        supportedFields.add("text");

        Iterator<Form.Field> iterator = fields.iterator();
        while (iterator.hasNext()) {
            Form.Field field = iterator.next();
            if (!supportedFields.contains(field.getType())) {
                iterator.remove();
            }
        }
    }

    /**
     * Leaves hidden fields unchanged and makes every visible field optional.
     */
    private void removeMandatoryCheckFromNonHiddenFields(List<Form.Field> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }

        for (Form.Field field : fields) {
            if (!field.isHidden()) {
                field.setRequired(false);
            }
        }
    }

    /**
     * Controls the visibility of accept and clear in edit mode.
     */
    private boolean isDocumentCanBeModified() {
        return isDataLoaded && isDocumentEditable();
    }

    /**
     * Holds the container that SurveysAdapter fills with the survey items.
     */
    private class ViewHolder {

        public LinearLayout gridView;

        public void prepare(View fragmentView) {
            gridView = (LinearLayout) fragmentView.findViewById(R.id.ll_survey_items_container);
        }
    }

    /**
     * Result of DataLoader. Create mode fills form, an empty fieldResults and tagNames. Edit mode
     * fills form, formFilling, formListItem and fieldResults limited to that item. On a lookup
     * failure, throwable is set and fields after the failing step stay null.
     */
    private class LoadedData {

        public Form form;
        public FormListItem formListItem;
        public FormFilling formFilling;
        public Throwable throwable;
        public Map<Integer, FieldResult> fieldResults;
        private List<String> tagNames;

        /**
         * Returns this so that the loader can set the error and return in one statement.
         */
        public LoadedData setThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

    }

    /**
     * Arguments and the application are read in field initialisers, which run on the main thread
     * when the loader is created; only database access happens in doInBackground.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        private final String formFillingId = getArguments().getString(EXTRA_FORM_FILLING_ID);
        private final String formListItemId = getArguments().getString(EXTRA_FORM_LIST_ITEM_ID);
        private final String formId = getArguments().getString(EXTRA_LISTED_FORM_ID);
        private final boolean newFormListItem = getArguments().getBoolean(EXTRA_CREATE_FORM_LIST_ITEM);
        private final SalesApplication app = getSalesApplication();

        public DataLoader() {
            
        }

        @Override
        protected LoadedData doInBackground(Void... voids) {
            LoadedData loadedData = new LoadedData();

            if (newFormListItem) {

                loadedData.form = app.getObjectManager().getHelper().getFormDao().readForm(formId);

                if (loadedData.form == null) {
                    return loadedData.setThrowable(new IllegalStateException("Form " + formId + " not found"));
                }

                loadedData.fieldResults = new HashMap<>();
                // Tags are looked up by "form_" followed by the form id, together with the form's
                // division.
                loadedData.tagNames = app.getObjectManager().getHelper().getTagsDao().getTagNames("form_" + loadedData.form.getId(), loadedData.form.divisionId);

                return loadedData;
            }

            // Edit-mode order: filling, then form, then hidden fields removed and result types
            // fixed, then list item, then category options, then defaults, then results. Each
            // later step needs the earlier records.
            loadedData.formFilling = app.getObjectManager().getHelper().getFormFillingDao().getFormFilling(formFillingId);

            if (loadedData.formFilling == null) {
                return loadedData.setThrowable(new IllegalStateException("FormFilling " + formFillingId + " not found"));
            }

            loadedData.form = app.getObjectManager().getHelper().getFormDao().readForm(loadedData.formFilling.getFormId());

            if (loadedData.form == null) {
                return loadedData.setThrowable(new IllegalStateException("Form " + loadedData.formFilling.getFormId() + " not found"));
            }

            // Hidden fields are removed here so they are neither shown nor checked in edit mode.
            FormUtils.removeHidenFields(loadedData.form.getFields());
            FormFillingUtils.fixFormFillingResultTypes(loadedData.formFilling, loadedData.form);

            loadedData.formListItem = app.getObjectManager().getHelper().getFormListItemDao().readFormListItem(loadedData.form.getId(), formListItemId);

            if (loadedData.formListItem == null) {
                return loadedData.setThrowable(new IllegalStateException("FormListItem " + formListItemId + " not found"));
            }

            // The list item's own category options replace a category field's options, but only
            // for fields that the item's category map contains.
            if (!Utils.isCollectionEmpty(loadedData.formListItem.categoryItems)) {
                for (Form.Field field : loadedData.form.fields) {
                    if (field.getType().equals("category")) {
                        Map<Integer, List<String>> generatedMap = FormListItem.FormListItemCategoryItem.generateMap(loadedData.formListItem.categoryItems);
                        if (generatedMap.get(field.getId()) != null) {
                            field.getSettings().setOptions(generatedMap.get(field.getId()));
                        }
                    }
                }
            }

            // Default values are added only when the filling has no values yet for this item;
            // defaults for fields that are not in the form are skipped, and each value is
            // converted to its field's type. They are added in memory only.
            if (!FormFillingUtils.isFormFillingFilledForFormListItem(loadedData.formFilling.getValues(), formListItemId)) {
                Map<Integer, Form.Field> fieldMap = FieldUtils.generateMapOfFields(loadedData.form.getFields());

                if (!CollectionUtils.isEmpty(loadedData.formListItem.defaultValues)) {

                    for (FormListItem.FormListItemDefaultValue defaultValue : loadedData.formListItem.defaultValues) {
                        Form.Field formField = fieldMap.get(defaultValue.id);
                        if (formField == null) {
                            continue;
                        }

                        FormFilling.FormFillingValue formFillingValue = new FormFilling.FormFillingValue(
                                formListItemId,
                                defaultValue.id,
                                FormFillingUtils.fixObjectByFieldType(defaultValue.value, formField.getType()));

                        loadedData.formFilling.getValues().add(formFillingValue);
                    }
                }
            }

            loadedData.fieldResults = new HashMap<>();

            // Only values of this list item become results, keyed by field id; if two values share
            // an id, the later one wins.
            for (FormFilling.FormFillingValue formFillingValue : loadedData.formFilling.getValues()) {
                FieldResult fieldResult = new BasicFieldResult<>(formFillingValue.value);
                if (formFillingValue.formListItemId.equals(formListItemId)) {
                    loadedData.fieldResults.put(formFillingValue.id, fieldResult);
                }
            }

            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            // When detached, the result is dropped and isDataLoaded stays false, so the next
            // resume loads again.
            if (getActivity() == null) {
                return;
            }

            onDataLoaded(loadedData);
        }

    }

    /**
     * Carries no data; it only marks that the background work has finished.
     */
    private static class FormListItemCreateTaskResult {

    }

    /**
     * Stores the new item and queues its send job in the background, as onConfirmButtonClicked
     * does inline, but it adds the job to the ordinary job manager.
     */
    private static class FormListItemCreateTask extends SafeAsyncTask<FormListItemCreateTaskResult> {

        private final SalesApplication app;
        private final FormListItem formListItem;

        public FormListItemCreateTask(SalesApplication app, FormListItem formListItem, SafeAsyncTask.OnPostExecuteListener<FormListItemCreateTaskResult> listener) {
            super(listener);
            this.app = app;
            this.formListItem = formListItem;
        }

        @Override
        protected FormListItemCreateTaskResult doInBackground() {
            FormListItemCreateTaskResult result = new FormListItemCreateTaskResult();

            // Saves before queueing, the same order onConfirmButtonClicked uses.
            app.getObjectManager().getHelper().getFormListItemDao().insertOrReplace(CollectionUtils.getList(new FormListItem[]{formListItem}));
            app.getOrdinaryJobManager().addJob(new SendFormListItemJob(formListItem));

            return result;
        }

    }

}
