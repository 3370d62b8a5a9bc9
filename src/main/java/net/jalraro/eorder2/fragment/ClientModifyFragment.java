/*
 * Drives one screen that either creates a new client with its sales point or edits an existing
 * pair, chosen by whether the arguments carry a sales point id. A background loader reads or
 * builds the records, then the form is filled and its values are captured as a baseline map. On
 * confirm the form is validated and gathered into a key-to-value map. Creation runs
 * ClientCreateTask, which checks price lists and duplicates, inserts the rows in one transaction
 * and queues an API job. Editing runs ClientUpdateTask, which diffs that map against the baseline,
 * writes only changed columns and queues its own job. Both report to onClientCreated or
 * onClientUpdated on the main thread, and location picking, the chosen suggestion and block
 * expansion survive recreation through instance state.
 */
package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.data.dao.ClientDao;
import net.jalraro.eorder2.data.dao.PriceListDao;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.dialog.GpsTurnOnDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.ui.adapter.ClientNamesAdapter;
import net.jalraro.eorder2.util.ClientUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.SalesPointUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.CreateCustomerInApiJob;
import net.jalraro.eorder2.worker.job.UpdateCustomerInApiJob;

/**
 * The fragment is retained across configuration changes, so its fields, including running tasks
 * and the loader, outlive the view, while the ViewHolder is rebound to each new view in
 * onViewCreated.
 */
public class ClientModifyFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = ClientModifyFragment.class.getSimpleName();

    /**
     * Argument key whose presence switches the screen into edit mode and names the sales point to
     * load.
     */
    public static final String ARG_SALES_POINT_ID = "salespointid";

    private static final String DIALOG_TAG_GPS = "dialog_tag_gps";
    private static final String DIALOG_TAG_PROGRESS = "progress_dialog_tag";
    /**
     * Bundle keys for instance state; the selected client is stored as a JSON string and the two
     * expanded flags are taken from container visibility when saving.
     */
    private static final String SAVED_ARG_SELECTED_CLIENT = "selected_client";
    private static final String SAVED_ARG_PICKING_LOCATION = "picking_location";
    private static final String SAVED_ARG_IS_NAME_BLOCK_EXPANDED = "is_name_block_expanded";
    private static final String SAVED_ARG_IS_ADDRESS_BLOCK_EXPANDED = "is_address_block_expanded";

    private final ViewHolder holder = new ViewHolder();
    /**
     * Starts empty so setUpFields can run before loading finishes; replaced by the loader's result
     * in onDataLoaded.
     */
    private LoadedData loadedData = new LoadedData();

    /**
     * True while code writes the name field, so nameTextWatcher ignores those changes and does not
     * reset the chosen client.
     */
    private boolean settingNameFieldValue;

    /**
     * Set once in onCreate from the arguments; decides which setup, listeners and confirm path are
     * used.
     */
    private boolean inEditMode;
    /**
     * A location received but not yet written to the coordinates field; setPickedLocation consumes
     * it and sets it back to null.
     */
    private Location pickedLocation;
    /**
     * True from the GPS button press until a location arrives; saved in instance state so a
     * rebuilt view shows the progress wheel again.
     */
    private boolean pickingLocation;
    /**
     * Null when no load has been started or after an unfinished load was cancelled in onPause,
     * which lets onViewCreated and onResume start a new one.
     */
    private DataLoader dataLoader;
    private LocationTracker locationTracker;
    private ClientCreateTask clientCreateTask;
    private ClientUpdateTask clientUpdateTask;
    /**
     * Existing client chosen from the name suggestions; when non-null a new sales point is
     * attached to it and no client row is created.
     */
    private Client selectedClient;
    private Map<String, Object> startUpFormData; // start up state of form data, used in editing only
    /**
     * Latest bundle passed to onCreate or onViewCreated; null on a first start.
     */
    private Bundle savedInstanceState;


    // ***********************************************************************************************
    //                                  > START OF CLASSES SECTION
    // ***********************************************************************************************


    private class ViewHolder {

        EditText clientId;
        AutoCompleteTextView name;

        EditText salesPointId;
        EditText address;

        EditText coordinates;
        EditText email;
        EditText phone;
        EditText contactPerson;
        EditText region;
        EditText shopChain;

        ImageView nameExpand;
        ImageView addressExpand;

        View pinGps;
        View clientIdContainer;
        View salesPointIdContainer;
        View gpsProgress;

        /**
         * Looks up every view once per inflated layout; must run before any method that touches
         * holder fields, which is why onViewCreated calls it first.
         */
        public void prepare(View root) {
            clientId = (EditText) root.findViewById(R.id.client_id);
            name = (AutoCompleteTextView) root.findViewById(R.id.client_name);

            salesPointId = (EditText) root.findViewById(R.id.salespoint_id);
            address = (EditText) root.findViewById(R.id.address);

            coordinates = (EditText) root.findViewById(R.id.gps_coordinates);
            email = (EditText) root.findViewById(R.id.email);
            phone = (EditText) root.findViewById(R.id.phone);
            contactPerson = (EditText) root.findViewById(R.id.contact_person);
            region = (EditText) root.findViewById(R.id.region);
            shopChain = (EditText) root.findViewById(R.id.shop_chain);

            nameExpand = (ImageView) root.findViewById(R.id.name_expand);
            addressExpand = (ImageView) root.findViewById(R.id.address_expand);

            pinGps = root.findViewById(R.id.pick_location);
            clientIdContainer = root.findViewById(R.id.client_id_container);
            salesPointIdContainer = root.findViewById(R.id.salespoint_id_container);
            gpsProgress = root.findViewById(R.id.progress_wheel);
        }
    }


    /**
     * Loads or builds the records for the form off the main thread and hands them to onDataLoaded;
     * a missing record ends the screen with a toast.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        private final ObjectManager objectManager;
        private final Context context;

        private final boolean editingSalesPoint;
        private final String salesPointId;

        private final Bundle savedInstanceState;

        /**
         * Runs on the main thread where it is created, capturing the object manager, context and
         * arguments so doInBackground reads only these fields.
         */
        public DataLoader() {
            objectManager = getObjectManager();
            context = getActivity();

            editingSalesPoint = getArguments() != null && getArguments().containsKey(ARG_SALES_POINT_ID);
            this.salesPointId = editingSalesPoint ? getArguments().getString(ARG_SALES_POINT_ID) : null;
            this.savedInstanceState = ClientModifyFragment.this.savedInstanceState;
        }

        @Override
        protected void onPreExecute() {
            MLog.d(LOG_TAG, "startedloading on preEx");
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            MLog.d(LOG_TAG, "startedloading on doIn");
            LoadedData result = new LoadedData();

            // Edit mode reads the sales point first and then finds the client through its id; if
            // either is gone the result carries an exception and the remaining lookup is skipped.
            if (editingSalesPoint) {
                result.salesPoint = objectManager.getHelper().getSalesPointDao()
                        .readSalesPoint(salesPointId);
                if (result.salesPoint == null) {
                    result.exception = new DataBaseDataLoadingException(DataBaseDataLoadingException
                            .DataLoadingType.SALES_POINT);
                    return result;
                }

                result.client = objectManager.getHelper().getClientDao()
                        .readClientBySalesPointId(salesPointId);
                if (result.client == null) {
                    result.exception = new DataBaseDataLoadingException(DataBaseDataLoadingException.DataLoadingType.CLIENT);
                    return result;
                }

            } else {
                // Create mode builds empty records with fresh ids; the form's own id fields are
                // filled from UUIDGenerator in setUpFields.
                result.client = new Client();
                result.client.setClientId(ClientUtils.generateId());

                result.salesPoint = new SalesPoint();
                result.salesPoint.setSalesPointId(SalesPointUtils.generateId());
            }

            return result;
        }


        @Override
        protected void onPostExecute(LoadedData result) {
            MLog.d(LOG_TAG, "startedloading on post");

            // The activity may have been destroyed while loading; the result is dropped then.
            if (getActivity() == null) {
                return;
            }

            // The cast holds because doInBackground only stores DataBaseDataLoadingException here.
            // The activity is finished since there is nothing to edit.
            if (result.exception != null) {
                displayDataLoadingErrorMessage((DataBaseDataLoadingException) result.exception);
                getActivity().finish();
                return;
            }

            onDataLoaded(result);
        }

        private void displayDataLoadingErrorMessage(DataBaseDataLoadingException e) {
            // Maps the failed lookup to its toast; any other loading type throws
            // IllegalArgumentException.
            switch (e.getDataLoadingType()) {
                case CLIENT:
                    Toast.makeText(context, R.string.client_no_longer_exists, Toast.LENGTH_LONG).show();
                    break;
                case SALES_POINT:
                    Toast.makeText(context, R.string.salespoint_no_longer_exists, Toast.LENGTH_LONG).show();
                    break;
                default:
                    throw new IllegalArgumentException("exception type: " + e.getDataLoadingType() + " not supported");
            }
        }
    }


    /**
     * Result of DataLoader: either both records, or an exception naming which lookup failed.
     */
    private static class LoadedData {

        Client client;
        SalesPoint salesPoint;

        Exception exception;
    }


    /**
     * Creates the sales point, and the client unless an existing one was picked, in the local
     * database and queues CreateCustomerInApiJob to send them on. Holds the fragment strongly and
     * delivers the result to it on the main thread.
     */
    private static class ClientCreateTask extends AsyncTask<Void, Void, ClientCreateResult> {

        private final ClientModifyFragment fragment;
        private final SalesApplication application;
        private final Map<String, Object> formData;
        /**
         * False when an existing client was picked; then only the sales point row is written.
         */
        private final boolean createClient;

        public ClientCreateTask(ClientModifyFragment fragment,
                Map<String, Object> formData, boolean createClient) {

            this.fragment = fragment;
            this.application = fragment.getSalesApplication();
            this.formData = formData;
            this.createClient = createClient;
        }

        @Override
        protected ClientCreateResult doInBackground(Void... params) {
            ClientCreateResult result = new ClientCreateResult();
            result.formData = formData;

            final PriceListDao priceListDao = application.getObjectManager().getHelper().getPriceListDao();
            final ClientDao clientDao = application.getObjectManager().getHelper().getClientDao();
            final SalesPointDao salesPointDao = application.getObjectManager().getHelper().getSalesPointDao();
            final UpdateDao updateDao = application.getObjectManager().getHelper().getUpdateDao();
            final SQLiteDatabase writableDatabase = application.getObjectManager().getHelper().getWritableDatabase();

            // Ids are read with the same keys collectFormData writes.
            final String salesPointId = (String) formData.get("salespointid");
            final String clientId = (String) formData.get("clientid");
            final List<String> priceListIds = priceListDao.readPriceListIds();

            // A sales point gets every stored price list attached, so with none stored the create
            // stops before any other check or write.
            if (Utils.isCollectionEmpty(priceListIds)) {
                result.noPriceLists = true;
                return result;
            }


            // Checks run in a fixed order and return at the first hit, so at most one failure flag
            // is set; onClientCreated tests them in a matching chain.
            result.salesPointAlreadyExists = salesPointDao.isSalesPointExists(salesPointId);
            if (result.salesPointAlreadyExists) {
                return result;
            }

            // The client check is only made when a new client row will be written; a picked client
            // is expected to exist already.
            if (createClient) {
                result.clientAlreadyExists = clientDao.isClientExists(clientId);
                if (result.clientAlreadyExists) {
                    return result;
                }
            }

            SalesPoint salesPoint = CustomSendingHelper.makeSalesPointFromFormData(formData, priceListIds);
            Client client = CustomSendingHelper.makeClientFromFormData(formData);


            // Both inserts and the counter seeding commit together or not at all; endTransaction
            // in finally rolls back if anything throws before setTransactionSuccessful.
            writableDatabase.beginTransactionNonExclusive();
            try {

                salesPointDao.insertOrReplace(CollectionUtils.getList(salesPoint));

                if (createClient) {
                    clientDao.insertOrReplace(CollectionUtils.getList(client));
                }

                // Seeds the update counter with 1 when it reads 0, for sales points on every
                // create and for clients only when one was created.
                if (updateDao.readUpdatedIncForEntityType(SalesPoint.class) == 0) {
                    updateDao.insertUpdatedInc(SalesPoint.class.getSimpleName(), 1);
                }

                if (createClient && updateDao.readUpdatedIncForEntityType(Client.class) == 0) {
                    updateDao.insertUpdatedInc(Client.class.getSimpleName(), 1);
                }

                writableDatabase.setTransactionSuccessful();

            } finally {
                writableDatabase.endTransaction();
            }

            // The API job and the event are only reached after the local commit succeeded.
            application.getOrdinaryJobManager().addJob(
                    new CreateCustomerInApiJob(formData, priceListIds, createClient));

            IntercomUtils.Event.createdClient();

            // Counted after the insert: a count of 1 means this sales point is the only one,
            // giving true; 2 or more gives false.
            result.isFirstClient = salesPointDao.getCount() > 1 ? false : true;
            return result;
        }

        @Override
        protected void onPostExecute(ClientCreateResult result) {
            fragment.onClientCreated(result);
        }
    }


    /**
     * All flags false means success; formData is carried back so the new sales point id can be
     * passed to the details screen.
     */
    private static class ClientCreateResult {
        boolean clientAlreadyExists;
        boolean salesPointAlreadyExists;
        boolean noPriceLists;
        Map<String, Object> formData;
        boolean isFirstClient;
    }


    /**
     * Applies an edit: diffs the baseline form map against the new one, writes changed client and
     * sales point columns in one transaction, then queues UpdateCustomerInApiJob with both maps.
     */
    private static class ClientUpdateTask extends AsyncTask<Void, Void, ClientUpdateResult> {

        private ClientModifyFragment fragment;
        private final SalesApplication application;
        /**
         * Baseline captured in onDataLoaded; the new map is the full collectFormData result at
         * confirm time.
         */
        private final Map<String, Object> oldFormData;
        private final Map<String, Object> newFormData;

        public ClientUpdateTask(ClientModifyFragment fragment,
                Map<String, Object> oldFormData, Map<String, Object> minimizedNewFormData) {

            this.application = fragment.getSalesApplication();
            this.oldFormData = oldFormData;
            this.newFormData = minimizedNewFormData;
            this.fragment = fragment;
        }

        @Override
        protected ClientUpdateResult doInBackground(Void... params) {
            ClientUpdateResult result = new ClientUpdateResult();

            final ClientDao clientDao = application.getObjectManager().getHelper().getClientDao();
            final SalesPointDao salesPointDao = application.getObjectManager().getHelper().getSalesPointDao();
            final SQLiteDatabase writableDb = application.getObjectManager().getHelper().getWritableDatabase();

            final String salesPointId = (String) newFormData.get("salespointid");
            final String clientId = (String) newFormData.get("clientid");
            // Only keys present in this difference map become column updates below.
            final Map<String, Object> mapDifferences = Utils.getMapDifferences(oldFormData, newFormData);

            // Example: a difference of name and phone gives clientMap with name and salesPointMap
            // with phone; ids and location go into neither map.
            Map<String, String> clientMap = generateMapForClientDbUpdate(mapDifferences);
            Map<String, String> salesPointMap = generateMapForSalesPointDbUpdate(mapDifferences);

            // client or sales point may have been deleted in the meantime
            if (!Utils.isMapEmpty(clientMap)) {
                // Existence is only checked for a record that has columns to update; a missing one
                // stops the task before any write.
                result.clientNoLongerExists = !clientDao.isClientExists(clientId);

                if (result.clientNoLongerExists) {
                    return result;
                }
            }

            if (!Utils.isMapEmpty(salesPointMap)) {
                result.salesPointNoLongerExists = !salesPointDao.isSalesPointExists(salesPointId);

                if (result.salesPointNoLongerExists) {
                    return result;
                }
            }

            // transaction keeps the data consistent in case of a crash
            writableDb.beginTransactionNonExclusive();
            try {

                if (!Utils.isMapEmpty(clientMap)) {
                    clientDao.updateClientColumns(clientId, clientMap);
                }

                if (!Utils.isMapEmpty(salesPointMap)) {
                    salesPointDao.updateSalesPointColumns(salesPointId, salesPointMap);
                }

                // Location goes through its own DAO call because it is a SmartLocation split into
                // latitude and longitude, not a string column; only a non-null new location is
                // written.
                if (mapDifferences.containsKey("location")) {
                    SmartLocation newLocation = (SmartLocation) mapDifferences.get("location");

                    if (newLocation != null) {
                        salesPointDao.updateSalesPointLocation(salesPointId,
                                newLocation.getLatitude(), newLocation.getLongitude());
                    }
                }

                writableDb.setTransactionSuccessful();

            } finally {
                writableDb.endTransaction();
            }

            // Reached only when no checked record was missing and the commit finished.
            application.getOrdinaryJobManager().addJob(new UpdateCustomerInApiJob(oldFormData, newFormData));
            return result;
        }

        @Override
        protected void onPostExecute(ClientUpdateResult result) {
            fragment.onClientUpdated(result);
        }
    }


    /**
     * Both false means the update was applied.
     */
    private static class ClientUpdateResult {
        boolean clientNoLongerExists;
        boolean salesPointNoLongerExists;
    }


    /**
     * Tracks user edits to the name: once a picked suggestion's name is changed the form no longer
     * refers to that client, so a fresh client id is shown, the id field unlocked and
     * selectedClient cleared, making the next create insert a new client.
     */
    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (settingNameFieldValue) { // field changed from code, not by user input
                return;
            }

            if (selectedClient != null) { // name of a client picked from suggestions was edited
                holder.clientId.setText(UUIDGenerator.generateClientId());
            }

            // Cleared on every user edit, even with no prior selection, so the id field stays
            // editable.
            selectedClient = null;
            holder.clientId.setEnabled(true);
        }
    };


    // ***********************************************************************************************
    //                                  > END OF CLASSES SECTION
    // ***********************************************************************************************



    // ***********************************************************************************************
    //                                  > START OF ACTIVITY LIFECYCLE SECTION
    // ***********************************************************************************************


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for restoreSelectedClientInstance and the setup code that runs later.
        this.savedInstanceState = savedInstanceState;

        // Only the presence of the key matters here; its value is read by DataLoader.
        inEditMode = getArguments() != null && getArguments().containsKey(ARG_SALES_POINT_ID);

        setTitle();

        setHasOptionsMenu(true);

        // Retaining keeps tasks, the loader and picked state across rotation; views are still
        // recreated and rebound.
        setRetainInstance(true);

        // Must follow the assignment above, since it reads the stored bundle field.
        restoreSelectedClientInstance();

        if (savedInstanceState != null) {
            pickingLocation = savedInstanceState.getBoolean(SAVED_ARG_PICKING_LOCATION);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Block expansion is saved from the containers' current visibility rather than from
        // separate flags.
        outState.putBoolean(SAVED_ARG_PICKING_LOCATION, pickingLocation);
        outState.putBoolean(SAVED_ARG_IS_NAME_BLOCK_EXPANDED,
                holder.clientIdContainer.getVisibility() == View.VISIBLE);
        outState.putBoolean(SAVED_ARG_IS_ADDRESS_BLOCK_EXPANDED,
                holder.salesPointIdContainer.getVisibility() == View.VISIBLE);

        saveSelectedClientInstance(outState);

        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_modify, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound first because setUpFields and restoreExpandedBlocksState both use
        // holder.
        holder.prepare(view);
        // Stored again here because a retained fragment gets new views without a new onCreate
        // call.
        this.savedInstanceState = savedInstanceState;

        setUpFields(); // fields are already displayed, loading data in background task
        restoreExpandedBlocksState();

        // A retained fragment keeps its loader, so rotation does not reload; setUpFields refills
        // the new view from the kept loadedData.
        if (dataLoader == null) {
            startDataLoading();
        }
    }


    /**
     * Uses the thread pool so the load does not wait behind other AsyncTasks on the default serial
     * executor.
     */
    private void startDataLoading() {
        dataLoader = new DataLoader();
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are only received while started.
        SmartEventBus.getDefault().registerSticky(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while resumed and removed in onPause, so clicks and text
        // changes are not handled outside that window.
        registerListeners();

        // Restarts a load that onPause cancelled.
        if (dataLoader == null) {
            startDataLoading();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();

        // An unfinished load is cancelled and nulled so onResume starts a fresh one; a finished
        // loader is kept, which prevents reloading.
        if (dataLoader != null && dataLoader.getStatus() != AsyncTask.Status.FINISHED) {
            dataLoader.cancel(true);
            dataLoader = null;
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        SmartEventBus.getDefault().unregister(this);
    }


    @Override
    public void onLeaving() {
        super.onLeaving();

        // Stops any pending location request when the screen is left.
        if (locationTracker != null) {
            locationTracker.dispose();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.modify_client, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_accept:
                onConfirmButtonClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ***********************************************************************************************
    //                                  > END OF ACTIVITY LIFECYCLE SECTION
    // ***********************************************************************************************



    // ***********************************************************************************************
    //                                  > START OF CLICK LISTENERS SECTION
    // ***********************************************************************************************


    @Override
    public void onClick(View v) {
        if (v.equals(holder.nameExpand)) {
            onNameExpandButtonClicked();
        } else if (v.equals(holder.addressExpand)) {
            onAddressExpandButtonClicked();
        } else if (v.equals(holder.pinGps)) {
            onPinGpsButtonClicked();
        }
    }


    /**
     * Called from the location tracker callback; the UI update is posted to the main thread and
     * dropped if the fragment is detached.
     */
    public void onLocationReceived(final Location location) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pickingLocation is cleared first so a state save after this point no longer
                // restores the waiting UI.
                pickedLocation = location;
                pickingLocation = false;
                setPickedLocation();
            }
        });

    }


    /**
     * Non-cancelable, so the user cannot dismiss it while a create or update task runs; closed by
     * dismissProgressDialog, which finds it by tag.
     */
    private void showProgressDialog(String text) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        Bundle progressDialogArgs = new Bundle();
        progressDialogArgs.putString("message", text);
        progressDialog.setArguments(progressDialogArgs);
        progressDialog.setCancelable(false);
        progressDialog.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
    }


    private void dismissProgressDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_PROGRESS);

        if (dialog == null) {
            return;
        }

        // Allows dismissal after onSaveInstanceState, since task results may arrive then.
        dialog.dismissAllowingStateLoss();
    }


    /**
     * Handles the create result on the main thread. Failure cases show a toast and keep the form
     * open for another try; success opens the customer details screen and closes this one.
     */
    public void onClientCreated(ClientCreateResult res) {
        dismissProgressDialog();
        clientCreateTask = null;

        if (res.noPriceLists) {
            // Joins two strings with a period and space into one long toast.
            String message = getString(R.string.no_pricelists_to_add_to_sales_point) + ". " +
                    getString(R.string.try_to_sync_data);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return;

        } else if (res.clientAlreadyExists) {
            Toast.makeText(getActivity(), R.string.client_already_exists, Toast.LENGTH_LONG).show();
            return;

        } else if (res.salesPointAlreadyExists) {
            Toast.makeText(getActivity(), R.string.sales_point_already_exists, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getActivity(), getString(R.string.client_created), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(getActivity(), CustomerDetailsActivity.class);
        // The sales point id comes from the form map under the key collectFormData uses.
        intent.putExtra("salesPointId",
                (String) res.formData.get("salespointid"));

        // Tells the details screen whether this is the only sales point in the database.
        intent.putExtra("first_client_dialog", res.isFirstClient);
        startActivity(intent);

        getActivity().finish();
    }


    /**
     * Like onClientCreated: a missing record leaves the form open with a toast, success finishes
     * the activity.
     */
    public void onClientUpdated(ClientUpdateResult res) {
        dismissProgressDialog();

        if (res.clientNoLongerExists) {
            Toast.makeText(getActivity(), getString(R.string.client_no_longer_exists), Toast.LENGTH_LONG).show();
            return;
        } else if (res.salesPointNoLongerExists) {
            Toast.makeText(getActivity(), getString(R.string.salespoint_no_longer_exists), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getActivity(), getString(R.string.client_updated), Toast.LENGTH_LONG).show();
        getActivity().finish();
    }



    // ***********************************************************************************************
    //                                  > END OF CLICK LISTENERS SECTION
    // ***********************************************************************************************



    // ***********************************************************************************************
    //                                  > START OF MEMBER METHODS SECTION
    // ***********************************************************************************************


    private void restoreExpandedBlocksState() {
        // Nothing to restore on a first start; otherwise each block expands only when its flag was
        // saved true, and the rest keep the layout's default.
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.getBoolean(SAVED_ARG_IS_NAME_BLOCK_EXPANDED)) {
            expandNameBlock();
        }

        if (savedInstanceState.getBoolean(SAVED_ARG_IS_ADDRESS_BLOCK_EXPANDED)) {
            expandAddressBlock();
        }
    }


    /**
     * Serialises the picked client to JSON with the shared ObjectMapper; a serialisation error is
     * reported and the selection is then not saved.
     */
    private void saveSelectedClientInstance(Bundle bundle) {
        if (selectedClient == null) {
            return;
        }

        try {
            bundle.putString(SAVED_ARG_SELECTED_CLIENT, Utils.getObjectMapper().
                    writeValueAsString(selectedClient));
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }


    /**
     * Fills the form for the current mode. In edit mode it runs twice: from onViewCreated before
     * loading ends, where the id fields are locked and the empty loadedData ends it early, and
     * from onDataLoaded with the records.
     */
    private void setUpFields() {
        if (inEditMode) {
            holder.clientId.setEnabled(false);
            holder.salesPointId.setEnabled(false);

            if (loadedData.salesPoint == null) {
                return; // check to eliminate rare cases of NPE
            }

            // Ids come from the stored records and stay read-only, since they identify the rows
            // the update targets.
            holder.clientId.setText(loadedData.client.getClientId());

            // Guarded so the watcher does not treat the loaded name as a user edit.
            settingNameFieldValue = true;
            holder.name.setText(loadedData.client.getName());
            settingNameFieldValue = false;

            holder.salesPointId.setText(loadedData.salesPoint.getSalesPointId());
            holder.address.setText(loadedData.salesPoint.getAddress());

            if (loadedData.salesPoint.getLocation() != null) {
                // Written as latitude, comma, space, longitude, e.g. "1.5, 2.25", the form
                // parseLocation and isCoordinatesValid accept.
                String locationString = loadedData.salesPoint.getLocation().getLatitude() +
                        ", " + loadedData.salesPoint.getLocation().getLongitude();
                holder.coordinates.setText(locationString);
            }

            holder.email.setText(loadedData.salesPoint.getEmail());
            holder.phone.setText(loadedData.salesPoint.getPhone());
            holder.contactPerson.setText(loadedData.salesPoint.getContactPerson());
            holder.region.setText(loadedData.salesPoint.getRegion());
            holder.shopChain.setText(loadedData.salesPoint.getShopChain());

        } else {
            // Create mode only fills an id when the field is empty, so an id already present is
            // kept.
            if (holder.clientId.getText().toString().isEmpty()) {
                holder.clientId.setText(UUIDGenerator.generateClientId());
            }
            if (holder.salesPointId.getText().toString().isEmpty()) {
                holder.salesPointId.setText(UUIDGenerator.generateSalesPointId());
            }
        }

        // Restores the waiting state of a location request that was still running when the view
        // was rebuilt.
        if (pickingLocation) {
            holder.coordinates.setEnabled(false);
            holder.pinGps.setVisibility(View.GONE);
            holder.gpsProgress.setVisibility(View.VISIBLE);
        }

        setUpClientNameField();
        // Runs last so a location still held in pickedLocation is written over any loaded
        // coordinates.
        setPickedLocation();
    }


    /**
     * Sets up the name field: create mode gets the suggestion adapter and an item listener that
     * links the form to an existing client; edit mode gets neither.
     */
    private void setUpClientNameField() {
        settingNameFieldValue = true;

        final ClientNamesAdapter adapter;
        if (!inEditMode) {
            adapter = new ClientNamesAdapter(getActivity());
            holder.name.setAdapter(adapter);
        } else {
            adapter = null;
        }

        // After recreation a restored selection is re-added to the adapter and its name shown,
        // with the client id kept locked.
        if (savedInstanceState != null && selectedClient != null) {
            if (!inEditMode) {
                adapter.addClient(selectedClient);
                adapter.notifyDataSetChanged();
            }

            holder.name.setSelection(0);
            holder.name.setText(selectedClient.getName());
            holder.clientId.setEnabled(false);
        }
        settingNameFieldValue = false;

        if (inEditMode) {
            return;
        }
        holder.name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Picking a suggestion copies its id into the locked id field, and the create task
                // then skips inserting a client.
                Client client = adapter.getClient(position);
                selectedClient = client;

                holder.clientId.setText(client.getClientId());
                holder.clientId.setEnabled(false);
            }
        });

    }


    /**
     * Consumes pickedLocation once: writes it as coordinates text, leaves the waiting state and
     * clears the field. Null means nothing is pending.
     */
    private void setPickedLocation() {
        if (pickedLocation == null) {
            return;
        }

        holder.coordinates.setText(pickedLocation.getLatitude() + ", " + pickedLocation.getLongitude());
        holder.coordinates.setEnabled(true);
        holder.pinGps.setVisibility(View.VISIBLE);
        holder.gpsProgress.setVisibility(View.GONE);
        pickedLocation = null;
    }


    /**
     * Pairs with unregisterListeners; the name watcher is added only in create mode, where a
     * selected client can exist.
     */
    private void registerListeners() {
        holder.nameExpand.setOnClickListener(this);
        holder.addressExpand.setOnClickListener(this);
        holder.pinGps.setOnClickListener(this);

        holder.name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the Next action only for key-down events that carry a KeyEvent; anything
                // else returns false for default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT && event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Moves to the sales point id when its block is expanded, otherwise straight
                    // to the address.
                    if (holder.salesPointIdContainer.getVisibility() == View.VISIBLE) {
                        holder.salesPointId.requestFocus();
                    } else {
                        holder.address.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        if (!inEditMode) {
            holder.name.addTextChangedListener(nameTextWatcher);
        }
    }


    private void unregisterListeners() {
        holder.nameExpand.setOnClickListener(null);
        holder.addressExpand.setOnClickListener(null);
        holder.pinGps.setOnClickListener(null);
        holder.name.setOnEditorActionListener(null);
        // Removal is also called in edit mode, where the watcher was never added.
        holder.name.removeTextChangedListener(nameTextWatcher);
    }


    /**
     * Toggles by visibility: GONE expands, anything else collapses.
     */
    private void onNameExpandButtonClicked() {
        if (holder.clientIdContainer.getVisibility() == View.GONE) {
            expandNameBlock();
        } else {
            collapseNameBlock();
        }
    }


    /**
     * The icon switches to the collapse arrow when open and back to the expand arrow in
     * collapseNameBlock.
     */
    private void expandNameBlock() {
        holder.clientIdContainer.setVisibility(View.VISIBLE);
        holder.nameExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less));
    }


    private void collapseNameBlock() {
        holder.clientIdContainer.setVisibility(View.GONE);
        holder.nameExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more));
    }


    private void onAddressExpandButtonClicked() {
        if (holder.salesPointIdContainer.getVisibility() == View.GONE) {
            expandAddressBlock();
        } else {
            collapseAddressBlock();
        }
    }


    private void expandAddressBlock() {
        holder.salesPointIdContainer.setVisibility(View.VISIBLE);
        holder.addressExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less));
    }


    private void collapseAddressBlock() {
        holder.salesPointIdContainer.setVisibility(View.GONE);
        holder.addressExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more));
    }


    /**
     * Requests a single location fix. With GPS off it only shows the turn-on dialog; otherwise it
     * enters the waiting state tracked by pickingLocation and listens through a new
     * LocationTracker.
     */
    private void onPinGpsButtonClicked() {
        if (!Utils.isGpsEnabled(getActivity())) {
            Utils.hideSoftKeyboard(getActivity());
            GpsTurnOnDialog
                    .getInstance(getActivity())
                    .show(getActivity().getFragmentManager(), DIALOG_TAG_GPS);
            return;
        }

        pickingLocation = true;
        holder.pinGps.setVisibility(View.GONE);
        holder.gpsProgress.setVisibility(View.VISIBLE);
        holder.coordinates.setEnabled(false);


        // Replaces any earlier tracker reference; onLeaving disposes the one held last.
        locationTracker = new LocationTracker(getActivity());
        LocationPickInstructions instructions = new LocationPickInstructions("sp_loc_554", 15);
        // Stops after the first fix.
        instructions.singleLocation = true;
        instructions.maxTimeToWait = 8 * 60 * 1000; // 8 minutes

        locationTracker.listenForLocations(instructions, new LocationTracker.OnLocationStateChangedListener() {
            @Override
            public void onLocationGot(LocationTracker tracker, LocationPickInstructions pick, Location location) {
                onLocationReceived(location);
            }
        });
    }


    /**
     * The title depends on a non-null sales point id argument.
     */
    private void setTitle() {
        String title;
        if (getArguments() != null && getArguments().getString(ARG_SALES_POINT_ID) != null) {
            title = getString(R.string.editing_client);
        } else {
            title = getString(R.string.creating_client);
        }

        getActivity().setTitle(title);
    }


    /**
     * Reads the JSON written by saveSelectedClientInstance; an absent or empty string leaves
     * selectedClient null, and a parse failure is reported, not thrown.
     */
    private void restoreSelectedClientInstance() {
        if (savedInstanceState == null) {
            return;
        }

        String jsonStringClient = savedInstanceState.getString(SAVED_ARG_SELECTED_CLIENT);
        if (Utils.isStringEmpty(jsonStringClient)) {
            return;
        }

        try {
            selectedClient = Utils.getObjectMapper().readValue(jsonStringClient, Client.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
    }


    /**
     * Validates, gathers the form, then branches: editing with no changes just closes the screen,
     * editing with changes starts the update task, and creating starts the create task.
     */
    private void onConfirmButtonClicked() {
        if (!validateForm()) {
            return;
        }

        Map<String, Object> formData = collectFormData();


        if (inEditMode) {
            // Compared against the baseline captured in onDataLoaded.
            Map<String, Object> mapDiff = Utils.getMapDifferences(startUpFormData, formData);

            if (Utils.isMapEmpty(mapDiff)) {
                // Nothing changed, so no task, job or dialog is started.
                getActivity().finish();
                return;
            }

            startDataEditingTask(formData);
        } else {
            startDataSendingTask(formData);
        }
    }


    /**
     * Stores the records, fills the form and only then snapshots it, so the baseline matches what
     * the user first sees.
     */
    private void onDataLoaded(LoadedData result) {
        if (getActivity() == null) {
            return;
        }

        loadedData = result;
        setUpFields();

        startUpFormData = collectFormData();
    }


    /**
     * Checks every rule without stopping at the first failure, so all errors show at once. Client
     * id, name, sales point id and address are required; coordinates and email are optional but
     * must be well formed when given. Id errors expand their block so the message is visible.
     */
    private boolean validateForm() {
        boolean validationOk = true;

        if (holder.clientId.getText().toString().trim().isEmpty()) {
            holder.clientId.setError(getString(R.string.field_cannot_be_empty));
            expandNameBlock();
            validationOk = false;
        }

        if (holder.name.getText().toString().trim().isEmpty()) {
            holder.name.setError(getString(R.string.field_cannot_be_empty));
            validationOk = false;
        }

        if (holder.salesPointId.getText().toString().trim().isEmpty()) {
            holder.salesPointId.setError(getString(R.string.field_cannot_be_empty));
            expandAddressBlock();
            validationOk = false;
        }

        if (holder.address.getText().toString().trim().isEmpty()) {
            holder.address.setError(getString(R.string.field_cannot_be_empty));
            validationOk = false;
        }

        if (holder.address.getText().toString().trim().isEmpty()) {
            holder.address.setError(getString(R.string.field_cannot_be_empty));
            validationOk = false;
        }

        // Example: "1.5, 2.25" passes, "1.5" and "a, b" fail, and a blank field is skipped.
        if (!holder.coordinates.getText().toString().trim().isEmpty() &&
                !isCoordinatesValid(holder.coordinates.getText().toString())) {
            holder.coordinates.setError(getString(R.string.invalid_coordinates));
            validationOk = false;
        }

        if (!holder.email.getText().toString().trim().isEmpty() &&
                !Patterns.EMAIL_ADDRESS.matcher(holder.email.getText().toString()).matches()) {
            holder.email.setError(getString(R.string.value_is_not_email));
            validationOk = false;
        }

        return validationOk;
    }


    /**
     * A null selectedClient means the name was typed, so a new client row is created; otherwise
     * the sales point is attached to the picked client.
     */
    private void startDataSendingTask(Map<String, Object> formData) {
        showProgressDialog(getString(R.string.creating));

        boolean createClient = selectedClient == null;

        clientCreateTask = new ClientCreateTask(this, formData, createClient);
        clientCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void startDataEditingTask(Map<String, Object> formData) {
        showProgressDialog(getString(R.string.updating));

        // Passes the baseline and the full new map; the task computes the differences itself.
        clientUpdateTask = new ClientUpdateTask(this, startUpFormData, formData);
        clientUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        IntercomUtils.Event.updatedClient();
    }


    /**
     * Builds the map used by both tasks and as the baseline, trimming every text field. Keys are
     * the lowercase strings the tasks and helpers read back; location holds a SmartLocation or
     * null.
     */
    private Map<String, Object> collectFormData() {
        Map<String, Object> formData = new HashMap<>();

        String clientId = holder.clientId.getText().toString().trim();
        String name = holder.name.getText().toString().trim();
        String salesPointId = holder.salesPointId.getText().toString().trim();
        String address = holder.address.getText().toString().trim();
        String coordinates = holder.coordinates.getText().toString().trim();
        String email = holder.email.getText().toString().trim();
        String phone = holder.phone.getText().toString().trim();
        String contactPerson = holder.contactPerson.getText().toString().trim();
        String region = holder.region.getText().toString().trim();
        String shopChain = holder.shopChain.getText().toString().trim();

        // A blank or unparsable coordinates string stores null under location.
        SmartLocation location = parseLocation(coordinates);

        formData.put("clientid", clientId);
        formData.put("name", name);
        formData.put("salespointid", salesPointId);
        formData.put("address", address);
        formData.put("location", location);
        formData.put("email", email);
        formData.put("phone", phone);
        formData.put("contactperson", contactPerson);
        formData.put("region", region);
        formData.put("shopchain", shopChain);

        return formData;
    }


    /**
     * Splits on the comma and needs exactly two parts. Double.parseDouble ignores surrounding
     * spaces, so "1.5, 2.25" gives (1.5, 2.25), while "1.5,2.25,3" or "x, 2" gives null.
     */
    private static SmartLocation parseLocation(String text) {
        if (Utils.isStringEmpty(text)) {
            return null; // there may be SalesPoint without location
        }

        String[] splitText = text.split(",");

        if (splitText.length != 2) {
            return null;
        }

        final double latitude;
        final double longitude;
        try {
            latitude = Double.parseDouble(splitText[0]);
            longitude = Double.parseDouble(splitText[1]);

        } catch (NumberFormatException e) {
            return null;
        }

        return new SmartLocation(latitude, longitude);
    }


    /**
     * Same split rule as parseLocation but checked with Float.parseFloat; only the shape of the
     * text is tested, not the numeric range.
     */
    private static boolean isCoordinatesValid(String coordinatesString) {
        if (Utils.isStringEmpty(coordinatesString)) {
            return false;
        }

        String[] splitText = coordinatesString.split(",");

        if (splitText.length != 2) {
            return false;
        }

        try {
            Float.parseFloat(splitText[0]);
            Float.parseFloat(splitText[1]);

        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }


    /**
     * Filters the differences down to client columns; name is the only one taken.
     */
    private static Map<String, String> generateMapForClientDbUpdate(Map<String, Object> formMap) {
        Map<String, String> res = new HashMap<>();

        if (formMap.containsKey("name")) {
            res.put("name", (String) formMap.get("name"));
        }

        return res;
    }


    /**
     * Copies the string sales point columns present in the differences; location is left to its
     * own update path.
     */
    private static Map<String, String> generateMapForSalesPointDbUpdate(Map<String, Object> formMap) {
        Map<String, String> res = new HashMap<>();

        if (formMap.containsKey("address")) {
            res.put("address", (String) formMap.get("address"));
        }
        if (formMap.containsKey("email")) {
            res.put("email", (String) formMap.get("email"));
        }
        if (formMap.containsKey("phone")) {
            res.put("phone", (String) formMap.get("phone"));
        }
        if (formMap.containsKey("contactperson")) {
            res.put("contactperson", (String) formMap.get("contactperson"));
        }
        if (formMap.containsKey("region")) {
            res.put("region", (String) formMap.get("region"));
        }
        if (formMap.containsKey("shopchain")) {
            res.put("shopchain", (String) formMap.get("shopchain"));
        }

        return res;
    }

    // ***********************************************************************************************
    //                                  > END OF MEMBER METHODS SECTION
    // ***********************************************************************************************


    public static class CustomSendingHelper {


        /**
         * Builds a sales point entity from the form map, linking it to the client id and attaching
         * every given price list id.
         */
        public static SalesPoint makeSalesPointFromFormData(Map<String, Object> formData,
                List<String> priceListIds) {

            SalesPoint result = new SalesPoint();
            result.setSalesPointId((String) formData.get("salespointid"));
            result.setAddress((String) formData.get("address"));
            result.setLocation((SmartLocation) formData.get("location"));
            result.setEmail((String) formData.get("email"));
            result.setPhone((String) formData.get("phone"));
            result.setContactPerson((String) formData.get("contactperson"));
            result.setRegion((String) formData.get("region"));
            result.setShopChain((String) formData.get("shopchain"));
            result.setClientId((String) formData.get("clientid"));

            result.setPriceLists(priceListIds);

            return result;
        }


        /**
         * Only id and name are taken; the other form fields belong to the sales point.
         */
        public static Client makeClientFromFormData(Map<String, Object> formData) {
            Client result = new Client();

            result.setClientId((String) formData.get("clientid"));
            result.setName((String) formData.get("name"));

            return result;
        }


        /**
         * Keeps only the client keys present in the given map, values as stored; for example a map
         * with name and phone gives one with name only.
         */
        public static Map<String, Object> makeClientUpdateMapFromFormData(Map<String, Object>
                minimizedFormData) {

            Map<String, Object> res = new HashMap<>();
            String[] rulesToCheck = {"name"};

            for (String rule : rulesToCheck) {
                if (minimizedFormData.containsKey(rule)) {
                    res.put(rule, minimizedFormData.get(rule));
                }
            }

            return res;
        }


        /**
         * Like the client variant but for sales point keys, and unlike
         * generateMapForSalesPointDbUpdate it keeps location with its SmartLocation value.
         */
        public static Map<String, Object> makeSalesPointUpdateMapFromFormData(Map<String, Object>
                minimizedFormData) {

            Map<String, Object> res = new HashMap<>();
            String[] rulesToCheck = {
                    "address",
                    "location",
                    "email",
                    "phone",
                    "contactperson",
                    "region",
                    "shopchain"
            };

            for (String rule : rulesToCheck) {
                if (minimizedFormData.containsKey(rule)) {
                    res.put(rule, minimizedFormData.get(rule));
                }
            }

            return res;
        }

    }

}
