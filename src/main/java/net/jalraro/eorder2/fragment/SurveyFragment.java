/*
 * Shows one survey document for filling in, sending or deleting, with the document ID taken from
 * the fragment arguments. Each resume starts a DataLoader AsyncTask that reads the document. If
 * the document has no answers, the loader may prefill them from the last survey of the same sales
 * point and form, then builds an autofill manager; onDataLoaded uses the result to build a
 * SurveysAdapter. A LocationTracker posts each fix through SmartEventBus to onEventMainThread,
 * which stamps it on the document. Answers are pulled from the adapter into the document and
 * stored on state save, back press and send, but only after loading and only in the NEW or WARNING
 * state.
 */
package net.jalraro.eorder2.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.UpdateEorderDialog;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFillingModel;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.survey.AutoFillValuesManager;
import net.jalraro.eorder2.ui.adapter.SurveysAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldResultUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FormFillingValueUtils;
import net.jalraro.eorder2.util.FormUtils;
import net.jalraro.eorder2.util.ObjectsInstanceRestorer;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.worker.job.SendSurveyDocumentJob;

public class SurveyFragment extends BaseFragment implements DialogInterface.OnClickListener {
    private static final String SAVED_INSTANCE_RESTORER_KEY = "srucey_inst_rest";
    private static final String LOG_TAG = SurveyFragment.class.getSimpleName();
    /**
     * Argument key for the survey document ID; read by DataLoader and by both delete paths.
     */
    public static final String EXTRA_SURVEY_DOCUMENT_ID = "survey_document_id";
    private static final String KEY_LOCATION_TRACKER = "loc_tracker";
    private static final String UPDATE_EORDER_DIALOG_TAG = "update_eorder_dialog_tag";
    /**
     * Request ID given to the location pick instructions; the tracker listener compares
     * instructions.requestId to it before it stops listening.
     */
    private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "loc_for_ff_doc";
    private static final String DIALOG_DELETE_TAG = SurveyFragment.class.getSimpleName() + "DeleteConfirmation";
    private final ViewHolder holder = new ViewHolder();
    private ObjectsInstanceRestorer objectsInstanceRestorer;
    private MenuItem sendMenuBtn;
    private MenuItem removeMenuBtn;
    /**
     * Starts empty so the null checks on document in refreshOptionsMenuButton, isDocumentEditable
     * and onEventMainThread work before the first load; onDataLoaded replaces the whole object.
     */
    private LoadedData loadedData = new LoadedData();
    private SurveysAdapter surveyAdapter;
    private DataLoader dataLoader;
    /**
     * Set by onDataLoaded even when loading failed; together with the editable state it gates
     * every write of field results, so nothing is stored before the first load returns.
     */
    private boolean isDataLoaded;
    private UpdateEorderDialog updateEorderDialog;
    /**
     * Holds activity results delivered to this fragment; it is saved and restored with the
     * instance state, handed to the adapter, and cleared once the adapter is built.
     */
    private final ActivityResultData activityResultData = new ActivityResultData();
    private LocationTracker locationTracker;
    /**
     * Latest known location; onDataLoaded copies it into a document that has no location yet.
     */
    private Location currentLocation;
    private ObjectManager objectManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The restorer is bound to the fragment manager under a fixed key and restored here and
        // again on each resume.
        objectsInstanceRestorer = new ObjectsInstanceRestorer(getFragmentManager(), SAVED_INSTANCE_RESTORER_KEY);
        objectsInstanceRestorer.restore();

        // Restores pending activity results before the adapter that consumes them is created.
        activityResultData.restoreInstanceState(savedInstanceState);

        objectManager = getObjectManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_surveys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        holder.prepare(view);
    }

    /**
     * A fresh loader is needed on each call because an AsyncTask can be executed only once;
     * onPause cancels the latest one.
     */
    private void startDataLoading() {
        dataLoader = new DataLoader();
        dataLoader.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart to onStop, so location events reach onEventMainThread only while
        // the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The document is reloaded and the adapter rebuilt on every resume, not only on the first.
        startDataLoading();

        // Reattaches this fragment as click listener of an update dialog that the fragment manager
        // already holds, for example after recreation.
        restoreDialogListeners();

        objectsInstanceRestorer.restore();
        // The tracker is reused from this fragment or the restorer when present. Only a new tracker
        // registers the listener and seeds currentLocation.
        if (locationTracker == null) {
            locationTracker = (LocationTracker) objectsInstanceRestorer.getObject(KEY_LOCATION_TRACKER);
        }
        if (locationTracker == null) {
            locationTracker = new LocationTracker(getSalesApplication());
            // The wait limit is 2 * 60_000 = 120000. Single location is off, so the listener below
            // can receive several fixes and decides itself when to stop.
            LocationPickInstructions pickInstructions = new LocationPickInstructions(LOCATION_FOR_DOCUMENT_REQUEST_ID);
            pickInstructions
                    .setMaxTimeToWait(2 * 60_000)
                    .setSingleLocation(false);
            locationTracker.listenForLocations(pickInstructions, new LocationTracker.OnLocationStateChangedListener() {
                @Override
                public void onLocationGot(LocationTracker tracker, LocationPickInstructions instructions, Location location) {
                    // Every fix is posted, but tracking for this request stops only once accuracy
                    // (in metres) is below 15. For example, a 40 m fix is posted and listening
                    // continues; a 10 m fix is posted and ends it.
                    SmartEventBus.getDefault().post(new LocationPickedEvent(location));
                    if (location.getAccuracy() < 15 && instructions.requestId.equals(LOCATION_FOR_DOCUMENT_REQUEST_ID)) {
                        tracker.stopListenForLocation(instructions.requestId);
                    }
                }
            });
            // Seeds currentLocation so a document can get a location even before the first fix
            // arrives.
            currentLocation = locationTracker.getLastKnownLocation(20_000);
        }
        objectsInstanceRestorer.onResume();
    }

    @Override
    public void onLeaving() {
        super.onLeaving();

        // Disposes of the tracker and drops it, so the next onResume has to build and register a
        // new one.
        if (locationTracker != null) {
            locationTracker.dispose();
            locationTracker = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled AsyncTask skips onPostExecute, so a load still running when the fragment
        // pauses never reaches onDataLoaded.
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }

        if (surveyAdapter != null) {
            surveyAdapter.dispose();
        }

        // Stores restorer state on every pause; onResume restores it before it looks up the
        // tracker.
        objectsInstanceRestorer.save();
    }

    @Override
    public void onStop() {
        super.onStop();

        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.survey, menu);
        sendMenuBtn = menu.findItem(R.id.menu_item_send);
        removeMenuBtn = menu.findItem(R.id.menu_item_delete);

        // The menu can be created before or after loading finishes. Both this method and
        // onDataLoaded refresh the buttons, and the refresh skips missing items.
        refreshOptionsMenuButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_send: {
                onConfirmButtonClicked();
                return true;
            }
            case R.id.menu_item_delete: {
                onRemoveButtonClicked();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pulls the answers out of the adapter and stores them before the state is saved; this
        // does nothing unless the document is loaded and editable.
        saveFormFieldResultsToDocument();
        activityResultData.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // A document that is loaded, editable and has no answers is deleted. Otherwise saving is
        // tried, which also does nothing when the document can't be modified.
        if (removeDocumentIfEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_survey_removed, Toast.LENGTH_SHORT).show();
        } else {
            saveFormFieldResultsToDocument();
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are recorded first so the adapter can read them from
        // activityResultData.
        activityResultData.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This listener is attached only to the update dialog shown for unsupported field types.
        // Either of its buttons deletes the document and closes the activity.
        if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE) {
            getObjectManager().getHelper().getSurveyDocumentDao().removeDocument(getArguments().getString(EXTRA_SURVEY_DOCUMENT_ID));
            getActivity().finish();
        }
    }

    /**
     * Called by SmartEventBus on the main thread. Each fix overwrites both the cached location and
     * the document's location, so the latest fix wins, not the most accurate.
     */
    public void onEventMainThread(LocationPickedEvent event) {
        currentLocation = event.location;
        if (loadedData.document != null) {
            loadedData.document.setLocation(new SmartLocation(event.location));
        }
    }

    private void restoreDialogListeners() {
        UpdateEorderDialog updateEorderDialog = (UpdateEorderDialog) getActivity().getFragmentManager().findFragmentByTag(UPDATE_EORDER_DIALOG_TAG);
        if (updateEorderDialog != null) {
            updateEorderDialog.setOnClickListener(this);
        }
    }

    /**
     * Returns true only when the document is loaded and editable, and still empty after the
     * adapter's answers are copied into it; the document is then removed from the DAO.
     */
    private boolean removeDocumentIfEmpty() {
        if (!isDocumentCanBeModified()) {
            return false;
        }

        collectFormFieldResultsToDocument();

        if (isDocumentEmpty()) {
            objectManager.getHelper().getSurveyDocumentDao().removeDocument(getArguments().getString(EXTRA_SURVEY_DOCUMENT_ID));
            return true;
        }

        return false;
    }

    /**
     * Only called after isDocumentCanBeModified, which guarantees a loaded document.
     */
    private boolean isDocumentEmpty() {
        return FieldResultUtils.isFieldResultsEmpty(loadedData.document.getFieldResults());
    }

    /**
     * Only the NEW and WARNING states allow edits; no document means not editable.
     */
    private boolean isDocumentEditable() {
        return loadedData.document != null && (loadedData.document.getState().equals(Order.State.NEW) || loadedData.document.getState().equals(Order.State.WARNING));
    }

    private void refreshOptionsMenuButton() {
        if (sendMenuBtn != null) {
            // Send stays visible for SENDING and SENDING_ERROR too, so a document can be sent
            // again, while delete shows only in editable states.
            sendMenuBtn.setVisible(loadedData.document != null && EnumSet.of(Order.State.NEW, Order.State.WARNING, Order.State.SENDING, Order.State.SENDING_ERROR).contains(loadedData.document.getState()));
        }
        if (removeMenuBtn != null) {
            removeMenuBtn.setVisible(isDocumentEditable());
        }
    }

    private void onRemoveButtonClicked() {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.order_delete_title));
        bundle.putString("message", getString(R.string.order_delete_message));
        bundle.putString("btn_negative", getString(R.string.no));
        bundle.putString("btn_positive", getString(R.string.yes));
        dialogFragment.setArguments(bundle);
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog can answer after the activity is gone, and only the positive button
                // deletes.
                if (getActivity() == null) {
                    return;
                }
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                getObjectManager().getHelper().getSurveyDocumentDao().removeDocument(getArguments().getString(EXTRA_SURVEY_DOCUMENT_ID));
                getActivity().finish();
            }
        });
        dialogFragment.show(getActivity().getFragmentManager(), DIALOG_DELETE_TAG);
    }

    private void onConfirmButtonClicked() {
        // Validates the adapter's current answers rather than the stored document. After the job
        // is queued the activity closes.
        if (!isSurveyFilledCorrectly(surveyAdapter.collectResults())) {
            return;
        }
        sendDocument();
        getActivity().finish();
    }

    private boolean isSurveyFilledCorrectly(Map<Integer, FieldResult> fieldResults) {
        // A required field with no entry in the map is checked with a null result.
        for (Form.Field field : loadedData.document.getForm().getFields()) {
            if (field.isRequired() && !FieldResultUtils.isFieldFilledCorrectly(field, fieldResults.get(field.getId()))) {
                Toast.makeText(getActivity(), R.string.not_all_required_fields_are_filled, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The survey is refused even when every required field passes, if no field has a non-null
        // result.
        if (isFieldResultsEmpty(fieldResults)) {
            Toast.makeText(getActivity(), R.string.can_send_empty_survey, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * True for an empty map or when every result is null. For example, {3 -> result null} is
     * empty, while {3 -> null, 5 -> "yes"} is not.
     */
    private boolean isFieldResultsEmpty(Map<Integer, FieldResult> fieldResults) {
        if (fieldResults.isEmpty()) {
            return true;
        }
        for (FieldResult fieldResult : fieldResults.values()) {
            if (fieldResult.getResult() != null) {
                return false;
            }
        }
        return true;
    }

    private void sendDocument() {
        collectFormFieldResultsToDocument();
        // The SENDING state is stored together with the collected answers before the job is queued
        // with only the document ID.
        loadedData.document.setState(Order.State.SENDING);
        getObjectManager().getHelper().getSurveyDocumentDao().replaceDocument(loadedData.document);
        getSuspendableJobManager().addJob(new SendSurveyDocumentJob(loadedData.document.getDocumentId()));
    }

    private void onDataLoaded(LoadedData loadedData) {
        // The data and the loaded flag are kept even if the activity is gone, so later save calls
        // see the final state.
        this.loadedData = loadedData;
        isDataLoaded = true;

        if (getActivity() == null) {
            return; //fragment was detached before loading completed
        }

        // Only the missing sales point case sets a throwable; its message is shown, then the
        // screen closes.
        if (loadedData.throwable != null) {
            Toast.makeText(getActivity(), loadedData.throwable.getMessage(), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // The document ID was not found in the local DAO.
        if (loadedData.document == null) {
            Toast.makeText(getActivity(), R.string.item_no_longer_exists, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // The recipient line appears only when the form lists emails, joined as "label: a, b".
        ViewUtils.setVisibility(holder.emailsContainer, !CollectionUtils.isEmpty(loadedData.document.getForm().emails));
        if (!CollectionUtils.isEmpty(loadedData.document.getForm().emails)) {
            String emails = getString(R.string.recipients_of_survey) + ": " + TextUtils.join(", ", loadedData.document.getForm().emails);
            holder.emails.setText(emails);
        }

        getActivity().setTitle(loadedData.document.getForm().getName());
        refreshOptionsMenuButton();

        // A form with unsupported field types never gets an adapter. The tag check stops repeated
        // resume loads from stacking a second update dialog.
        if (!isAllFormItemTypesSupported()) {
            if (((UpdateEorderDialog) getActivity().getFragmentManager().findFragmentByTag(UPDATE_EORDER_DIALOG_TAG)) != null) {
                return; //dialog is already shown
            }

            updateEorderDialog = new UpdateEorderDialog();
            updateEorderDialog.setOnClickListener(this);
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.survey_not_supported));
            updateEorderDialog.setArguments(bundle, getActivity());
            updateEorderDialog.show(getActivity().getFragmentManager(), UPDATE_EORDER_DIALOG_TAG);
            return;
        }

        // An existing document location is kept; the cached one fills only a missing location.
        if (loadedData.document.getLocation() == null && currentLocation != null) {
            loadedData.document.setLocation(new SmartLocation(currentLocation));
        }
        // An empty or missing error message hides the error banner.
        if (!StringUtils.isEmpty(loadedData.document.getErrorMessage())) {
            holder.errorMessageContainer.setVisibility(View.VISIBLE);
            holder.errorMessage.setText(loadedData.document.getErrorMessage());
        } else {
            holder.errorMessageContainer.setVisibility(View.GONE);
        }

        setUpSurveysAdapter();
    }

    private boolean isAllFormItemTypesSupported() {
        return FieldUtils.isAllFieldsSupported(loadedData.document.getForm().getFields());
    }

    private void setUpSurveysAdapter() {
        // The adapter gets the container, this fragment and the activity results; these are
        // cleared after setup so each result is used for one adapter build.
        surveyAdapter = new SurveysAdapter(holder.gridView, this, activityResultData);
        surveyAdapter.setAutoFillValuesManager(loadedData.autoFillValuesManager);
        surveyAdapter.setFields(loadedData.document.getForm().getFields());
        surveyAdapter.setFieldResults(loadedData.document.getFieldResults());
        surveyAdapter.setSurveyEditable(isDocumentEditable());
        surveyAdapter.notifyDataSetChanged();
        activityResultData.clear();
    }

    private void saveFormFieldResultsToDocument() {
        if (!isDocumentCanBeModified()) {
            return;
        }

        collectFormFieldResultsToDocument();
        // The whole document is written back with replaceDocument, not just its answers.
        getObjectManager().getHelper().getSurveyDocumentDao().replaceDocument(loadedData.document);
    }

    private boolean isDocumentCanBeModified() {
        return isDataLoaded && isDocumentEditable();
    }

    private void collectFormFieldResultsToDocument() {
        if (!isDocumentCanBeModified()) {
            return;
        }

        // Without an adapter, for example when the form is unsupported, the document keeps the
        // answers it was loaded with.
        if (surveyAdapter != null) {
            Map<Integer, FieldResult> fieldResults = surveyAdapter.collectResults();
            loadedData.document.setFieldResults(fieldResults);
        }
    }

    /**
     * Carries a location fix from the tracker callback to the main thread handler through the
     * event bus.
     */
    private static class LocationPickedEvent {
        Location location;

        public LocationPickedEvent(Location location) {
            this.location = location;
        }
    }

    /**
     * Result of one background load: the document, an autofill manager, or the failure to report.
     */
    private class LoadedData {
        public SurveyDocument document;
        public AutoFillValuesManager autoFillValuesManager;
        public Throwable throwable;

        public LoadedData setThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }
    }

    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
        private final String documentId;
        private final SalesApplication app;

        /**
         * Runs on the main thread when the loader is created, so doInBackground reads the ID and
         * application object without touching the fragment.
         */
        public DataLoader() {
            documentId = getArguments().getString(EXTRA_SURVEY_DOCUMENT_ID);
            app = getSalesApplication();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();

            // A missing document returns with no throwable; onDataLoaded then reports that the
            // item no longer exists.
            loadedData.document = app.getObjectManager().getHelper().getSurveyDocumentDao().readSurveyDocument(documentId);
            if (loadedData.document == null) {
                return loadedData;
            }

            // Prefill happens only for a document without answers, and when the autoFillSurvey
            // setting is null or true, so an unset value counts as enabled.
            if (Utils.isMapEmpty(loadedData.document.getFieldResults())) {
                Boolean autoFillSurvey = app.getSettingsPreferences().getSettings().autoFillSurvey;
                if (autoFillSurvey == null || autoFillSurvey) {
                    SurveyDocument lastSurveyDocument = downloadLastSurveyDocument(loadedData.document.getSalesPointId(), loadedData.document.getForm().id);
                    if (lastSurveyDocument != null && !Utils.isMapEmpty(lastSurveyDocument.getFieldResults())) {
                        loadedData.document.setFieldResults(lastSurveyDocument.getFieldResults());
                        //photo and signature results are not taken over from the previous survey
                        List<Integer> autoFillImageValuesIds = FormUtils.getFieldIdsByType(loadedData.document.getForm().getFields(), "photo");
                        // The list returned for photo fields is extended with the signature field
                        // IDs, and every listed ID is then removed from the copied answers.
                        autoFillImageValuesIds.addAll(FormUtils.getFieldIdsByType(loadedData.document.getForm().getFields(), "signature"));
                        for (Integer id : autoFillImageValuesIds) {
                            loadedData.document.getFieldResults().remove(id);
                        }
                    }
                }
            }

            // The sales point is read even when no prefill happened; without it, the load fails
            // and no autofill manager is built.
            SalesPoint salesPoint = app.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(loadedData.document.getSalesPointId());
            if (salesPoint == null) {
                return loadedData.setThrowable(new IllegalStateException("SalesPoint " + loadedData.document.getSalesPointId() + " not found"));
            }
            // The manager is keyed by sales point, the sales point's client and the document's
            // division. Its values are loaded here, off the main thread.
            loadedData.autoFillValuesManager = new AutoFillValuesManager(app, loadedData.document.getSalesPointId(), salesPoint.getClientId(), loadedData.document.getDivisionId());
            loadedData.autoFillValuesManager.loadValues();

            return loadedData;
        }

        /**
         * Tries the local DAO first. If that finds nothing, it asks the REST service for the last
         * filling and its form, and returns null on RequestException, a null form or unsupported
         * fields.
         */
        private SurveyDocument downloadLastSurveyDocument(String salesPointId, String formId) {
            SurveyDocument lastSurveyDocument = app.getObjectManager().getHelper().getSurveyDocumentDao().readLastSurveyDocument(documentId, salesPointId, formId);
            if (lastSurveyDocument != null) {
                return lastSurveyDocument;
            }

            FormFillingModel lastFormFillingModel;
            Form form;
            try {
                lastFormFillingModel = app.getObjectManager().getEorderREST().getLastFormFilling(salesPointId, formId);
                // The form is fetched by the filling's own form ID rather than the requested one.
                form = app.getObjectManager().getEorderREST().getForm(lastFormFillingModel.formId);
            } catch (RequestException e) {
                return null;
            }
            if (form == null) {
                return null;
            }

            SurveyDocument document = new SurveyDocument();
            document.setSalesPointId(lastFormFillingModel.salesPointId);
            document.setDocumentId(lastFormFillingModel.formFillingId);
            document.setState(Order.State.SENT);
            document.setForm(form);
            // The filling's values are made into a map and then matched against the fetched form's
            // fields to build the answers.
            document.setFieldResults(FieldResultUtils.makeFieldResult(form.getFields(), FormFillingValueUtils.makeMapFromFormFillingValues(lastFormFillingModel.values)));

            if (!FieldUtils.isAllFieldsSupported(form.getFields())) {
                return null;
            }
            // Only a supported remote document is stored locally, as a SENT record under the
            // filling's ID.
            app.getObjectManager().getHelper().getSurveyDocumentDao().insertOrReplaceDocumentRecord(document);

            return document;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            // Skips the result if the fragment was detached while loading.
            if (getActivity() == null) {
                return;
            }

            onDataLoaded(loadedData);
        }
    }

    private class ViewHolder {
        public LinearLayout gridView;
        public View errorMessageContainer;
        public TextView errorMessage;
        public View emailsContainer;
        public TextView emails;

        /**
         * Looks up the answer container, error banner and recipient views once per view creation.
         */
        public void prepare(View view) {
            this.gridView = (LinearLayout) view.findViewById(R.id.ll_survey_items_container);
            this.errorMessageContainer = view.findViewById(R.id.error_message_container);
            this.errorMessage = (TextView) view.findViewById(R.id.tv_error_message);
            this.emailsContainer = view.findViewById(R.id.emails_container);
            this.emails = (TextView) view.findViewById(R.id.emails);
        }
    }
}
