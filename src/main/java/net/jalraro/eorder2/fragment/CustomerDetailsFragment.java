/*
 * Shows one sales point and its client, and is where the user starts visits, orders, returns,
 * revaluations, photos, surveys, tasks, cash receipts and GPS pinning for it. Each onResume starts
 * DataLoader, which builds a LoadedData snapshot off the UI thread; onDataLoaded swaps it in,
 * rebuilds every section, then starts VizitsLoader for the calendar and asks for a location for
 * the distance label. Document buttons go through showCreateDocumentWithoutVisitDialog to settle
 * the visit id, often then through pickPriceListId or pickDivisionId, before a document is stored
 * and its activity opened. Visit start and end go through VisitDocumentSaveTask, which stores the
 * VisitDocument and queues an API job. Downloaders outlive recreation through
 * ObjectsInstanceRestorer, and event-bus handlers registered between onStart and onStop update the
 * screen from background work.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CashReceiptActivity;
import net.jalraro.eorder2.activity.ClientModifyActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.ListedFormItemsActivity;
import net.jalraro.eorder2.activity.PhotoCommentActivity;
import net.jalraro.eorder2.activity.PriceListPickingActivity;
import net.jalraro.eorder2.activity.SurveyActivity;
import net.jalraro.eorder2.activity.TaskActivity;
import net.jalraro.eorder2.activity.TaskResultActivity;
import net.jalraro.eorder2.broadcast.LocationReceiver;
import net.jalraro.eorder2.data.DivisionClientLine;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.data.dao.FormDao;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.StringListSimpleDialogFragment;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.ImageReminder;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationHead;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.entity.data.TaskHead;
import net.jalraro.eorder2.entity.data.TaskResultHead;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.entity.data.Visits;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.eventitem.RevaluationDownloadEvent;
import net.jalraro.eorder2.eventitem.SalesPointLocationPinStatus;
import net.jalraro.eorder2.eventitem.TaskSentEvent;
import net.jalraro.eorder2.eventitem.UserSynced;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.exception.DocumentRecreationException;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.helper.SalesPointLocationPinState;
import net.jalraro.eorder2.helper.SalesPointLocationPinningStatePreferences;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.PhotoDocumentDownloader;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.TaskResultDownloader;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.service.locationservice.LocationService;
import net.jalraro.eorder2.service.locationservice.LocationServiceHelper;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.ClientRemindersAdapter;
import net.jalraro.eorder2.ui.adapter.CustomKpisForCustomerAdapter;
import net.jalraro.eorder2.ui.adapter.FormHeadsAdapter;
import net.jalraro.eorder2.ui.adapter.FunctionButtonsAdapterIn;
import net.jalraro.eorder2.ui.adapter.RevaluationHeadAdapter;
import net.jalraro.eorder2.ui.adapter.TaskResultsAdapter;
import net.jalraro.eorder2.ui.adapter.TasksAdapter;
import net.jalraro.eorder2.ui.widget.NotificationPinGpsLocation;
import net.jalraro.eorder2.ui.widget.SimpleTitleView;
import net.jalraro.eorder2.ui.widget.VisitNotificationView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidListener;
import net.jalraro.eorder2.util.Callback;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.ClientPhotoDocumentUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.ObjectsInstanceRestorer;
import net.jalraro.eorder2.util.PriceListUtils;
import net.jalraro.eorder2.util.ReturnDocumentUtils;
import net.jalraro.eorder2.util.SmartLocationUtils;
import net.jalraro.eorder2.util.StockDocumentUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.SurveyDocumentUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.VisitsManager;
import net.jalraro.eorder2.worker.job.CreateVisitDocumentInApiJob;
import net.jalraro.eorder2.worker.job.DownloadRevaluationDocumentJob;
import net.jalraro.eorder2.worker.job.SendAllDocumentsJob;
import net.jalraro.eorder2.worker.job.SendPhotoToApiJob;
import net.jalraro.eorder2.worker.job.UpdateVisitDocumentInApiJob;

public class CustomerDetailsFragment extends BaseFragment implements View.OnClickListener, FormHeadsAdapter.OnFormItemClickListener, NotificationPinGpsLocation.OnNotificationButtonClickedListener, ClientRemindersAdapter.OnReminderClickListener, PhotoDocumentDownloader.OnPhotoDocumentDownloadedListener, TasksAdapter.OnTaskClickedListener, TaskResultsAdapter.OnTaskResultClickedListener, TaskResultDownloader.OnTaskResultDownloadedListener, RevaluationHeadAdapter.OnRevaluationHeadItemClickListener {

    private final static String LOG_TAG = CustomerDetailsFragment.class.getSimpleName();

    /**
     * Bundle key for whether the first-client dialog was closed; onCreate reads it back so a
     * recreated fragment does not show that dialog a second time.
     */
    private static final String SAVED_ARG_FIRST_CLIENT_DIALOG_WAS_CLOSED = "first_client_dialog_closed";
    /**
     * Fragment-manager tags for dialogs; registerListeners and onStop find dialogs again by these
     * strings, so each must stay distinct from the others used here.
     */
    private static final String DIALOG_TAG_CREATE_DOCUMENT_WITHOUT_VISIT = "start_doc_without_visit";
    private static final String DIALOG_TAG_CANT_START_VISIT = "cant_start_visit_dial";
    private static final String DOWNLOAD_DIALOG_TAG = "download_dialog_tag_1451";

    /**
     * Bundle key for the division id picked before the camera opens; onPhotoCommentTaken needs
     * that id when PhotoCommentActivity returns, possibly to a fragment that was recreated
     * meanwhile.
     */
    private static final String SAVED_ARG_SELECTED_ACTIVITY_ID_ON_PHOTO_TAKING = "activity_on_photo";

    /**
     * Keys under which running downloaders are parked in ObjectsInstanceRestorer during onPause
     * and looked up again in onCreate.
     */
    private static final String SAVED_OBJ_PHOTO_DOWNLOADER = "photo_downloader";
    private static final String SAVED_OBJ_TASK_RESULT_DOWNLOADER = "taskresult_downloader";

    /**
     * Argument flag; when true, onCreate shows the first-client dialog unless saved state says the
     * user already closed it.
     */
    public static final String EXTRA_SHOW_FIRST_CLIENT_DIALOG = "first_client_dialog";

    /**
     * Argument key for the sales point id that DataLoader, the document creators and nearly every
     * outgoing intent read from getArguments().
     */
    public static final String EXTRA_SALES_POINT_ID = "salesPointId";

    private static final String DIALOG_TAG_FIRST_CLIENT = "first_client_dialog_tag";
    private static final String DIALOG_TAG_REALLY_QUIT = "really_quit_client";

    /**
     * View tags for the action buttons built in addActionButtonsToButtonsAdapter. Those buttons
     * share one view id, so onClick tells them apart only by this tag, and the values must stay
     * distinct.
     */
    private static final int ORDER_DOCUMENT_BTN_ID = 10;
    private static final int RETURN_DOCUMENT_BTN_ID = 20;
    private static final int REVALUATION_DOCUMENT_BTN_ID = 30;
    private static final int PHOTO_DOCUMENT_BTN_ID = 40;
    private static final int CASH_RECEIPT_DOCUMENT_BTN_ID = 50;
    private static final int TASK_DOCUMENT_BTN_ID = 60;
    private static final int OOS_DOCUMENT_BTN_ID = 70;
    private static final int PRICE_CHECK_DOCUMENT_BTN_ID = 80;
    private static final int CLIENT_PROMOTIONS_BTN_ID = 90;

    /**
     * Lets onActivityResult pick out the result of the PhotoCommentActivity started by
     * startTakingPhoto.
     */
    private static final int REQUEST_CODE_PHOTO_ACTIVITY = 57514;

    private static final String SEND_ALL_DOCUMENTS_PROGRESS_TAG = "send_all_docs_dialog_tag";

    /**
     * Height in dp added to the details block's minimum height for each visible map, call or email
     * action in setCustomerDetails.
     */
    private static final int DEFAULT_ACTION_BUTTON_HEIGHT = 80;
    /**
     * Identifier passed with the fragment manager to ObjectsInstanceRestorer so this fragment
     * finds its own store of kept objects.
     */
    private static final String OBJECT_INSTANCE_RESTORER_ID = "cus_det_fra_rest";
    /**
     * Distance format with no grouping and at most one decimal, trailing zeros dropped: 12.34
     * formats as "12.3" and 12.0 as "12".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("####.#");

    /**
     * Created with the fragment; findViews fills it in onViewCreated, so its view fields are null
     * before that.
     */
    private ViewHolder viewHolder = new ViewHolder();

    /**
     * Built anew in setVizitsInView; refreshCalendarVisits and VisitDatesFromVisitsGenerator
     * colour its dates, so it stays null until a visit list has loaded.
     */
    public CaldroidFragment caldroidFragment;

    /**
     * Menu items found in onCreateOptionsMenu; refreshWebButtons does nothing while either is
     * still null.
     */
    private MenuItem openWebMenuButton;
    private MenuItem closeWebMenuButton;

    /**
     * The most recent DataLoader; startDataLoading cancels it before starting another, and onPause
     * cancels it too.
     */
    private DataLoader dataLoader;

    /**
     * Per-sales-point pinning state, written by the pin and cancel buttons and read by
     * refreshPinGpsLocationNotification and isSalesPointGpsLocationPinning.
     */
    private SalesPointLocationPinningStatePreferences salesPointLocationPinningStatePrefs;
    private SalesApplication application;

    private View mainView;
    private LayoutInflater inflater;

    private TasksAdapter tasksAdapter;
    /**
     * Set while a task result download runs; parked in instanceRestorer across recreation and
     * cleared in onTaskResultDownloaded.
     */
    private TaskResultDownloader taskResultDownloader;

    /**
     * Set while a reminder photo download runs; onResume delivers a finished download and then
     * clears it.
     */
    private PhotoDocumentDownloader photoDocumentDownloader;

    /**
     * Keeps downloader objects across recreation: restore in onCreate, putObject and save in
     * onPause, onResume in onResume.
     */
    private ObjectsInstanceRestorer instanceRestorer;

    /**
     * Feature switches read once in onCreate; they decide which action buttons exist and whether
     * surveys are shown for this fragment's lifetime.
     */
    private boolean isOrderDocumentFunctionEnabled;
    private boolean isReturnDocumentFunctionEnabled;
    private boolean isRevaluationDocumentFunctionEnabled;
    private boolean isWebInfoFunctionEnabled;
    private boolean isPhotoDocumentFunctionEnabled;
    private boolean isCashReceiptDocumentFunctionEnabled;
    private boolean isTaskDocumentFunctionEnabled;
    private boolean isSurveysFunctionEnabled;

    /**
     * Starts and cancels the background location request used for pinning and reports whether that
     * service is running.
     */
    private LocationServiceHelper locationServiceHelper;

    /**
     * Set by onDataLoaded; event handlers and refreshSurveysStatesIfNeeded skip their work until
     * then because the fields of loadedData are still null.
     */
    private boolean isDataLoaded;

    private MenuItem overflowMenuButton;

    /**
     * Starts as an empty LoadedData with null fields and is replaced whole in onDataLoaded; its
     * visit fields are then changed in place on the UI thread.
     */
    private LoadedData loadedData = new LoadedData();
    /**
     * Device location used by refreshDistance; set from the last known location in onDataLoaded
     * and from onLocationStateChangedListener.
     */
    private Location currentLocation;
    /**
     * Created in onCreate and disposed in onStop; onDataLoaded asks it for a single location for
     * the distance label.
     */
    private LocationTracker locationTracker;

    /**
     * Reloads today's filled survey ids on resume; cancelled in onPause.
     */
    private SurveyStatesLoader surveyStatesLoader;

    /**
     * visitsLoader reads the visit list for the calendar; visitsGenerator is only cancelled here
     * in onPause.
     */
    private VizitsLoader visitsLoader;
    private VisitDatesFromVisitsGenerator visitsGenerator;

    /**
     * Bundle from onCreate, kept because the web page can only be restored once initComponents has
     * created the WebPageViewManager after the data load.
     */
    private Bundle savedInstanceState;
    /**
     * Null until the first data load; refreshWebButtons treats null as reason to hide both web
     * items.
     */
    private WebPageViewManager webPageViewManager;
    /**
     * Set only when the host is a CustomerDetailsActivity; it receives the WebView in
     * onViewCreated.
     */
    private OnWebViewLoadedListener customerDetailsWebViewLoadedListener;

    private FunctionButtonsAdapterIn actionButtonsAdapter;
    private FormHeadsAdapter formHeadsAdapter;
    private RevaluationHeadAdapter revaluationHeadAdapter;
    /**
     * Division id chosen for the photo being taken; saved in onSaveInstanceState and used in
     * onPhotoCommentTaken.
     */
    private String selectedActivityIdOnPhotoTaking;

    /**
     * Kept so onPause can dismiss an open picker, whose item listener refers to this fragment
     * instance.
     */
    private StringListSimpleDialogFragment priceListPickingDialog;
    private StringListSimpleDialogFragment activitiesPickingDialog;
    /**
     * Saved in onSaveInstanceState so the first-client dialog is not shown again after recreation
     * once closed.
     */
    private boolean isFirstClientDialogWasClosed;
    /**
     * Built in onViewCreated; DataLoader starts its progress in onPreExecute and ends it in
     * onPostExecute or onCancelled.
     */
    private ProgressViewChangingManager progressViewChangingManager;

    /**
     * isVisitsLoading stops loadVisits from starting a second VizitsLoader; isVisitsLoaded stops
     * loadVisitsIfNotLoaded once a load has completed.
     */
    private boolean isVisitsLoaded;
    private boolean isVisitsLoading;

    /**
     * Reads the feature flags, restores saved fields and kept downloaders, and decides whether to
     * show the first-client dialog; settings changes show only after the fragment is created
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = getSalesApplication();
        this.savedInstanceState = savedInstanceState;

        isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;

        isOrderDocumentFunctionEnabled = getSettingsPreferences().getSettings().isOrderDocumentFunctionEnabled;
        isRevaluationDocumentFunctionEnabled = getSettingsPreferences().getSettings().isRevaluationDocumentFunctionEnabled;
        isReturnDocumentFunctionEnabled = getSettingsPreferences().getSettings().isReturnDocumentFunctionEnabled;
        isPhotoDocumentFunctionEnabled = getSettingsPreferences().getSettings().isClientPhotosEnabled;
        isCashReceiptDocumentFunctionEnabled = getSettingsPreferences().getSettings().isCashReceiptEnabled;
        isTaskDocumentFunctionEnabled = getSettingsPreferences().getSettings().isTaskFunctionEnabled;
        isSurveysFunctionEnabled = getSettingsPreferences().getSettings().isSurveysFunctionEnabled;

        salesPointLocationPinningStatePrefs = new SalesPointLocationPinningStatePreferences(getSalesApplication());
        locationServiceHelper = new LocationServiceHelper(getSalesApplication());

        // Only a CustomerDetailsActivity host gets the WebView; other hosts leave the listener
        // null.
        if (getCustomActivity() instanceof CustomerDetailsActivity) {
            customerDetailsWebViewLoadedListener = (CustomerDetailsActivity) getCustomActivity();
        }

        // Restores the picked division, which a camera round-trip can outlive the old instance
        // for, and whether the first-client dialog was closed.
        if (savedInstanceState != null) {
            selectedActivityIdOnPhotoTaking = savedInstanceState.getString(SAVED_ARG_SELECTED_ACTIVITY_ID_ON_PHOTO_TAKING);
            isFirstClientDialogWasClosed = savedInstanceState.getBoolean(SAVED_ARG_FIRST_CLIENT_DIALOG_WAS_CLOSED);
        }

        // restore must run before getObject; objects put in during the last onPause come back here
        // after recreation.
        instanceRestorer = new ObjectsInstanceRestorer(getFragmentManager(), OBJECT_INSTANCE_RESTORER_ID);
        instanceRestorer.restore();

        photoDocumentDownloader = (PhotoDocumentDownloader) instanceRestorer.getObject(SAVED_OBJ_PHOTO_DOWNLOADER);

        // A photo download started by a previous instance now reports to this one.
        if(photoDocumentDownloader != null){
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(this);
        }

        // Its listener is attached in onResume, which also delivers a result that finished while
        // no listener was set.
        taskResultDownloader = (TaskResultDownloader) instanceRestorer.getObject(SAVED_OBJ_TASK_RESULT_DOWNLOADER);

        setHasOptionsMenu(true);

        locationTracker = new LocationTracker(getSalesApplication());

        // Shown on a fresh start, or after recreation only if it had not been closed;
        // showFirstClientDialog also skips it when a dialog with its tag already exists.
        if(getArguments().getBoolean(EXTRA_SHOW_FIRST_CLIENT_DIALOG)) {
            if(savedInstanceState == null || (savedInstanceState != null && !isFirstClientDialogWasClosed)) {
                showFirstClientDialog();
            }
        }
    }

    /**
     * Keeps the inflater, which setCustomerDetails, addDetailsView and addTagsView use long after
     * this call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        mainView = inflater.inflate(R.layout.fragment_customer, container, false);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before the adapters below wrap their containers.
        viewHolder.findViews(getView());

        if(customerDetailsWebViewLoadedListener != null) {
            // Hands the WebView to the host activity before the web page manager exists.
            customerDetailsWebViewLoadedListener.webViewLoadedListener(viewHolder.webView);
        }

        viewHolder.webView.restoreState(savedInstanceState);

        progressViewChangingManager = new ProgressViewChangingManager(viewHolder.scrollView, viewHolder.progressBar);

        // The button adapter is rebuilt empty for each new view, so it must exist before
        // refreshListedSurveys adds buttons to it.
        initFunctionButtonsAdapter();
        // The buttons of the previous view are gone, so the guard is reset to let the listed-form
        // buttons be added again.
        listedSurveyButtonsAdded = false;
        refreshListedSurveys();
        initFormHeadsAdapter();
        initRevaluationHeadsAdapter();

        // Binds the visit bar's buttons; with loadedData still empty the bar shows as not started
        // until onDataLoaded refreshes it.
        initVisitView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads all data on every resume, so documents created in child activities appear when
        // the user returns.
        startDataLoading();
        // On the first resume loadedData has no sales point yet, so this does nothing and
        // onDataLoaded starts the visit load instead.
        loadVisitsIfNotLoaded();
        // Does nothing until a first load has finished.
        refreshSurveysStatesIfNeeded();
        // Rebinds listeners to the pin notification and to any dialogs recreated by the fragment
        // manager.
        registerListeners();
        instanceRestorer.onResume();

        // A download that finished while paused had no listener; its result is delivered here.
        if (photoDocumentDownloader != null) {
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(this);
            if (photoDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                photoDocumentDownloader.notifyListener();
                photoDocumentDownloader = null;
            }
        }

        // Unlike the photo downloader, the field is cleared by onTaskResultDownloaded itself, so
        // notifyIfDownloaded is called on every resume.
        if (taskResultDownloader != null) {
            taskResultDownloader.setOnTaskResultDownloadedListener(this);
            taskResultDownloader.notifyIfDownloaded();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event-bus handlers below run only between onStart and onStop.
        SmartEventBus.getDefault().register(this);
    }

    /**
     * Cancels every background loader, closes pickers whose listeners point at this instance, and
     * parks downloaders with their listeners removed so a finished download does not call a paused
     * fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (visitsLoader != null)
            visitsLoader.cancel(true);
        if (visitsGenerator != null)
            visitsGenerator.cancel(true);
        if (dataLoader != null)
            dataLoader.cancel(true);
        if (surveyStatesLoader != null)
            surveyStatesLoader.cancel(true);

        if (priceListPickingDialog != null) {
            priceListPickingDialog.dismiss();
        }

        if (activitiesPickingDialog != null) {
            activitiesPickingDialog.dismiss();
        }

        if(photoDocumentDownloader != null) {
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(null);
            instanceRestorer.putObject(SAVED_OBJ_PHOTO_DOWNLOADER, photoDocumentDownloader);
        }

        if (taskResultDownloader != null) {
            taskResultDownloader.setOnTaskResultDownloadedListener(null);
            instanceRestorer.putObject(SAVED_OBJ_TASK_RESULT_DOWNLOADER, taskResultDownloader);
        }

        // Must follow the putObject calls so the parked downloaders are part of what is saved.
        instanceRestorer.save();
    }

    @Override
    public void onStop() {
        super.onStop();

        SmartEventBus.getDefault().unregister(this);

        // Stops the location listening started in onDataLoaded; the next resume starts it again.
        locationTracker.dispose();

        // Dismissed with state loss allowed because onStop can run after the activity has saved
        // its state.
        AlertDialogFragment createDocWithoutVisitDialog = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_CREATE_DOCUMENT_WITHOUT_VISIT);
        if(createDocWithoutVisitDialog != null) createDocWithoutVisitDialog.dismissAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_web: {
                // initComponents builds a fresh manager with the sales point URL just before the
                // page opens.
                if (webPageViewManager != null) {
                    initComponents();
                    webPageViewManager.openWebView();
                }
                return true;
            }
            case R.id.close_web: {
                if (webPageViewManager != null) {
                    webPageViewManager.closeWebView();
                    // Clears back history so reopening does not step back through earlier pages.
                    viewHolder.webView.clearHistory();
                }
                return true;
            }
            case R.id.edit_client: {
                onEditClientButtonClicked();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Menu items exist only after onCreateOptionsMenu and the manager only after the data load, so
     * both places call this. Overflow is hidden only while the web page is open; with the web
     * feature off or no manager yet, both web items stay hidden.
     */
    private void refreshWebButtons() {
        if (openWebMenuButton != null && closeWebMenuButton != null) {
            if (isWebInfoFunctionEnabled) {
                if (webPageViewManager == null) {
                    openWebMenuButton.setVisible(false);
                    closeWebMenuButton.setVisible(false);
                    if (overflowMenuButton != null) overflowMenuButton.setVisible(true);
                } else {
                    if (webPageViewManager.isWebOpen()) {
                        openWebMenuButton.setVisible(false);
                        closeWebMenuButton.setVisible(true);
                        if (overflowMenuButton != null) overflowMenuButton.setVisible(false);
                    } else {
                        openWebMenuButton.setVisible(true);
                        closeWebMenuButton.setVisible(false);
                        if (overflowMenuButton != null) overflowMenuButton.setVisible(true);
                    }
                }
            } else {
                openWebMenuButton.setVisible(false);
                closeWebMenuButton.setVisible(false);
                if (overflowMenuButton != null) overflowMenuButton.setVisible(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.web_view, menu);

        // The customer edit menu is added when either creating or updating customers is allowed;
        // UserSynced rebuilds the menu to run this check again.
        boolean isClientsUpdateAllowed = application.getSettingsPreferences().isFunctionAvailable("isupdatingcustomersallowed");
        boolean isClientsCreateAllowed = application.getSettingsPreferences().isFunctionAvailable("iscreatingcustomersalowed");

        if (isClientsCreateAllowed || isClientsUpdateAllowed)
            inflater.inflate(R.menu.customers_details, menu);

        openWebMenuButton = menu.findItem(R.id.open_web);
        closeWebMenuButton = menu.findItem(R.id.close_web);
        // Overflow may be absent from the inflated menus, which is why refreshWebButtons checks it
        // for null.
        overflowMenuButton = menu.findItem(R.id.overflow);
        refreshWebButtons();
    }

    /**
     * Back first closes an open web page, then, if this sales point's visit is still open, asks
     * whether to finish it; returning true keeps the activity. Only with neither does the base
     * class handle back.
     */
    @Override
    public boolean onBackPressed() {
        if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
            webPageViewManager.closeWebView();
            return true;
        }

        if (loadedData.visitDocument != null && loadedData.visitDocument.finish == null) {
            AlertDialogFragment quitFragment = new AlertDialogFragment();

            Bundle quitFragmentArguments = new Bundle();
            quitFragmentArguments.putString("message", getString(R.string.dialog_visit_not_finished));
            quitFragmentArguments.putString("btn_positive", getString(R.string.finish_visit));
            quitFragmentArguments.putString("btn_negative", getString(R.string.quit));

            quitFragment.setArguments(quitFragmentArguments);
            quitFragment.setOnClickListener(onFinishVisitDialogListener);
            quitFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_REALLY_QUIT);

            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The page address is saved only after initComponents has created the manager.
        saveWebPageAddress(outState);

        // Kept so a photo taken before recreation can still be linked to its division in
        // onPhotoCommentTaken.
        outState.putString(SAVED_ARG_SELECTED_ACTIVITY_ID_ON_PHOTO_TAKING, selectedActivityIdOnPhotoTaking);
        outState.putBoolean(SAVED_ARG_FIRST_CLIENT_DIALOG_WAS_CLOSED, isFirstClientDialogWasClosed);

        if (viewHolder != null && viewHolder.webView != null) {
            viewHolder.webView.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the three contact actions by view id and the action buttons by their int tag.
     * Listed-form buttons carry a String tag and their own click listener, so they never reach the
     * int cast here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_call: {
                callToClient();
                IntercomUtils.Event.calledToClient();
                break;
            }
            case R.id.iv_write_email: {
                callEmailWritingApp();
                IntercomUtils.Event.mailedToClient();
                break;
            }
            case R.id.ll_find_on_map: {
                showSalesPointAddressOnMap();
                IntercomUtils.Event.foundClientOnMap();
                break;
            }
            case R.id.ll_image_button_with_title_under: {
                int buttonId = (int) view.getTag();

                switch (buttonId) {
                    case OOS_DOCUMENT_BTN_ID: {
                        onOOSDocumentButtonClicked();
                        break;
                    }
                    case PRICE_CHECK_DOCUMENT_BTN_ID: {
                        onPriceCheckDocumentButtonClicked();
                        break;
                    }
                    case ORDER_DOCUMENT_BTN_ID: {
                        onCreateOrderButtonClicked();
                        break;
                    }
                    case RETURN_DOCUMENT_BTN_ID: {
                        onReturnDocumentButtonClicked();
                        break;
                    }
                    case REVALUATION_DOCUMENT_BTN_ID: {
                        onRevaluationButtonClicked();
                        break;
                    }
                    case PHOTO_DOCUMENT_BTN_ID: {
                        onPhotoDocumentButtonClicked();
                        break;
                    }
                    case CASH_RECEIPT_DOCUMENT_BTN_ID: {
                        onCashReceiptDocumentButtonClicked();
                        break;
                    }
                    case TASK_DOCUMENT_BTN_ID: {
                        onTaskDocumentButtonClicked();
                        break;
                    }
                    case CLIENT_PROMOTIONS_BTN_ID:
                        onClientPromotionsButtonClicked();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled photo result creates no document; a successful one brings back the metadata
        // id, 0 if the extra is absent, and the visit id passed in.
        if (requestCode == REQUEST_CODE_PHOTO_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                long photoMetaDataId = data.getLongExtra("photo_meta_data_id", 0);
                String visitId = data.getStringExtra("visitid");
                onPhotoCommentTaken(photoMetaDataId, visitId);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An existing draft survey for this form and sales point is reopened; only when there is none
     * is the visit settled and a new survey document created.
     */
    @Override
    public void onFormItemClicked(final String formId) {
        DbHelper dbHelper = getObjectManager().getHelper();
        String documentIdWithForm = dbHelper.getSurveyDocumentDao().getSurveyDraftByFormId(getArguments().getString(EXTRA_SALES_POINT_ID), formId);

        if (!Utils.isStringEmpty(documentIdWithForm)) {
            startSurveyActivity(documentIdWithForm);
        } else {
            showCreateDocumentWithoutVisitDialog(new Callback<String>() {
                @Override
                public void handleCallback(String visitId) {
                    String documentId = createSurveyDocument(formId, visitId);

                    // createSurveyDocument returns null when the form can no longer be read.
                    if (StringUtils.isEmpty(documentId)) {
                        Toast.makeText(getActivity(), getString(R.string.survey_not_available), Toast.LENGTH_SHORT).show();
                    } else {
                        startSurveyActivity(documentId);
                    }
                }
            });
        }
    }

    @Override
    public void onRevaluationHeadItemClicked(String documentId) {
        ObjectManager objectManager = getObjectManager();
        boolean doesDocumentExist = objectManager.getHelper().getRevaluationDocumentDao().isDocumentExists(documentId);

        if (doesDocumentExist) {
            startRevaluationActivity(documentId);
        } else {
            showDownloadDialog();

            DownloadRevaluationDocumentJob downloadRevaluationDocumentJob = new DownloadRevaluationDocumentJob(documentId);
            getSuspendableJobManager().addJob(downloadRevaluationDocumentJob);
        }
    }


    /*
        NOTIFICATION PIN GPS LOCATION
     */


    @Override
    public void onNotificationButtonClicked(View v, int buttonId) {

        // Button 2 clears the stored pinning state, cancels the running location request and stops
        // the progress view; button 1 starts pinning, or first offers the location settings when
        // GPS is off.
        switch (buttonId) {
            case 2: {
                salesPointLocationPinningStatePrefs.clearSalesPointPinningState(loadedData.salesPoint.getSalesPointId());
                locationServiceHelper.cancelRequest(loadedData.salesPoint.getSalesPointId());
                viewHolder.notificationPinGpsLocation.showProgressView(false);
                break;
            }
            case 1: {
                if (!Utils.isGpsEnabled(getSalesApplication())) {
                    AlertDialogFragment dialog = new AlertDialogFragment();

                    Bundle dialogArguments = new Bundle();
                    dialogArguments.putString("title", getString(R.string.enable_gps));
                    dialogArguments.putString("message", getString(R.string.to_pin_gps_must_be_enabled));
                    dialogArguments.putString("btn_negative", getString(R.string.cancel));
                    dialogArguments.putString("btn_positive", getString(R.string.enable_gps));
                    dialog.setArguments(dialogArguments);

                    dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int clickedButton) {
                            // The positive button opens the system location settings screen; the
                            // user must press pin again after enabling GPS.
                            if (clickedButton == DialogInterface.BUTTON_POSITIVE) {
                                Intent goToSettings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(goToSettings);
                            } else {
                                dialog.dismissAllowingStateLoss();
                            }
                        }
                    });

                    dialog.show(getActivity().getFragmentManager(), "enable_gps_location_to_pin");
                } else {
                    // The state is stored before the request starts, so
                    // refreshPinGpsLocationNotification shows progress even if the screen is
                    // rebuilt before a location arrives.
                    salesPointLocationPinningStatePrefs.setSalesPointPinningState(getArguments().getString(EXTRA_SALES_POINT_ID), SalesPointLocationPinState.GETTING_LOCATION);

                    // The request is tagged with the sales point id and the type "salespoint".
                    LocationService.Instructions instructions = new LocationService.Instructions(getArguments().getString(EXTRA_SALES_POINT_ID),
                            "salespoint", 15);

                    locationServiceHelper.requestForLocation(instructions);
                    viewHolder.notificationPinGpsLocation.showProgressView(true);
                }

                // Logged in both branches, including when GPS was off and only the dialog was
                // shown.
                IntercomUtils.Event.pinnedGpsToSalesPoint();
                break;
            }
        }
    }

    @Override
    public void onReminderClicked(String id) {
        ObjectManager objectManager = getObjectManager();
        boolean doesDocumentExist = objectManager.getHelper().getClientPhotoDocumentDao().isExists(id);

        if (doesDocumentExist) {
            long photoMetaDataId = objectManager.getHelper().getClientPhotoDocumentDao().readLongColumn(id, "photo_metadata_id");

            Intent reminderIntent = new Intent(getActivity(), PhotoCommentActivity.class);
            reminderIntent.putExtra("photo_meta_data_id", photoMetaDataId);
            reminderIntent.putExtra("document_id", id);
            reminderIntent.putExtra("sales_point_id", getArguments().getString(EXTRA_SALES_POINT_ID));
            reminderIntent.putExtra("edit_blocked", true);
            startActivity(reminderIntent);
        } else {
            showDownloadDialog();

            photoDocumentDownloader = new PhotoDocumentDownloader(getSalesApplication(), id, getArguments().getString(EXTRA_SALES_POINT_ID));
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(CustomerDetailsFragment.this);
            // Runs on the thread pool so it does not wait behind other AsyncTasks on the serial
            // executor.
            photoDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onTaskClicked(final String taskId) {
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(String visitId) {
                Intent intent = new Intent(getActivity(), TaskResultActivity.class);
                intent.putExtra("taskid", taskId);
                intent.putExtra("visitid", visitId);
                intent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onTaskResultClicked(String taskResultId) {
        ObjectManager objectManager = getObjectManager();

        boolean doesTaskResultExist = objectManager.getHelper().getTaskResultDao().isTaskResultExists(taskResultId);
        boolean shouldOpen = doesTaskResultExist;

        if (shouldOpen) {
            shouldOpen = objectManager.getHelper().getTaskDao().isTaskExistsByTaskResultId(taskResultId);
        }

        if (shouldOpen) {
            shouldOpen = doesTaskResultExist;
        }

        if (shouldOpen) {
            Intent intent = new Intent(getActivity(), TaskResultActivity.class);

            intent.putExtra("taskresultid", taskResultId);

            startActivity(intent);
        } else {
            showDownloadDialog();

            taskResultDownloader = new TaskResultDownloader(taskResultId, getSalesApplication());
            taskResultDownloader.setOnTaskResultDownloadedListener(this);
            taskResultDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /*
        ON ASYNC TASKS / SERVICES RESULTS
     */

    @Override
    public void onPhotoDocumentDownloaded(PhotoDocumentDownloader.PhotoDocumentDownloadResult result) {
        // The dialog is closed before anything else; a failure gets the error toast, a success
        // reopens the reminder through onReminderClicked.
        dismissDownloadDialog();

        if (result.exception != null) {
            notifyOnRequestErrorHappen(result.exception);
        } else {
            onReminderClicked(result.photoId);
        }
    }


    @Override
    public void onTaskResultDownloaded(TaskResultDownloader.TaskResultDownloaderResult result) {
        // Cleared before the activity check so onPause does not park a downloader that has already
        // delivered; a result arriving with no activity is dropped.
        taskResultDownloader = null;
        if(getActivity() == null) return;

        dismissDownloadDialog();

        if(result.exception != null) {
            notifyOnRequestErrorHappen(result.exception);
        } else {
            onTaskResultClicked(result.taskResult.taskResultId);
        }
    }


    /*
        EVENT BUS
     */

    public void onEventMainThread(SalesPointLocationPinStatus statusEvent) {
        // Pin status events for other sales points, or arriving before the first data load, are
        // ignored.
        if(!isDataLoaded) return;
        if(!getArguments().getString(EXTRA_SALES_POINT_ID).equals(statusEvent.salesPointId)) return;

        refreshPinGpsLocationNotification();
    }

    /**
     * Rebuilds the options menu so the permission checks in onCreateOptionsMenu run again for the
     * synced user.
     */
    public void onEventMainThread(UserSynced event) {
        if (getActivity() == null) {
            return;
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Updates one task row's state in place; events for other sales points, or before a task
     * adapter exists, are ignored.
     */
    public void onEventMainThread(TaskSentEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (tasksAdapter == null) {
            return;
        }
        if (!getArguments().getString(EXTRA_SALES_POINT_ID).equals(event.salesPointId)) {
            return;
        }

        tasksAdapter.changeDocumentState(event.taskId, event.state);
        tasksAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the download dialog started in onRevaluationHeadItemClicked and opens the document,
     * or shows the readable message of a RequestException, falling back to the generic server
     * error for other exceptions.
     */
    public void onEventMainThread(RevaluationDownloadEvent event) {
        if (getActivity() == null) {
            return;
        }

        dismissDownloadDialog();

        if (event.exception != null) {
            String errorMessage = getString(R.string.server_error);

            if (event.exception instanceof RequestException) {
                RequestException exception = (RequestException) event.exception;
                errorMessage = exception.getReadableUserErrorMessage(getActivity());
            }

            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        } else {
            startRevaluationActivity(event.documentId);
        }
    }

    /**
     * Stores the location reported for the current visit on the in-memory visit document;
     * VisitDocumentSaveTask requests locations under the visit id, which is what this compares.
     */
    public void onEventMainThread(LocationReceivedEvent event) {
        if(getActivity() == null) return;
        if(loadedData.visitDocument == null) return;
        if(!loadedData.visitDocument.visitId.equals(event.id)) return;

        loadedData.visitDocument.location = new SmartLocation(event.location);
    }

    /**
     * Reacts only to survey documents of this sales point after the data load, and only when the
     * event carries the sent form.
     */
    public void onEventMainThread(DocumentSendingStateEvent event) {
        if(event.documentType != DocumentType.SURVEY) return;
        if(!isDataLoaded) return;
        if(!getArguments().getString(EXTRA_SALES_POINT_ID).equals(event.salesPointId)) return;

        if(event.additional != null && event.additional.containsKey("form")) {
            Form form = (Form) event.additional.get("form");

            // The list is kept free of duplicates, so sending the same form twice leaves one
            // entry.
            if(!loadedData.todayFilledSurveyIds.contains(form.id))
                loadedData.todayFilledSurveyIds.add(form.id);

            // A form that may be filled once per sales point is dropped from the list after
            // sending, e.g. with forms A and B loaded and A sent, only B remains.
            if (form.oncePersaleSpoint && !CollectionUtils.isEmpty(loadedData.formHeads)) {
                FormDao.FormHead formToBeRemoved = null;

                for (FormDao.FormHead formHead : loadedData.formHeads) {
                    if (formHead.id.equals(form.id)) {
                        formToBeRemoved = formHead;
                        break;
                    }
                }

                if (formToBeRemoved != null)
                    loadedData.formHeads.remove(formToBeRemoved);
            }

            refreshSurveys();
        }
    }


    /*
        ON FINISH LONG ACTIONS
     */

    private void showCreateDocumentWithoutVisitDialog(final Callback<String> callback) {
        // Settles which visit a new document belongs to and hands its id, or null, to the
        // callback. With visits enabled and none open it asks first: starting gives the new
        // visit's id, but if another client's visit blocks the start the callback never runs;
        // declining gives null unless visits are mandatory. Otherwise it passes the open visit's
        // id, or null when visits are off.
        boolean isVisitEnabled = getSettingsPreferences().getSettings().isVisitEnabled;
        final boolean isVisitMandatory = getSettingsPreferences().getSettings().isVisitMandatory;

        if (loadedData.visitDocument == null && isVisitEnabled) {
            Bundle dialogArguments = new Bundle();
            dialogArguments.putString("message", getString(R.string.dialog_visit_is_not_started));
            dialogArguments.putString("btn_positive", getString(R.string.start_visit));
            dialogArguments.putString("btn_negative", getString(R.string.no));

            AlertDialogFragment newDialog = new AlertDialogFragment();
            newDialog.setArguments(dialogArguments);

            newDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // onVisitStartButtonClicked sets loadedData.visitDocument at once, so
                            // its id can be read right away even though the save runs in the
                            // background.
                            boolean isStarted = onVisitStartButtonClicked();

                            if (isStarted) {
                                viewHolder.visitNotificationView.setStarted(true);
                            }

                            if (isStarted) {
                                String visitId = loadedData.visitDocument.visitId;
                                callback.handleCallback(visitId);
                            }

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // a mandatory visit blocks creating the document without it
                            if (!isVisitMandatory) {
                                callback.handleCallback(null);
                            }

                            break;
                        }
                    }
                }
            });

            // Added with commitAllowingStateLoss so a click arriving after state was saved does
            // not throw; nothing is shown when detached.
            if(getActivity() != null) {
                getActivity().getFragmentManager().beginTransaction()
                        .add(newDialog, DIALOG_TAG_CREATE_DOCUMENT_WITHOUT_VISIT)
                        .commitAllowingStateLoss();
            }

        } else {
            // Visits are off or one is already open, so no question is needed.
            if (loadedData.visitDocument != null) {
                String visitId = loadedData.visitDocument.visitId;
                callback.handleCallback(visitId);
            } else {
                callback.handleCallback(null);
            }
        }
    }

    /*
        VISIT RELATED
     */

    private final VisitNotificationView.OnVisitNotificationViewButtonClickedListener onVisitNotificationViewButtonClickedListener = new VisitNotificationView.OnVisitNotificationViewButtonClickedListener() {
        @Override
        public void onVisitNotificationViewButtonClicked(View v, int buttonId) {
            // Button 1 starts a visit and marks the bar started; button 2 ends it and hides the
            // bar. A start or end that is refused leaves the bar unchanged.
            switch (buttonId) {
                case 1: {
                    boolean isStarted = onVisitStartButtonClicked();

                    if (isStarted) {
                        viewHolder.visitNotificationView.setStarted(true);
                    }

                    break;
                }
                case 2: {
                    boolean isEnded = onVisitEndButtonClicked();

                    if (isEnded) {
                        viewHolder.visitNotificationView.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Answer to the back-press dialog: finishing closes the screen only if the visit end was
     * accepted; quitting closes it and leaves the visit open.
     */
    private final DialogInterface.OnClickListener onFinishVisitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int clickedButton) {
            switch (clickedButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                    boolean isEnded = onVisitEndButtonClicked();

                    if (isEnded) {
                        getActivity().finish();
                    }

                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    getActivity().finish();
                    break;
                }
            }
        }
    };

    /**
     * The positive button ends the other client's open visit; the user then has to press start
     * again for this sales point.
     */
    private final DialogInterface.OnClickListener onCantStartVisitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int clickedButton) {
            switch (clickedButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                    onOtherClientVisitEndButtonClicked();
                }
            }
        }
    };


    /**
     * Returns whether a visit was started. Only one open visit is allowed: if another sales point
     * has one, a dialog offers to finish it and false is returned.
     */
    private boolean onVisitStartButtonClicked() {
        if (loadedData.otherClientVisitDocument != null) {
            // The other sales point's id stands in for both name and address when the client or
            // sales point record could not be read.
            String clientName = loadedData.otherClientVisitDocument.salesPointId;
            String clientAddress = loadedData.otherClientVisitDocument.salesPointId;

            if (loadedData.otherVisitClient != null) {
                // An empty client name falls back to the client id.
                clientName = StringUtils.isEmpty(loadedData.otherVisitClient.getName()) ? loadedData.otherVisitClient.getClientId() : loadedData.otherVisitClient.getName();
            }

            if (loadedData.otherVisitSalesPoint != null && !StringUtils.isEmpty(loadedData.otherVisitSalesPoint.getAddress())) {
                clientAddress = loadedData.otherVisitSalesPoint.getAddress();
            }

            // Bold tags work because the message is rendered with Html.fromHtml; the values are
            // inserted as they are.
            clientName = "<b>" + clientName + "</b>";
            clientAddress = "<b>" + clientAddress + "</b>";

            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            Bundle args = new Bundle();

            CharSequence message = Html.fromHtml(getString(R.string.dialog_cant_start_visit, clientName, clientAddress));
            args.putCharSequence("message", message);
            args.putString("btn_negative", getString(R.string.cancel));
            args.putString("btn_positive", getString(R.string.finish_visit));

            dialogFragment.setArguments(args);
            dialogFragment.setOnClickListener(onCantStartVisitDialogListener);

            dialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_CANT_START_VISIT);

            return false;
        } else {
            // Assigned before the save task runs so callers see the new visit immediately.
            loadedData.visitDocument = createNewVisitDocument();

            VisitDocumentSaveTask documentSaveTask = new VisitDocumentSaveTask(loadedData.visitDocument, application);
            documentSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }

    /**
     * Returns true only when the visit was ended here. It refuses with a toast when mandatory
     * tasks remain and the setting enforces them, or when mandatory listed-form items remain. With
     * send-all-on-finish on and NEW documents present it asks instead and returns false, ending
     * the visit from that dialog.
     */
    private boolean onVisitEndButtonClicked() {
        boolean isMandatoryTaskRequired = application.getSettingsPreferences().getSettings().isMandatoryTasks;
        boolean isManufacturerUser = application.getSettingsPreferences().getSettings().isManufacturerUser;
        // The user id is passed as a String, e.g. 42 becomes "42".
        String userId = "" + application.getSettings().getLogInPrefs().getUserId();
        boolean isNotFinishedTaskExist = getObjectManager().getHelper().getTaskDao().isMandatoryTask(getArguments().getString(CustomerDetailsFragment.EXTRA_SALES_POINT_ID), userId, isManufacturerUser);

        if(isNotFinishedTaskExist && isMandatoryTaskRequired) {
            Toast.makeText(getCustomActivity(), R.string.mandatory_tasks_needs_to_be_finished, Toast.LENGTH_LONG).show();
            return false;
        }

        boolean formListItemExist = getObjectManager().getHelper().getFormListItemDao().isMandatoryFormListItems(getArguments().getString(CustomerDetailsFragment.EXTRA_SALES_POINT_ID));

        if(formListItemExist) {
            Toast.makeText(getCustomActivity(), R.string.mandatory_form_items_needs_to_be_finished, Toast.LENGTH_LONG).show();
            return false;
        }

        if(getSettingsPreferences().getSettings().isSendAllDocumentsOnVisitFinish) {
            // Counts this sales point's documents still in state NEW; zero skips the question and
            // ends the visit normally.
            int count = getObjectManager().getHelper().getDocumentDetailsDao().getCountOfDocumentsWithStates(getArguments().getString(CustomerDetailsFragment.EXTRA_SALES_POINT_ID), Order.State.NEW);

            if(count > 0) {
                AlertDialogFragment dialogFragment = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("btn_negative", getString(R.string.cancel));
                args.putString("btn_positive", getString(R.string.send));
                args.putString("title", getString(R.string.send_draft_documents));
                args.putString("message", getString(R.string.send_draft_documents_message));
                dialogFragment.setArguments(args);
                dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Queues sending every document of this sales point, finishes and
                            // saves the visit, and closes the screen; cancelling leaves the visit
                            // open.
                            case DialogInterface.BUTTON_POSITIVE:
                                getSuspendableJobManager().addJob(new SendAllDocumentsJob(getArguments().getString(CustomerDetailsFragment.EXTRA_SALES_POINT_ID)));

                                loadedData.visitDocument.updated = new Date();
                                loadedData.visitDocument.finish = new Date();
                                VisitDocumentSaveTask documentSaveTask = new VisitDocumentSaveTask(loadedData.visitDocument, application);
                                documentSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                loadedData.visitDocument = null;

                                Toast.makeText(getCustomActivity(), R.string.visit_finished, Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                                break;
                        }
                    }
                });

                dialogFragment.show(getActivity().getFragmentManager(), "not_all_docs_sent_dialog");
                return false;
            }
        }

        // Without an open visit document nothing is saved, yet the toast still reports the visit
        // finished.
        if (loadedData.visitDocument != null) {
            loadedData.visitDocument.updated = new Date();
            loadedData.visitDocument.finish = new Date();
            VisitDocumentSaveTask documentSaveTask = new VisitDocumentSaveTask(loadedData.visitDocument, application);
            documentSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        loadedData.visitDocument = null;

        Toast.makeText(getCustomActivity(), R.string.visit_finished, Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Finishes the other sales point's visit and forgets it, which lets onVisitStartButtonClicked
     * start a new one; otherVisitSalesPoint stays set but is read only while
     * otherClientVisitDocument is non-null.
     */
    private void onOtherClientVisitEndButtonClicked() {
        loadedData.otherClientVisitDocument.updated = new Date();
        loadedData.otherClientVisitDocument.finish = new Date();
        VisitDocumentSaveTask documentSaveTask = new VisitDocumentSaveTask(loadedData.otherClientVisitDocument, application);
        documentSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        loadedData.otherClientVisitDocument = null;
        loadedData.otherVisitClient = null;

        Toast.makeText(getCustomActivity(), R.string.visit_finished, Toast.LENGTH_SHORT).show();
    }

    /**
     * Type 5 shows only a no-connection toast. Every other type is logged and reported; type 1
     * with status 404 shows not_found, while type 1 with status 500 or any other type shows
     * server_error.
     */
    private void notifyOnRequestErrorHappen(RequestException exception) {
        if (exception.getType() == 5) {
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        } else {
            String errorMessage = getString(R.string.server_error);

            if (exception.getType() == 1 && exception.getStatusCode() == 404) {
                errorMessage = getString(R.string.not_found);
            }

            Log.e(LOG_TAG, exception.getType() + " " + exception.getMessage() + " " + exception.getStatusCode() + " " + exception.getUrl());
            CrashReporter.sendException(exception);

            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }


    /*
        DIALOGS
     */

    private void showDownloadDialog() {
        showDownloadDialog(false);
    }

    /**
     * Replaces any dialog already under the tag so at most one download dialog is showing; it is
     * not cancelable by default, so the download callback is what closes it.
     */
    private void showDownloadDialog(boolean isCancelable) {
        ProgressDialogFragment downloadDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);

        if (downloadDialog != null) {
            downloadDialog.dismissAllowingStateLoss();
        }
        Bundle dialogArguments = new Bundle();
        dialogArguments.putString("message", getString(R.string.downloading));

        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(dialogArguments);
        dialog.setCancelable(isCancelable);

        dialog.show(getFragmentManager(), DOWNLOAD_DIALOG_TAG);
    }

    private void dismissDownloadDialog() {
        ProgressDialogFragment downloadDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);

        if (downloadDialog != null) {
            downloadDialog.dismissAllowingStateLoss();
        }
    }
    /**
     * Any button counts as closing; the flag is saved so the dialog is not shown again after
     * recreation.
     */
    private DialogInterface.OnClickListener onFirstClientDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int clickedButton) {
            isFirstClientDialogWasClosed = true;
        }
    };

    private void showFirstClientDialog() {
        // A dialog already restored under this tag is left in place instead of stacking a second
        // one.
        if ((AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_FIRST_CLIENT) != null) {
            return;
        }

        Bundle newDialogArguments = new Bundle();
        newDialogArguments.putString("title", getString(R.string.woohoo));
        newDialogArguments.putString("message", getString(R.string.created_first_client));
        newDialogArguments.putString("btn_positive", getString(R.string.ok));

        AlertDialogFragment newDialog = new AlertDialogFragment();
        newDialog.setArguments(newDialogArguments);
        newDialog.setOnClickListener(onFirstClientDialogClickListener);
        newDialog.show(getActivity().getFragmentManager(), DIALOG_TAG_FIRST_CLIENT);
    }

    /*
        REFRESH COMPONENTS
     */

    private void refreshPinGpsLocationNotification() {
        // Leaves the notification untouched when the device has no GPS. FINISHED_SUCCESS hides it;
        // NOT_STARTED shows it idle only when the sales point has no stored location;
        // GETTING_LOCATION shows progress while the service runs.
        if(!Utils.isGpsAvailable(getSalesApplication())) return;

        SalesPointLocationPinState pinState = salesPointLocationPinningStatePrefs.getSalesPointPinningState(getArguments().getString(EXTRA_SALES_POINT_ID));

        if (pinState == SalesPointLocationPinState.FINISHED_SUCCESS) {
            viewHolder.notificationPinGpsLocation.setVisibility(View.GONE);
        } else if (pinState == SalesPointLocationPinState.NOT_STARTED) {
            if(loadedData.salesPoint.getLocation() != null) {
                viewHolder.notificationPinGpsLocation.setVisibility(View.GONE);
            } else {
                viewHolder.notificationPinGpsLocation.setVisibility(View.VISIBLE);
                viewHolder.notificationPinGpsLocation.showProgressView(false);
            }
        } else if (pinState == SalesPointLocationPinState.GETTING_LOCATION) {
            if(locationServiceHelper.isServiceRunning()) {
                viewHolder.notificationPinGpsLocation.setVisibility(View.VISIBLE);
                viewHolder.notificationPinGpsLocation.showProgressView(true);
            } else {
                // The service is no longer running, so a stored GETTING_LOCATION is stale;
                // clearing it and calling again shows the notification for the cleared state.
                salesPointLocationPinningStatePrefs.clearSalesPointPinningState(loadedData.salesPoint.getSalesPointId());
                refreshPinGpsLocationNotification();
            }
        } else {
            // Any other state also shows the notification with its progress view.
            viewHolder.notificationPinGpsLocation.setVisibility(View.VISIBLE);
            viewHolder.notificationPinGpsLocation.showProgressView(true);
        }
    }

    private void initFunctionButtonsAdapter() {
        // Builds the action buttons from the feature flags; listed-form buttons are appended later
        // by refreshListedSurveys.
        actionButtonsAdapter = new FunctionButtonsAdapterIn(viewHolder.actionButtonsContainer, getActivity());
        addActionButtonsToButtonsAdapter();
        actionButtonsAdapter.notifyDataSetChanged();
    }

    private void initFormHeadsAdapter() {
        formHeadsAdapter = new FormHeadsAdapter(viewHolder.surveysContainer);
        formHeadsAdapter.setOnFormItemClickListener(this);
    }

    private void initRevaluationHeadsAdapter() {
        revaluationHeadAdapter = new RevaluationHeadAdapter(viewHolder.revaluationsContainer);
        revaluationHeadAdapter.setOnRevaluationHeadItemClickListener(this);
    }

    private void startDataLoading() {
        // Cancels a load still running so an older snapshot cannot overwrite a newer one.
        if (dataLoader != null)
            dataLoader.cancel(true);

        dataLoader = new DataLoader();
        dataLoader.execute();
    }

    /**
     * Dialogs recreated by the activity's fragment manager come back without this fragment's
     * listener objects, so they are found by tag and rebound on every resume.
     */
    private void registerListeners() {
        viewHolder.notificationPinGpsLocation.setOnNotificationButtonClickedListener(this);

        AlertDialogFragment firstClientDialog = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_FIRST_CLIENT);
        if (firstClientDialog != null) firstClientDialog.setOnClickListener(onFirstClientDialogClickListener);

        AlertDialogFragment finishVisitDialog = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_REALLY_QUIT);
        if (finishVisitDialog != null) finishVisitDialog.setOnClickListener(onFinishVisitDialogListener);

        AlertDialogFragment cantStartVisitDialog = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_CANT_START_VISIT);
        if (cantStartVisitDialog != null) cantStartVisitDialog.setOnClickListener(onCantStartVisitDialogListener);
    }

    private void onCashReceiptDocumentButtonClicked() {
        // Settles the visit first; CashReceiptActivity receives the sales point id and the visit
        // id, which may be null.
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(String visitId) {
                Intent cashReceiptIntent = new Intent(getActivity(), CashReceiptActivity.class);
                cashReceiptIntent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
                cashReceiptIntent.putExtra("visitid", visitId);
                startActivity(cashReceiptIntent);
            }
        });
    }

    /**
     * OOS document: visit first, then price list; the picked position indexes getPricelistsObjects
     * because pickPriceListId lists the names in that order.
     */
    private void onOOSDocumentButtonClicked() {
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(final String visitId) {
                pickPriceListId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        String pricelistId = loadedData.salesPoint.getPricelistsObjects().get(position).getPricelistId();
                        String divisionId = loadedData.salesPoint.getPricelistsObjects().get(position).getDivisionId();

                        Intent documentDetailsActivityIntent = new Intent(getActivity(), DocumentDetailsActivity.class);
                        documentDetailsActivityIntent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
                        documentDetailsActivityIntent.putExtra("divisionid", divisionId);
                        documentDetailsActivityIntent.putExtra("pricelistid", pricelistId);
                        documentDetailsActivityIntent.putExtra("visitid", visitId);
                        documentDetailsActivityIntent.putExtra("oosdocumentid", "");

                        startActivity(documentDetailsActivityIntent);
                    }
                });
            }
        });

        // Logged as soon as the button is pressed, even if the user then cancels the visit
        // question or the price list choice.
        IntercomUtils.Event.createdDraftOOS(loadedData.salesPoint, loadedData.client);
    }

    /**
     * Same flow as the OOS button, but the extra opens DocumentDetailsActivity for a price check
     * document.
     */
    private void onPriceCheckDocumentButtonClicked() {
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(final String visitId) {
                pickPriceListId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        String pricelistId = loadedData.salesPoint.getPricelistsObjects().get(position).getPricelistId();
                        String divisionId = loadedData.salesPoint.getPricelistsObjects().get(position).getDivisionId();

                        Intent documentDetailsActivityIntent = new Intent(getActivity(), DocumentDetailsActivity.class);
                        documentDetailsActivityIntent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
                        documentDetailsActivityIntent.putExtra("divisionid", divisionId);
                        documentDetailsActivityIntent.putExtra("pricelistid", pricelistId);
                        documentDetailsActivityIntent.putExtra("visitid", visitId);
                        documentDetailsActivityIntent.putExtra("pricecheckdocumentid", "");

                        startActivity(documentDetailsActivityIntent);
                    }
                });
            }
        });

        IntercomUtils.Event.createdDraftOOS(loadedData.salesPoint, loadedData.client);
    }

    /**
     * Photo document: visit first, then division; the division id is stored in a field because the
     * photo returns through onActivityResult.
     */
    private void onPhotoDocumentButtonClicked() {
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(final String visitId) {
                pickDivisionId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        // pickDivisionId passes the division name, so it is mapped back to its id
                        // through salesPointDivisionNames.
                        selectedActivityIdOnPhotoTaking = Utils.getKeyByValue(loadedData.salesPointDivisionNames, value);
                        startTakingPhoto(selectedActivityIdOnPhotoTaking, visitId);
                    }
                });
            }
        });
    }

    /**
     * Task creation does not ask about the visit; it only needs a division.
     */
    private void onTaskDocumentButtonClicked() {
        pickDivisionId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
            @Override
            public void onDialogItemClicked(String value, int position) {
                String divisionId = Utils.getKeyByValue(loadedData.salesPointDivisionNames, value);
                startingCreatingTask(divisionId);
            }
        });

    }

    private void onClientPromotionsButtonClicked() {
        // Opens the price list picking screen with an extra telling it to show this client's
        // promotions.
        Intent showClientPromotions = new Intent(getCustomActivity(), PriceListPickingActivity.class);
        showClientPromotions.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
        showClientPromotions.putExtra("startclientpromotionsfragment", true);
        startActivity(showClientPromotions);
    }

    private void startingCreatingTask(String divisionId) {

        Intent createTaskIntent = new Intent(getActivity(), TaskActivity.class);

        createTaskIntent.putExtra("divisionid", divisionId);
        createTaskIntent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));

        startActivity(createTaskIntent);
    }

    /**
     * Needs a camera app; without one a toast is shown and no photo flow starts.
     */
    private void startTakingPhoto(String activityId, String visitId) {
        // check for camera app

        if (PhotoTaker.isCameraAppExists(getActivity())) {
            Bundle extras = new Bundle();
            // Extras tell PhotoCommentActivity where to store the picture and which division,
            // group and visit it belongs to; the metadata id comes back in onActivityResult.
            extras.putString("photo_location", "pictures/clientScope");
            extras.putString("activity_id", activityId);
            extras.putString("group", "photo");
            extras.putString("visitid", visitId);

            Intent takePhotoIntent = new Intent(getActivity(), PhotoCommentActivity.class);
            takePhotoIntent.putExtras(extras);
            startActivityForResult(takePhotoIntent, REQUEST_CODE_PHOTO_ACTIVITY);
        } else {
            Toast.makeText(getActivity(), R.string.no_camera_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps in the new snapshot and rebuilds the whole screen from it; called from DataLoader on
     * every resume.
     */
    private void onDataLoaded(LoadedData data) {
        loadedData = data;
        isDataLoaded = true;

        // The activity title shows the client name.
        getActivity().setTitle(loadedData.client.getName());

        refreshVisitNotification();
        refreshSurveys();
        refreshListedSurveys();
        refreshRevaluations();
        refreshReminders();
        refreshTasks();
        refreshTaskResults();

        // initComponents must come before restoreWebPageState and refreshWebButtons, which both
        // use the manager it creates.
        setCustomerDetails();
        initComponents();
        restoreWebPageState();
        refreshWebButtons();

        // Starts the calendar visit load now that loadedData.salesPoint exists.
        loadVisits();

        // The distance label needs the sales point's coordinates; a single location is requested
        // under "loc_for_sp", and a last known location, fetched with argument 60000, is shown
        // straight away if one exists.
        if (loadedData.salesPoint.getLocation() != null) {
            LocationPickInstructions instructions = new LocationPickInstructions();
            instructions.singleLocation = true;
            instructions.maxTimeToWait = 120000;
            instructions.accuracy = 100;
            instructions.requestId = "loc_for_sp";

            locationTracker.listenForLocations(instructions, onLocationStateChangedListener);

            currentLocation = locationTracker.getLastKnownLocation(1000 * 60);
            if(currentLocation != null) {
                refreshDistance();
            }
        }

        // Runs last because it reads the sales point's stored location from the new snapshot.
        refreshPinGpsLocationNotification();
    }

    /**
     * Connects the visit bar's start and end buttons and shows the bar as the settings say.
     */
    private void initVisitView() {
        viewHolder.visitNotificationView.setOnVisitNotificationViewButtonClickedListener(onVisitNotificationViewButtonClickedListener);
        refreshVisitNotification();
    }

    /**
     * Hides the bar entirely when visits are off; otherwise shows it as started exactly when this
     * sales point has an open visit document.
     */
    private void refreshVisitNotification() {
        boolean isVisitEnabled = getSettingsPreferences().getSettings().isVisitEnabled;

        if (isVisitEnabled) {
            viewHolder.visitNotificationView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.visitNotificationView.setVisibility(View.GONE);
            return;
        }

        if (loadedData.visitDocument != null) {
            viewHolder.visitNotificationView.setStarted(true);
        } else {
            viewHolder.visitNotificationView.setStarted(false);
        }
    }

    /**
     * Does nothing with surveys switched off; the title is put at the top of the container only
     * when there are forms.
     */
    private void refreshSurveys() {
        if(!isSurveysFunctionEnabled) return;

        refreshSurveyAdapter();

        if (!loadedData.formHeads.isEmpty()) {
            SimpleTitleView title = new SimpleTitleView(getActivity());
            title.setText(getString(R.string.surveys));
            viewHolder.surveysContainer.addView(title, 0);
        }
    }

    /**
     * Guards against adding listed-form buttons twice to the same adapter; reset in onViewCreated
     * when the adapter is rebuilt.
     */
    private boolean listedSurveyButtonsAdded = false;

    private void refreshListedSurveys() {
        // Runs from onViewCreated and from each onDataLoaded, but adds buttons only once per view
        // and only when listed forms exist.
        if (!CollectionUtils.isEmpty(loadedData.listedFormHeads) && !listedSurveyButtonsAdded) {
            for (final FormDao.FormHead form : loadedData.listedFormHeads) {
                View itemView = actionButtonsAdapter.addButton();

                ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
                TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

                imageView.setImageResource(R.drawable.ic_listedform);
                titleView.setText(form.name);

                // Tagged with the form's String id rather than an int, which is why the button
                // gets its own listener below instead of this fragment's onClick.
                itemView.setTag(form.id);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
                            @Override
                            public void handleCallback(String visitId) {
                                Intent listedFormIntent = new Intent(getContext(), ListedFormItemsActivity.class);
                                listedFormIntent.putExtra("formid", form.id);
                                listedFormIntent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
                                startActivity(listedFormIntent);
                            }
                        });
                    }
                });
            }

            actionButtonsAdapter.notifyDataSetChanged();
            listedSurveyButtonsAdded = true;
        }
    }

    private void refreshRevaluations() {
        // Fills the adapter and adds a title at the top only when revaluations are waiting for
        // approval.
        refreshRevaluationAdapter();

        if (!loadedData.revaluationHeads.isEmpty()) {
            SimpleTitleView title = new SimpleTitleView(getActivity());
            title.setText(getString(R.string.revaluations_waiting_for_aproval).toUpperCase());
            viewHolder.revaluationsContainer.addView(title, 0);

            viewHolder.revaluationsContainer.invalidate();
        }
    }

    /**
     * Rebuilt from scratch on each load: cleared, left empty with no reminders, otherwise filled
     * and given a title at the top.
     */
    private void refreshReminders() {
        viewHolder.remindersContainer.removeAllViews();

        if (Utils.isCollectionEmpty(loadedData.reminders)) {
            return;
        }

        ClientRemindersAdapter adapter = new ClientRemindersAdapter(viewHolder.remindersContainer);
        adapter.setOnReminderClickListener(this);
        adapter.setReminders(loadedData.reminders);
        adapter.notifyDataSetChanged();

        SimpleTitleView title = new SimpleTitleView(getActivity());
        title.setText(getString(R.string.reminders).toUpperCase());
        viewHolder.remindersContainer.addView(title, 0);

        viewHolder.remindersContainer.invalidate();
    }

    /**
     * Rebuilt like the reminders; the adapter is kept in a field so TaskSentEvent can update a row
     * without a reload.
     */
    private void refreshTasks() {
        viewHolder.tasksContainer.removeAllViews();

        if (Utils.isCollectionEmpty(loadedData.taskHeads)) {
            return;
        }

        tasksAdapter = new TasksAdapter(viewHolder.tasksContainer);
        tasksAdapter.setOnTaskClickedListener(this);
        tasksAdapter.setTasks(loadedData.taskHeads);
        tasksAdapter.notifyDataSetChanged();

        SimpleTitleView title = new SimpleTitleView(getActivity());
        title.setText(getString(R.string.tasks).toUpperCase());
        viewHolder.tasksContainer.addView(title, 0);

        viewHolder.tasksContainer.invalidate();
    }

    /**
     * Same rebuild for completed tasks.
     */
    private void refreshTaskResults() {
        viewHolder.taskResultContainer.removeAllViews();

        if (Utils.isCollectionEmpty(loadedData.taskResultHeads)) {
            return;
        }

        TaskResultsAdapter adapter = new TaskResultsAdapter(viewHolder.taskResultContainer);
        adapter.setOnTaskResultClickedListener(this);

        adapter.setTaskResults(loadedData.taskResultHeads);
        adapter.notifyDataSetChanged();


        SimpleTitleView title = new SimpleTitleView(getActivity());
        title.setText(getString(R.string.completed_tasks).toUpperCase());
        viewHolder.taskResultContainer.addView(title, 0);

        viewHolder.taskResultContainer.invalidate();
    }

    /**
     * Forms filled today are passed as ids to dim, so the adapter can mark them without removing
     * them.
     */
    private void refreshSurveyAdapter() {
        formHeadsAdapter.setFormHeads(loadedData.formHeads);
        formHeadsAdapter.setDimmedFormIds(loadedData.todayFilledSurveyIds);
        formHeadsAdapter.notifyDataSetChanged();
    }

    private void refreshRevaluationAdapter() {
        revaluationHeadAdapter.setRevaluationHead(loadedData.revaluationHeads);
        revaluationHeadAdapter.notifyDataSetChanged();
    }

    /**
     * Adds buttons in a fixed order: order, revaluation, return, photo, task, cash receipt, OOS,
     * price check and promotions. The first six follow flags read in onCreate; the last three read
     * settings at call time.
     */
    private void addActionButtonsToButtonsAdapter() {
        if (isOrderDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_order);
            titleView.setText(R.string.btn_make_order);

            itemView.setTag(ORDER_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (isRevaluationDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_revaluation);
            titleView.setText(R.string.btn_revaluation_document);

            itemView.setTag(REVALUATION_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (isReturnDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_return);
            titleView.setText(R.string.btn_return_document);

            itemView.setTag(RETURN_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (isPhotoDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_action_photo);
            titleView.setText(R.string.document_photo);

            itemView.setTag(PHOTO_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (isTaskDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_taskdocument);
            titleView.setText(getString(R.string.task).toUpperCase());

            itemView.setTag(TASK_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (isCashReceiptDocumentFunctionEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_cashreceipt);
            titleView.setText(R.string.document_cash_receipt);

            itemView.setTag(CASH_RECEIPT_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (getSettingsPreferences().getSettings().isOOSDocumentEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_oosdocument);
            titleView.setText(getString(R.string.document_oos));

            itemView.setTag(OOS_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (getSettingsPreferences().getSettings().isPriceCheckDocumentEnabled) {
            View itemView = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_pricecheckdocument);
            titleView.setText(getString(R.string.document_price_check));

            itemView.setTag(PRICE_CHECK_DOCUMENT_BTN_ID);
            itemView.setOnClickListener(this);
        }

        if (getSettingsPreferences().getSettings().isClientPromotionWindowEnabled) {
            View promotionsButton = actionButtonsAdapter.addButton();

            ImageView imageView = (ImageView) promotionsButton.findViewById(R.id.iv_image);
            TextView titleView = (TextView) promotionsButton.findViewById(R.id.tv_title);

            imageView.setImageResource(R.drawable.ic_discount);
            titleView.setText(getString(R.string.promotions_list).toUpperCase());

            promotionsButton.setTag(CLIENT_PROMOTIONS_BTN_ID);
            promotionsButton.setOnClickListener(this);
        }
    }

    /**
     * Retries the visit load on resume when an earlier one did not complete; skipped after a load
     * finished.
     */
    private void loadVisitsIfNotLoaded() {
        if(isVisitsLoaded) return;

        if (loadedData.salesPoint != null) {
            // A loader still running is left alone.
            if (visitsLoader == null || visitsLoader.getStatus() == AsyncTask.Status.FINISHED) {
                loadVisits();
            }
        }
    }

    /**
     * Refreshes today's filled-form ids after the first load has finished and forms exist; runs
     * next to the full reload started by onResume.
     */
    private void refreshSurveysStatesIfNeeded() {
        if(isDataLoaded) {
            if(!Utils.isCollectionEmpty(loadedData.formHeads)) {
                surveyStatesLoader = new SurveyStatesLoader();
                surveyStatesLoader.execute();
            }
        }
    }

    /**
     * Needs loadedData.salesPoint; the isVisitsLoading flag, cleared by VizitsLoader's
     * onPostExecute or onCancelled, keeps a second call from starting while one runs.
     */
    private void loadVisits() {
        if(isVisitsLoading) return;
        isVisitsLoading = true;

        HashMap<String, Object> map = new HashMap<>();
        map.put(VizitsLoader.ARG_SALES_POINT_ID, loadedData.salesPoint.getSalesPointId());

        if (visitsLoader != null) {
            visitsLoader.cancel(true);
        }

        visitsLoader = new VizitsLoader();
        visitsLoader.execute(map);
    }

    /**
     * Coordinates win over the address: latitude 54.7 and longitude 25.3 give
     * geo:0,0?q=loc:54.7,25.3; otherwise the encoded address is the query. Without a map app a
     * toast is shown.
     */
    private void showSalesPointAddressOnMap() {
        try {
            String location;
            Intent intent;

            if (loadedData.salesPoint.getLocation() != null) {
                double lat = loadedData.salesPoint.getLocation().getLatitude();
                double lng = loadedData.salesPoint.getLocation().getLongitude();

                location = "q=loc:" + lat + "," + lng;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?" + location));
            } else {
                location = "q=" + Uri.encode(loadedData.salesPoint.getAddress());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?" + location));
            }

            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.toast_no_google_maps_activity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True while a pin request is running or after one succeeded; a GETTING_LOCATION state with
     * the service stopped counts as false.
     */
    public boolean isSalesPointGpsLocationPinning(String salesPointId) {
        SalesPointLocationPinState pinState = salesPointLocationPinningStatePrefs.getSalesPointPinningState(salesPointId);

        if (pinState == SalesPointLocationPinState.GETTING_LOCATION) {
            return locationServiceHelper.isServiceRunning();
        } else return pinState == SalesPointLocationPinState.FINISHED_SUCCESS;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the call itself is placed by the
     * user.
     */
    private void callToClient() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + loadedData.salesPoint.getPhone()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.toast_no_phone_activity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A mailto URI built from the sales point email; without an app to handle it a toast is shown.
     */
    private void callEmailWritingApp() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", loadedData.salesPoint.getEmail(), null));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.email_app_not_found), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The label is found through the activity because setCustomerDetails inflates it into the
     * details block; with no label or no device location nothing changes. A converted distance of
     * 12.34 shows as "12.3" plus the unit string.
     */
    private void refreshDistance() {
        TextView distanceTextView = (TextView) getActivity().findViewById(R.id.atv_distance);

        if (distanceTextView == null) return;
        if (currentLocation == null) return;

        if (loadedData.salesPoint == null || loadedData.salesPoint.getLocation() == null) {
            distanceTextView.setVisibility(View.GONE);
        } else {
            distanceTextView.setVisibility(View.VISIBLE);

            boolean isMiles = application.getConfigurationPreferences().isDistanceUnitsIsMiles();
            String mediumName = getString(isMiles ? R.string.ml : R.string.km);

            double meters = SmartLocationUtils.getDistanceBetweenCoordinates(currentLocation, loadedData.salesPoint.getLocation());
            double distance = isMiles ? ObjectConverter.metersToMiles(meters) : ObjectConverter.metersToKilometers(meters);

            distanceTextView.setText(distanceFormat.format(distance) + " " + mediumName);
        }
    }

    private void setCustomerDetails() {
        // The details item is inflated only on the first load and reused later; its rows are
        // rebuilt on every load.
        LinearLayout customerInfoLayout = (LinearLayout) mainView.findViewById(R.id.customer_details_layout);
        View salesPointDetailsView = customerInfoLayout.findViewById(R.id.fl_customer_details);

        if (salesPointDetailsView == null)
            salesPointDetailsView = inflater.inflate(R.layout.item_customer_details, (LinearLayout) customerInfoLayout.findViewById(R.id.ll_customer_details_container), true);

        View findOnMap = salesPointDetailsView.findViewById(R.id.ll_find_on_map);
        View callToSp = salesPointDetailsView.findViewById(R.id.iv_call);
        View writeEmail = salesPointDetailsView.findViewById(R.id.iv_write_email);
        TextView distanceTextView = (TextView) salesPointDetailsView.findViewById(R.id.atv_distance);
        ViewGroup detailsContainer = (ViewGroup) salesPointDetailsView.findViewById(R.id.ll_client_details_container);
        ViewGroup tagsContainer = (ViewGroup) inflater.inflate(R.layout.item_client_details_tags, detailsContainer, false);
        tagsContainer = (ViewGroup) tagsContainer.findViewById(R.id.tags_container);
        detailsContainer.removeAllViews();


        SalesPoint selectedSalesPoint = loadedData.salesPoint;
        List<Tag> tags = loadedData.salesPointTags;

        // Hidden until both a device location and sales point coordinates exist; refreshDistance
        // fills in the text later.
        if (currentLocation == null || selectedSalesPoint.getLocation() == null) {
            distanceTextView.setVisibility(View.GONE);
        } else {
            distanceTextView.setVisibility(View.VISIBLE);
        }

        // Grows by 80 for each visible action; with map, call and email all shown it reaches 240
        // dp, converted to pixels below.
        int minLayoutSize = 0;

        if (Utils.isStringEmpty(selectedSalesPoint.getAddress()) && selectedSalesPoint.getLocation() == null) {
            findOnMap.setVisibility(View.GONE);
        } else {
            findOnMap.setVisibility(View.VISIBLE);
            findOnMap.setOnClickListener(this);

            minLayoutSize += DEFAULT_ACTION_BUTTON_HEIGHT;
        }

        // Rows in order: client name in bold, address, tags, a spacer, then the labelled sales
        // point id, contact, phone and email.
        if(!Utils.isStringEmpty(selectedSalesPoint.getClient().getName())) {
            addDetailsView(detailsContainer, null, selectedSalesPoint.getClient().getName(), true);
        }

        if(!Utils.isStringEmpty(selectedSalesPoint.getAddress())) {
            addDetailsView(detailsContainer, null, selectedSalesPoint.getAddress(), false);
        }

        if (!Utils.isCollectionEmpty(tags)) {
            addTagsView(detailsContainer, tags);
        }

        // Spacer of the default list padding separates the name block from the labelled rows.
        Space space = new Space(getActivity());
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.default_list_top_bottom_padding)));
        detailsContainer.addView(space);

        // The sales point id row is always present, since every loaded sales point has one.
        addDetailsView(detailsContainer, getString(R.string.posid), selectedSalesPoint.getSalesPointId(), false);


        if (!Utils.isStringEmpty(selectedSalesPoint.getContactPerson())) {
            addDetailsView(detailsContainer, getString(R.string.contact_person), selectedSalesPoint.getContactPerson(), false);
        }

        if (!Utils.isStringEmpty(selectedSalesPoint.getPhone())) {
            addDetailsView(detailsContainer, getString(R.string.phone), selectedSalesPoint.getPhone(), false);

            callToSp.setVisibility(View.VISIBLE);
            callToSp.setOnClickListener(this);
            minLayoutSize += DEFAULT_ACTION_BUTTON_HEIGHT;
        } else {
            callToSp.setVisibility(View.GONE);
        }

        if (!Utils.isStringEmpty(selectedSalesPoint.getEmail())) {
            addDetailsView(detailsContainer, getString(R.string.email), selectedSalesPoint.getEmail(), false);

            writeEmail.setVisibility(View.VISIBLE);
            writeEmail.setOnClickListener(this);
            minLayoutSize += DEFAULT_ACTION_BUTTON_HEIGHT;
        } else {
            writeEmail.setVisibility(View.GONE);
        }

        // The minimum height keeps the block tall enough for the action icons beside it.
        detailsContainer.setMinimumHeight((int) Utils.convertDpToPixel(minLayoutSize, getActivity()));

        // addDetailsView skips null or empty values, so these rows appear only when set.
        addDetailsView(detailsContainer, getString(R.string.shop_chain), selectedSalesPoint.getShopChain(), false);
        addDetailsView(detailsContainer, getString(R.string.region), selectedSalesPoint.getRegion(), false);

        List<View> activitiesAndPricelists = new ArrayList<>();

        // One card per division line; DataLoader has already added lines for divisions that have
        // only KPIs and filled empty names with ids.
        for (DivisionClientLine lineClient : loadedData.divisionClientLines) {
            View pricelistAndCreditInfoItem = inflater.inflate(R.layout.customer_details_pricelist_credit_item, null);
            View blockedFlagView = pricelistAndCreditInfoItem.findViewById(R.id.fl_blocked_flag);
            View creditLayout = pricelistAndCreditInfoItem.findViewById(R.id.ll_credit_details);
            TextView salesPointTypeView = (TextView) pricelistAndCreditInfoItem.findViewById(R.id.tv_type_name);
            TextView pricelistNameView = (TextView) pricelistAndCreditInfoItem.findViewById(R.id.tv_pricelist_name);
            TextView creditLimit = (TextView) pricelistAndCreditInfoItem.findViewById(R.id.tv_credit_limit);
            TextView availableBalanceView = (TextView) pricelistAndCreditInfoItem.findViewById(R.id.tv_available_balance);
            AdvancedFrameLayout afl_divider_long_bottom = (AdvancedFrameLayout) pricelistAndCreditInfoItem.findViewById(R.id.afl_divider_long_bottom);
            FrameLayout divider_long_top = (FrameLayout) pricelistAndCreditInfoItem.findViewById(R.id.afl_divider_long_top);
            ViewGroup customKpisContainer = (ViewGroup) pricelistAndCreditInfoItem.findViewById(R.id.custom_kpis_container);

            pricelistNameView.setText(lineClient.divisionName);

            // Blocked lines get the flag and the warning colours; delayed lines get the colours
            // without the flag; others hide the top divider and the flag.
            if (lineClient.blocked) {
                blockedFlagView.setVisibility(View.VISIBLE);

                divider_long_top.setVisibility(View.VISIBLE);
                afl_divider_long_bottom.setBackgroundColor(getResources().getColor(R.color.blocked_hard));
                pricelistAndCreditInfoItem.setBackgroundColor(getResources().getColor(R.color.blocked_light));
            } else if(lineClient.delayed) {
                divider_long_top.setVisibility(View.VISIBLE);
                afl_divider_long_bottom.setBackgroundColor(getResources().getColor(R.color.blocked_hard));
                pricelistAndCreditInfoItem.setBackgroundColor(getResources().getColor(R.color.blocked_light));

                blockedFlagView.setVisibility(View.GONE);
            } else {
                divider_long_top.setVisibility(View.GONE);
                blockedFlagView.setVisibility(View.GONE);
            }

            // The credit section hides only when both values are null; with one set, only that
            // text is filled.
            if (lineClient.creditLimit == null && lineClient.availableCredit == null) {
                creditLayout.setVisibility(View.GONE);
            } else {
                creditLayout.setVisibility(View.VISIBLE);

                // Amount and session currency joined through the two_args string.
                if (lineClient.creditLimit != null)
                    creditLimit.setText(getString(R.string.two_args, utils.formatPrice(lineClient.creditLimit), getSettings().getSessionCurrency()));

                if (lineClient.availableCredit != null)
                    availableBalanceView.setText(getString(R.string.two_args, utils.formatPrice(lineClient.availableCredit), getSettings().getSessionCurrency()));
            }

            if (!Utils.isStringEmpty(lineClient.type)) {
                salesPointTypeView.setVisibility(View.VISIBLE);
                salesPointTypeView.setText(getString(R.string.sales_point_type) + ": " + lineClient.type);
            } else {
                salesPointTypeView.setVisibility(View.GONE);
            }

            // KPIs are looked up by division id; a division without KPIs hides the container.
            List<CustomKpiDao.CustomKpiData> customKpis = loadedData.customKpisPerDivisionMap.get(lineClient.divisionId);

            if (Utils.isCollectionEmpty(customKpis)) {
                customKpisContainer.setVisibility(View.GONE);
            } else {
                customKpisContainer.setVisibility(View.VISIBLE);
                CustomKpisForCustomerAdapter customKpisAdapter = new CustomKpisForCustomerAdapter(customKpisContainer);
                customKpisAdapter.setData(customKpis);
                customKpisAdapter.notifyDataSetChanged();
            }

            activitiesAndPricelists.add(pricelistAndCreditInfoItem);
        }

        // Cleared on every load; the title is added only when at least one division card exists.
        LinearLayout plsContainer = (LinearLayout) customerInfoLayout.findViewById(R.id.ll_activities_container);
        plsContainer.removeAllViews();

        if (activitiesAndPricelists.size() > 0) {

            SimpleTitleView title = new SimpleTitleView(getActivity());
            title.setText(getString(R.string.activities_cap));
            plsContainer.addView(title);

            for (View item : activitiesAndPricelists) {
                plsContainer.addView(item);
            }
        }

    }

    /**
     * Rows with null or empty text are skipped; a title becomes a "title: text" prefix, and bold
     * rows also get the list text colour.
     */
    private void addDetailsView(ViewGroup detailsContainer, String title, String text, boolean isTextBold) {
        if (text == null || text.isEmpty()) return;
        View detailsItem = inflater.inflate(R.layout.item_client_details_info, detailsContainer, false);

        AdvancedTextView textView = (AdvancedTextView) detailsItem.findViewById(R.id.tv_text);

        if(Utils.isStringEmpty(title)) {
            textView.setText(text);
        } else {
            textView.setText(title + ": " + text);
        }

        if(isTextBold) {
            textView.setFont("Roboto-Bold.ttf");
            textView.setTextColor(getResources().getColor(R.color.list_item_text_1));
        }

        detailsContainer.addView(detailsItem);
    }

    /**
     * One row holding every tag as "#name" followed by two spaces, coloured from the tag's colour
     * string with green_idle passed alongside it.
     */
    private void addTagsView(ViewGroup detailsContainer, List<Tag> tags) {
        if (tags == null || Utils.isCollectionEmpty(tags)) return;
        View tagsDetailsItem = inflater.inflate(R.layout.item_client_details_tags, detailsContainer, false);

        ViewGroup tagsContainer = (ViewGroup) tagsDetailsItem.findViewById(R.id.tags_container);
        tagsContainer.removeAllViews();

        for (Tag tag : tags) {
            AdvancedTextView tagView = new AdvancedTextView(tagsContainer.getContext());

            tagView.setTextColor(CatalogUtils.parseHexColor(tag.getColor(), getContext().getResources().getColor(R.color.green_idle)));
            tagView.setTextSize(14);
            tagView.setText("#" + tag.getName() + "  ");

            tagsContainer.addView(tagView);
        }

        detailsContainer.addView(tagsDetailsItem);
    }

    /**
     * Shows the visits calendar: a fresh title, and a new CaldroidFragment on the current month
     * with weeks starting on Monday, replacing any earlier calendar in the child fragment manager.
     */
    private void setVizitsInView() {
        LinearLayout calendarTitleContainer = (LinearLayout) mainView.findViewById(R.id.ll_visits_title_container);
        calendarTitleContainer.removeAllViews();
        viewHolder.calendarContainerLayout.setVisibility(View.VISIBLE);

        SimpleTitleView title = new SimpleTitleView(getActivity());
        title.setText(getString(R.string.vizits));
        calendarTitleContainer.addView(title);

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0 while this argument is 1-based, so March gives MONTH 2 and
        // stores 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));

        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        caldroidFragment.setArguments(args);

        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.ll_calendar_container, caldroidFragment);
        // commitAllowingStateLoss schedules the transaction instead of running it at once and does
        // not throw if state was already saved.
        t.commitAllowingStateLoss();

        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {

            }

            @Override
            public void onChangeMonth(int month, int year) {
                super.onChangeMonth(month, year);
                // Builds a date in the shown month to look up its visits: month 3 sets
                // Calendar.MONTH to 2. Day 15 exists in every month, whereas keeping today's day,
                // say the 31st, would roll into the next month when the target month is shorter.
                Calendar resultCalendar = Calendar.getInstance(new Locale(Utils.getCorrectLanguage(application)));
                resultCalendar.set(Calendar.YEAR, year);
                resultCalendar.set(Calendar.DAY_OF_MONTH, 15);
                resultCalendar.set(Calendar.MONTH, month - 1);


                refreshCalendarVisits(resultCalendar.getTime());
            }

        };

        caldroidFragment.setCaldroidListener(listener);
    }

    /**
     * Maps each date to a colour resource: true becomes blue_iddle, false or null becomes
     * green_idle.
     */
    private HashMap<Date, Integer> makeDatesWithResourcesMap(Map<Date, Boolean> datesMap) {
        HashMap<Date, Integer> result = new HashMap<>();

        for (Date d : datesMap.keySet()) {
            if(datesMap.get(d) != null && datesMap.get(d))
                result.put(d, R.color.blue_iddle);
            else
                result.put(d, R.color.green_idle);
        }

        return result;
    }

    /*
        PRICE LIST
     */

    private void onRevaluationButtonClicked() {
        // Revaluation: visit first, then price list; the sales point is captured before the picker
        // so the position is read from the same list.
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(String visitId) {
                final SalesPoint salesPoint = loadedData.salesPoint;
                pickPriceListId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        String pricelistId = salesPoint.getPricelistsObjects().get(position).getPricelistId();
                        createAndOpenRevaluationDocument(pricelistId, visitId);
                    }
                });
            }
        });
    }

    private void onReturnDocumentButtonClicked() {
        // Return document: same visit and price list flow as the revaluation button.
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(String visitId) {
                final SalesPoint salesPoint = loadedData.salesPoint;
                pickPriceListId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        String pricelistId = salesPoint.getPricelistsObjects().get(position).getPricelistId();
                        createAndOpenReturnDocument(pricelistId, visitId);
                    }
                });
            }
        });
    }

    /**
     * Takes the division from the chosen price list in loadedData.priceLists, stores the return
     * document linked to the visit, and opens it by id.
     */
    private void createAndOpenReturnDocument(String pricelistId, String visitId) {
        PriceList priceList = PriceListUtils.getPriceListByIdFromCollection(loadedData.priceLists, pricelistId);
        ReturnDocument returnDocument = ReturnDocumentUtils.createReturnDocument(getSalesApplication(), loadedData.salesPoint.getSalesPointId(), pricelistId, priceList.getDivisionId());
        returnDocument.setVisitId(visitId);

        getObjectManager().getHelper().getReturnDocumentDao().createReturnDocument(returnDocument);

        openReturnDocument(returnDocument.getDocumentId());
    }

    private void openReturnDocument(String returnDocumentId) {
        Intent returnDocumentIntent = new Intent(getActivity(), DocumentDetailsActivity.class);
        returnDocumentIntent.putExtra("return_document_id", returnDocumentId);
        startActivity(returnDocumentIntent);
    }

    /**
     * Order: visit first, then price list, then gotoOrderWindow stores the documents and opens the
     * order.
     */
    public void onCreateOrderButtonClicked() {
        showCreateDocumentWithoutVisitDialog(new Callback<String>() {
            @Override
            public void handleCallback(String visitId) {
                pickPriceListId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        String pricelistId = loadedData.salesPoint.getPricelistsObjects().get(position).getPricelistId();
                        gotoOrderWindow(pricelistId, visitId);
                    }
                });
            }
        });
    }

    /**
     * Calls the listener with a position into getPricelistsObjects: at once with one price list,
     * after a dialog listing the names in the same order with several. Listeners must use the
     * position, since the single-list case passes the price list id as the value rather than a
     * name.
     */
    private void pickPriceListId(StringListSimpleDialogFragment.OnDialogItemClickListener onDialogItemClickListener) {
        SalesPoint selectedSalesPoint = loadedData.salesPoint;

        if (selectedSalesPoint == null)
            return;

        if (Utils.isCollectionEmpty(selectedSalesPoint.getPricelistsObjects())) {
            Toast.makeText(getActivity(), getString(R.string.toast_no_pricelists), Toast.LENGTH_LONG).show();
        } else if (selectedSalesPoint.getPricelistsObjects().size() > 1) {
            final List<String> pricelistsNames = new ArrayList<>();

            for (PriceList priceList : selectedSalesPoint.getPricelistsObjects()) {
                pricelistsNames.add(priceList.getName());
            }

            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("title", getString(R.string.pricelists));
            dialogArgs.putStringArrayList("values_array_list", (ArrayList<String>) pricelistsNames);
            priceListPickingDialog = new StringListSimpleDialogFragment();
            priceListPickingDialog.setArguments(dialogArgs);

            priceListPickingDialog.setOnItemClickListener(onDialogItemClickListener);
            // Added with commitAllowingStateLoss; the field lets onPause dismiss it.
            getActivity().getFragmentManager().beginTransaction().add(priceListPickingDialog, "priceListPickingDialog").commitAllowingStateLoss();
        } else if (selectedSalesPoint.getPricelistsObjects().size() == 1) {
            String pricelistId = selectedSalesPoint.getPricelistsObjects().get(0).getPricelistId();

            onDialogItemClickListener.onDialogItemClicked(pricelistId, 0);
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_no_pricelists), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listeners get a division name and map it back with Utils.getKeyByValue; the single-division
     * case passes the name too, so the value means the same in both paths. A missing sales point
     * is reported to CrashReporter and nothing else happens.
     */
    private void pickDivisionId(final StringListSimpleDialogFragment.OnDialogItemClickListener onDialogItemClickListener) {
        if (loadedData.salesPoint == null) {
            CrashReporter.sendException(new NullPointerException("on method pickDivisionId salespoint object is null salesPointID " + getArguments().getString(EXTRA_SALES_POINT_ID)));
            return;
        }

        if (Utils.isMapEmpty(loadedData.salesPointDivisionNames)) {
            Toast.makeText(getActivity(), getString(R.string.toast_no_activities), Toast.LENGTH_LONG).show();
        } else if (loadedData.salesPointDivisionNames.size() > 1) {
            // Values of the division map become the dialog items, so the picked name is looked up
            // again in that map.
            final List<String> divisionNames = new ArrayList<>(loadedData.salesPointDivisionNames.values());

            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("title", getString(R.string.activities));
            dialogArgs.putStringArrayList("values_array_list", (ArrayList<String>) divisionNames);
            activitiesPickingDialog = new StringListSimpleDialogFragment();
            activitiesPickingDialog.setArguments(dialogArgs);

            activitiesPickingDialog.setOnItemClickListener(onDialogItemClickListener);
            getActivity().getFragmentManager().beginTransaction().add(activitiesPickingDialog, "activityPickingDialog").commitAllowingStateLoss();
        } else if (loadedData.salesPointDivisionNames.size() == 1) {
            final List<String> divisionNames = new ArrayList<>(loadedData.salesPointDivisionNames.values());
            onDialogItemClickListener.onDialogItemClicked(divisionNames.get(0), 0);
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_no_activities), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a stock document and an order linked to it in one database transaction, asks for a
     * location for the new order, and opens it.
     */
    private void gotoOrderWindow(String pricelistId, String visitId) {
        final SalesPoint salesPoint = loadedData.salesPoint;

        /*
            CREATE DOCUMENTS
         */

        SQLiteDatabase db = getObjectManager().getHelper().getReadableDatabase();

        // Both inserts commit together or not at all.
        db.beginTransactionNonExclusive();

        String orderProlongationId;

        try {
            /* Stock document */

            StockDocument stockDocument = StockDocumentUtils.createStockDocument(getSalesApplication(), salesPoint.getSalesPointId(), pricelistId);

            try {
                getObjectManager().getHelper().getStockDocumentDao().createStockDocument(stockDocument);
            } catch (DocumentRecreationException e) {
                CrashReporter.sendException(e);
                // Returning inside the try skips setTransactionSuccessful, so endTransaction in
                // finally rolls back and no order is opened.
                return;
            }

            /* Order */

            PriceList priceList = PriceListUtils.getPriceListByIdFromCollection(loadedData.priceLists, pricelistId);
            String divisionId = priceList.getDivisionId();

            // An order needs a division; without one the transaction rolls back and the error is
            // reported.
            if (Utils.isStringEmpty(divisionId)) {
                CrashReporter.sendException(new NullPointerException("On creating order division is null"));
                return;
            }

            Order order = Order.createOrder(salesPoint, salesPoint.getClient(), getSettings().getLogInPrefs().getUserName());
            order.setDivisionId(divisionId);
            order.setPriceListId(pricelistId);
            order.setStockDocumentId(stockDocument.getDocumentId());
            order.setVisitId(visitId);

            getObjectManager().getHelper().getOrderDao().createOrder(order);

            // Read inside the try so the id used below belongs to the committed order.
            orderProlongationId = order.getDocumentId();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        /* LOCATION */

        LocationTracker webTracker = new LocationTracker(getSalesApplication());
        // A single location is requested under the new order's id in group "order" and delivered
        // to LocationReceiver.
        LocationPickInstructions instructions = new LocationPickInstructions(orderProlongationId, 100);
        instructions.setRequestGroup("order");
        instructions.setSingleLocation(true);
        instructions.setIntentToFire(new Intent(getSalesApplication(), LocationReceiver.class));
        webTracker.listenForLocations(instructions);

        Intent orderDetailsIntent = new Intent(getActivity().getApplicationContext(), DocumentDetailsActivity.class);

        Bundle orderDetailsActivityBundle = new Bundle();
        orderDetailsActivityBundle.putString("order_id", orderProlongationId);

        orderDetailsIntent.putExtras(orderDetailsActivityBundle);
        startActivity(orderDetailsIntent);

        IntercomUtils.Event.createdDraftOrder(orderProlongationId, loadedData.salesPoint, loadedData.client);
    }

    /**
     * Needs loadedData.salesPoint; each call replaces the manager, so it is rebuilt on every load
     * and again before opening the web page.
     */
    private void initComponents() {
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.webView);
        webPageViewManager.setWebUrl(getSettings().getSalesPointUrl(loadedData.salesPoint.getSalesPointId()));
    }

    /**
     * Colours the visit days of the given month on the calendar from the visits attached to the
     * sales point by VizitsLoader.
     */
    private void refreshCalendarVisits(Date month) {
        Map<Date, Boolean> result = VisitsManager.getVisitDates(loadedData.salesPoint.getVisits(), month);
        HashMap<Date, Integer> dates = makeDatesWithResourcesMap(result);
        caldroidFragment.setBackgroundResourceForDates(dates);
    }

    /**
     * Stores a revaluation for the chosen price list's division and opens it; a sales point or
     * client that no longer exists gets client_no_longer_exists, any other load failure gets
     * action_cannot_be_performed, and nothing opens.
     */
    private void createAndOpenRevaluationDocument(String pricelistId, String visitId) {
        PriceList priceList = PriceListUtils.getPriceListByIdFromCollection(loadedData.priceLists, pricelistId);
        RevaluationDocument revaluationDocument = RevaluationDocument.createRevaluationDocument(getSalesApplication(), loadedData.salesPoint.getSalesPointId(), pricelistId, priceList.getDivisionId());
        revaluationDocument.setVisitId(visitId);

        try {
            getObjectManager().getHelper().getRevaluationDocumentDao().createRevaluationDocument(revaluationDocument);
        } catch (DataBaseDataLoadingException e) {
            int errorTextRes = R.string.client_no_longer_exists;

            switch (e.getDataLoadingType()) {
                case SALES_POINT:
                    errorTextRes = R.string.client_no_longer_exists;
                    break;
                case CLIENT:
                    errorTextRes = R.string.client_no_longer_exists;
                    break;
                default:
                    errorTextRes = R.string.action_cannot_be_performed;
                    break;
            }

            Toast.makeText(getActivity(), errorTextRes, Toast.LENGTH_LONG).show();
            return;
        }

        openRevaluationDocument(revaluationDocument.getDocumentId());
    }

    private void openRevaluationDocument(String documentId) {
        Intent revaluationDocumentIntent = new Intent(getActivity(), DocumentDetailsActivity.class);
        revaluationDocumentIntent.putExtra("revaluation_document_id", documentId);

        startActivity(revaluationDocumentIntent);
    }

    /**
     * Does nothing before the first load, when no manager exists.
     */
    private void saveWebPageAddress(Bundle oldInstanceState) {
        if (webPageViewManager != null) {
            webPageViewManager.saveInstanceState(oldInstanceState);
        }
    }

    /**
     * Uses the bundle from onCreate, so after recreation the web page comes back once the manager
     * is built in onDataLoaded.
     */
    private void restoreWebPageState() {
        if (webPageViewManager != null) {
            webPageViewManager.restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Builds the photo document from the division picked before the camera opened and the returned
     * metadata id, links it to the visit, and sends it.
     */
    private void onPhotoCommentTaken(long photoMetaDataId, String visitId) {
        String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);

        ClientPhotoDocument clientPhotoDocument = ClientPhotoDocumentUtils.createClientPhotoDocument(getSalesApplication(), salesPointId, selectedActivityIdOnPhotoTaking, photoMetaDataId);

        clientPhotoDocument.setVisitId(visitId);

        startSendingPhotoDocument(clientPhotoDocument, photoMetaDataId);
    }

    /**
     * Marks the document SENDING before storing it, flags the sales point as having reminders, and
     * queues the upload job.
     */
    private void startSendingPhotoDocument(ClientPhotoDocument clientPhotoDocument, long photoMetaDataId) {
        String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);

        clientPhotoDocument.setDocumentState(Order.State.SENDING);

        try {
            getObjectManager().getHelper().getClientPhotoDocumentDao().createClientPhotoDocument(clientPhotoDocument);
            // Updates reminder flags for just this one sales point.
            application.getObjectManager().getHelper().getDocumentDetailsDao().findAndSetSalesPointsWithReminders(CollectionUtils.getList(new String[]{salesPointId}));
            application.getOrdinaryJobManager().addJob(new SendPhotoToApiJob(clientPhotoDocument.getDocumentId()));
            Toast.makeText(getActivity(), R.string.order_progress, Toast.LENGTH_SHORT).show();
        } catch (DataBaseDataLoadingException e) {
            // The photo metadata is deleted so no orphan is left when the sales point can no
            // longer be saved; the screen then closes.
            getObjectManager().getHelper().getPhotoMetaDataDao().deletePhotoMetaData(photoMetaDataId);
            Toast.makeText(getActivity(), getString(R.string.client_no_longer_exists), Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * A visit starts and is updated now, with an id of "v", the user id and the current time in
     * milliseconds, e.g. user 42 at 1000 gives "v421000"; finish stays null while the visit is
     * open.
     */
    private VisitDocument createNewVisitDocument() {
        VisitDocument visitDocument = new VisitDocument();

        visitDocument.start = new Date();
        visitDocument.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
        visitDocument.updated = new Date();
        visitDocument.visitId = "v" + getLogInPreferences().getUserId() + new Date().getTime();

        return visitDocument;
    }

    /*
        SURVEYS
     */

    private String createSurveyDocument(String formId, String visitId) {
        // Returns null when the form can no longer be read; otherwise stores a new survey document
        // with a generated UUID and the visit id and returns its id.
        String salesPointId = getArguments().getString(CustomerDetailsFragment.EXTRA_SALES_POINT_ID);
        Form form = getObjectManager().getHelper().getFormDao().readForm(formId);

        if (form == null) return null;

        SurveyDocument surveyDocument = SurveyDocumentUtils.makeSurveyDocument(UUIDGenerator.getInstance(getSalesApplication()).generateStringUUID(), salesPointId, form);
        surveyDocument.setVisitId(visitId);
        getObjectManager().getHelper().getSurveyDocumentDao().createDocument(surveyDocument);

        return surveyDocument.getDocumentId();
    }
    /**
     * Opens the survey editor on a stored document.
     */
    private void startSurveyActivity(String surveyDocumentId) {
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra("survey_document_id", surveyDocumentId);
        startActivity(intent);
    }

    /**
     * Revaluations open in DocumentDetailsActivity keyed by the revaluation document id.
     */
    private void startRevaluationActivity(String revaluationDocumentId) {
        Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
        intent.putExtra("revaluation_document_id", revaluationDocumentId);
        startActivity(intent);
    }

    /**
     * The edit menu item opens the client form for this sales point.
     */
    private void onEditClientButtonClicked() {
        Intent intent = new Intent(getActivity(), ClientModifyActivity.class);
        intent.putExtra("salespointid", getArguments().getString(EXTRA_SALES_POINT_ID));
        startActivity(intent);
    }

    /*

        INNER CLASSES

     */

    public interface OnWebViewLoadedListener {
        /**
         * Called from onViewCreated with the fragment's WebView, before any web page manager
         * exists.
         */
        public void webViewLoadedListener(WebView webView);
    }

    /**
     * Carries the visit list from VizitsLoader's background work to onPostExecute.
     */
    private class Result {
        public List<Visits> visits;
        public List<Date> visitDates;
    }

    /**
     * Holds the layout's views, found once per view in onViewCreated; the refresh methods empty
     * and refill its containers.
     */
    private class ViewHolder {
        private LinearLayout calendarContainerLayout;
        private LinearLayout actionButtonsContainer;
        private LinearLayout surveysContainer;
        private LinearLayout revaluationsContainer;
        private ViewGroup remindersContainer;
        private ViewGroup tasksContainer;
        private ViewGroup taskResultContainer;
        private ScrollView scrollView;
        private ProgressBar progressBar;
        private WebView webView;

        private NotificationPinGpsLocation notificationPinGpsLocation;
        private VisitNotificationView visitNotificationView;

        private void findViews(View baseView) {
            calendarContainerLayout = ((LinearLayout) baseView.findViewById(R.id.ll_calendar_container));
            actionButtonsContainer = ((LinearLayout) baseView.findViewById(R.id.ll_action_buttons_container));
            surveysContainer = ((LinearLayout) baseView.findViewById(R.id.ll_surveys_container));
            revaluationsContainer = ((LinearLayout) baseView.findViewById(R.id.ll_revaluations_container));
            remindersContainer = ((LinearLayout) baseView.findViewById(R.id.ll_reminders_container));
            tasksContainer = ((LinearLayout) baseView.findViewById(R.id.ll_tasks_container));
            taskResultContainer = ((LinearLayout) baseView.findViewById(R.id.ll_taskresults_container));
            notificationPinGpsLocation = ((NotificationPinGpsLocation) baseView.findViewById(R.id.not_ping_gps_location));
            visitNotificationView = ((VisitNotificationView) baseView.findViewById(R.id.visit_notification));
            progressBar = ((ProgressBar) baseView.findViewById(R.id.pb_progress));
            scrollView = (ScrollView) baseView.findViewById(R.id.details_list);
            webView = (WebView) baseView.findViewById(R.id.web_client_info);
        }
    }

    /**
     * One snapshot of everything the screen shows, built by DataLoader; lists are empty rather
     * than null for disabled features, except where noted in DataLoader.
     */
    private class LoadedData {
        private Client client;
        private SalesPoint salesPoint;
        private List<PriceList> priceLists;
        private List<Tag> salesPointTags;
        private List<DivisionClientLine> divisionClientLines;

        private Map<String, String> salesPointDivisionNames;
        private Map<String, String> divisionNames;
        private Map<String, List<CustomKpiDao.CustomKpiData>> customKpisPerDivisionMap;

        private List<FormDao.FormHead> formHeads;
        private List<FormDao.FormHead> listedFormHeads;
        private List<String> todayFilledSurveyIds;

        private List<ImageReminder> reminders;

        private List<TaskHead> taskHeads;

        private List<TaskResultHead> taskResultHeads;

        /**
         * visitDocument is this sales point's open visit; otherClientVisitDocument is one open
         * elsewhere, which blocks starting a new visit here.
         */
        private VisitDocument visitDocument;
        private VisitDocument otherClientVisitDocument;
        private Client otherVisitClient;
        private SalesPoint otherVisitSalesPoint;

        private List<RevaluationHead> revaluationHeads;


    }

    /**
     * Reads the whole snapshot for one sales point off the UI thread; a null result means the
     * sales point or client could not be read, and the screen then closes.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        private final ObjectManager objectManager;
        private final SalesApplication application;

        private final String salesPointId;

        private final boolean isSurveyFunctionEnabled;
        private final boolean isTaskDocumentFunctionEnabled;
        private final boolean isListedFormsEnabled;

        /**
         * Reads settings and arguments on the UI thread when created, so doInBackground works with
         * fixed values; a missing argument bundle leaves salesPointId null and makes
         * doInBackground return null.
         */
        public DataLoader() {
            objectManager = getObjectManager();
            application = getSalesApplication();

            // Survey loading follows isFunctionAvailable("surveys"), separately from the
            // isSurveysFunctionEnabled setting that refreshSurveys checks.
            isSurveyFunctionEnabled = getSettingsPreferences().isFunctionAvailable("surveys");
            isTaskDocumentFunctionEnabled = getSettingsPreferences().getSettings().isTaskFunctionEnabled;
            isListedFormsEnabled = getSettingsPreferences().getSettings().isListedFormsEnabled;

            Bundle args = getArguments();

            if (args != null) {
                salesPointId = args.getString(EXTRA_SALES_POINT_ID);
            } else {
                salesPointId = null;
            }
        }

        /**
         * Switches to the progress bar before the load starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressViewChangingManager.startProgress();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            // An empty id, or an unreadable sales point or client, returns null, which
            // onPostExecute turns into a toast and a closed screen.
            if (Utils.isStringEmpty(salesPointId)) {
                Log.e("eorder", "Somehow SalesPointFragment was lounched without salespointid in arguments");
                return null;
            }

            LoadedData loadedData = new LoadedData();
            loadedData.salesPoint = objectManager.getHelper().getSalesPointDao().readSalesPoint(salesPointId);

            if (loadedData.salesPoint == null) {
                Log.e("eorder", "Somehow SalesPointFragment was lounched but salesPoint was not loaded");
                return null;
            }

            loadedData.client = objectManager.getHelper().getClientDao().readClientBySalesPointId(salesPointId);

            if (loadedData.client == null) {
                Log.e("eorder", "Somehow SalesPointFragment was lounched but Client was not loaded");
                return null;
            }

            // Client and price lists are attached to the sales point because later code reads them
            // through it, e.g. setCustomerDetails uses getClient().getName() and pickPriceListId
            // uses getPricelistsObjects().
            loadedData.salesPoint.setClient(loadedData.client);
            loadedData.priceLists = objectManager.getHelper().getPriceListDao().readPriceListsForSalesPoint(salesPointId);
            loadedData.salesPoint.setPricelistsObjects(loadedData.priceLists);

            loadedData.divisionClientLines = objectManager.getHelper().getDivisionClientDao().readDivisionClientLines(salesPointId, loadedData.client.getClientId());

            loadedData.salesPointTags = objectManager.getHelper().getTagsDao().getTagsBySalesPointId(salesPointId, false);

            // With surveys off both lists are empty so refreshSurveys and
            // refreshSurveysStatesIfNeeded find nothing.
            if (isSurveyFunctionEnabled) {
                loadedData.formHeads = objectManager.getHelper().getFormDao().readFormHeadsForSalesPoint(salesPointId, false);

                loadedData.todayFilledSurveyIds = objectManager.getHelper().getSalesPointSurveyStateDao().readTodayFilledSurveyIds(salesPointId);
            } else {
                loadedData.formHeads = new ArrayList<>(0);
                loadedData.todayFilledSurveyIds = new ArrayList<>(0);
            }

            if (isListedFormsEnabled) {
                loadedData.listedFormHeads = objectManager.getHelper().getFormDao().readFormHeadsForSalesPoint(salesPointId, true);
            } else {
                loadedData.listedFormHeads = new ArrayList<>(0);
            }

            loadedData.salesPointDivisionNames = objectManager.getHelper().getDivisionDao().readActivityNamesMapBySalesPointId(salesPointId);
            loadedData.divisionNames = objectManager.getHelper().getDivisionDao().readDivisionNames();
            loadedData.customKpisPerDivisionMap = objectManager.getHelper().getCustomKpiDao().getCustomKpiDatasPerDivision(new Date(), salesPointId);

            // Adds a line for each division that has KPIs and a known name but no line of its own:
            // with a line for A and KPIs for A and B named "Beta", a line B named "Beta" is added;
            // KPIs for an unnamed division C add nothing.
            if (!loadedData.customKpisPerDivisionMap.isEmpty() && !loadedData.divisionNames.isEmpty()) {
                Map<String, DivisionClientLine> clientLinesMap = generateDivisionClientsMapFromList(loadedData.divisionClientLines);

                for (Map.Entry<String, List<CustomKpiDao.CustomKpiData>> kpisDatas : loadedData.customKpisPerDivisionMap.entrySet()) {
                    if (loadedData.divisionNames.containsKey(kpisDatas.getKey())) {
                        DivisionClientLine clientLine = clientLinesMap.get(kpisDatas.getKey());

                        if (clientLine == null) {
                            clientLine = new DivisionClientLine();
                            clientLine.divisionId = kpisDatas.getKey();
                            clientLine.divisionName = loadedData.divisionNames.get(clientLine.divisionId);

                            loadedData.divisionClientLines.add(clientLine);
                        }
                    }
                }
            }

            // A line with no name shows its division id instead, e.g. id D7 with an empty name is
            // shown as D7.
            for (DivisionClientLine divisionClientLine : loadedData.divisionClientLines) {
                if (Utils.isStringEmpty(divisionClientLine.divisionName)) {
                    divisionClientLine.divisionName = divisionClientLine.divisionId;
                }
            }

            // Reminders are loaded only when pinning photos is allowed.
            if (application.getSettingsPreferences().getSettings().isAllowedPinPhoto) {
                loadedData.reminders = objectManager.getHelper().getDocumentDetailsDao().readReminders(salesPointId);
            } else {
                loadedData.reminders = new ArrayList<>(0);
            }

            /*
                Tasks & TaskResults
             */

            User logInUser = application.getLogInPreferences().getUser();
            boolean isUserFromManufacturer = application.getSettingsPreferences().getSettings().isManufacturerUser;

            // readTaskHeads takes the user id as a String, readTaskResultHeads takes it as it is;
            // both also pass whether the user is an admin.
            if(isTaskDocumentFunctionEnabled) {
                loadedData.taskHeads = objectManager.getHelper().getTaskDao().readTaskHeads(salesPointId, logInUser.userId + "", logInUser.isAdmin, isUserFromManufacturer);
            } else {
                loadedData.taskHeads = new ArrayList<>(0);
            }

            if(isTaskDocumentFunctionEnabled) {
                loadedData.taskResultHeads = objectManager.getHelper().getDocumentDetailsDao().readTaskResultHeads(salesPointId, logInUser.userId, logInUser.isAdmin);
            } else {
                loadedData.taskResultHeads = new ArrayList<>(0);
            }

            // Both lookups pass false; the second excludes this sales point and so finds an open
            // visit at another one.
            loadedData.visitDocument = objectManager.getHelper().getVisitDocumentDao().getVisitDocument(salesPointId, false);
            loadedData.otherClientVisitDocument = objectManager.getHelper().getVisitDocumentDao().getVisitDocumentExcludeSalesPoint(salesPointId, false);
            if (loadedData.otherClientVisitDocument != null) {
                loadedData.otherVisitClient = objectManager.getHelper().getClientDao().readClientBySalesPointId(loadedData.otherClientVisitDocument.salesPointId);
                loadedData.otherVisitSalesPoint = objectManager.getHelper().getSalesPointDao().readSalesPoint(loadedData.otherClientVisitDocument.salesPointId);
            }

            // Revaluations are filtered by the logged-in user's email.
            loadedData.revaluationHeads = objectManager.getHelper().getDocumentDetailsDao().getRevaluationsThatCanBeApproved(salesPointId, application.getLogInPreferences().getUser().email);

            return loadedData;
        }

        /**
         * Dropped when detached; otherwise the snapshot is applied and the progress ends, or a
         * null snapshot closes the screen with a toast.
         */
        @Override
        protected void onPostExecute(LoadedData loadedData) {
            super.onPostExecute(loadedData);

            if (getActivity() == null) return;

            if (loadedData != null) {
                onDataLoaded(loadedData);
                progressViewChangingManager.endProgress();
            } else {
                Toast.makeText(getActivity(), getString(R.string.salespoint_no_longer_exists), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }

        /**
         * Cancellation from onPause or startDataLoading ends the progress so the screen is not
         * left on the spinner.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            progressViewChangingManager.endProgress();
        }

        /**
         * Indexes lines by division id; with duplicate ids the later line wins.
         */
        private Map<String, DivisionClientLine> generateDivisionClientsMapFromList(List<DivisionClientLine> linesList) {
            Map<String, DivisionClientLine> result = new HashMap<>(linesList.size());

            for (DivisionClientLine divisionClientLine : linesList) {
                result.put(divisionClientLine.divisionId, divisionClientLine);
            }

            return result;
        }
    }

    /**
     * Runs VisitsManager.getVisitDates for targetDate in the background and colours the result on
     * caldroidFragment, which must already exist when it finishes.
     */
    private class VisitDatesFromVisitsGenerator extends AsyncTask<Void, Void, Map<Date, Boolean>> {
        private final Date targetDate;
        private final List<Visits> visits;

        public VisitDatesFromVisitsGenerator(Date targetDate, List<Visits> visits) {
            this.targetDate = targetDate;
            this.visits = visits;
        }

        @Override
        protected Map<Date, Boolean> doInBackground(Void... params) {
            return VisitsManager.getVisitDates(visits, targetDate);
        }

        @Override
        protected void onPostExecute(Map<Date, Boolean> dates) {
            super.onPostExecute(dates);

            caldroidFragment.setBackgroundResourceForDates(makeDatesWithResourcesMap(dates));
        }
    }

    /**
     * Reads the sales point's visits in the background; a non-empty list builds the calendar and
     * is attached to loadedData.salesPoint.
     */
    private class VizitsLoader extends AsyncTask<HashMap<String, Object>, Void, Result> {
        public static final String ARG_SALES_POINT_ID = "sales_point_id";

        @Override
        protected Result doInBackground(HashMap<String, Object>... data) {
            HashMap<String, Object> args = data[0];
            String salesPointId = (String) args.get(ARG_SALES_POINT_ID);

            if (salesPointId == null) {
                this.cancel(true);
            }

            List<Visits> visitsList = getObjectManager().getHelper().getSalesPointDao().readVisitsForSalesPoint(salesPointId);

            // An empty or null list returns null, so no calendar is shown, though the load still
            // counts as done.
            if (visitsList == null || visitsList.isEmpty()) {
                return null;
            }

            Result result = new Result();
            result.visits = visitsList;
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            // A result arriving after the view is gone or while paused is dropped.
            if (getActivity() == null || isPaused()) {
                return;
            }

            if (result != null) {
                if (result.visits != null) {
                    // The calendar is built before the visits are attached to the sales point its
                    // month callback reads.
                    setVizitsInView();

                    loadedData.salesPoint.setVisits(result.visits);
                }
            }

            // Marks the load complete so resumes do not reload, and frees loadVisits for a later
            // call.
            isVisitsLoaded = true;
            isVisitsLoading = false;
        }

        /**
         * A cancelled load is not marked complete, so the next resume tries again through
         * loadVisitsIfNotLoaded.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (getActivity() == null) {
                return;
            }

            isVisitsLoading = false;
        }
    }

    /**
     * Rereads which forms were filled today and redraws the survey list with them dimmed.
     */
    private class SurveyStatesLoader extends AsyncTask<Void, Void, List<String>> {

        private final String salesPointId;
        private final DbHelper dbHelper;

        public SurveyStatesLoader() {
            salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
            dbHelper = getObjectManager().getHelper();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return dbHelper.getSalesPointSurveyStateDao().readTodayFilledSurveyIds(salesPointId);
        }

        @Override
        protected void onPostExecute(List<String> todayFilledSurveyIds) {
            // Replaces the list wholesale, including entries added by DocumentSendingStateEvent.
            loadedData.todayFilledSurveyIds = todayFilledSurveyIds;
            refreshSurveys();
        }
    }

    /**
     * Static, so it holds no reference to the fragment and can finish after the screen closes; it
     * takes the application it needs.
     */
    private static class VisitDocumentSaveTask extends AsyncTask<Void, Void, Void> {
        private final VisitDocument visitDocument;
        private final SalesApplication application;

        public VisitDocumentSaveTask(VisitDocument visitDocument, SalesApplication application) {
            this.visitDocument = visitDocument;
            this.application = application;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The local row is written first, then an API job is queued: create for an open visit
            // (finish null), update for a finished one.
            application.getObjectManager().getHelper().getVisitDocumentDao().insertOrReplace(visitDocument);

            if (visitDocument.finish == null) {
                application.getOrdinaryJobManager().addJob(new CreateVisitDocumentInApiJob(visitDocument));
            } else {
                application.getOrdinaryJobManager().addJob(new UpdateVisitDocumentInApiJob(visitDocument));
            }

            // The matching started or finished event is logged for the same visit.
            if (visitDocument.finish == null) {
                IntercomUtils.Event.startedVisit(visitDocument);
            } else {
                IntercomUtils.Event.finishedVisit(visitDocument);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //call for location on visit
            LocationTracker webTracker = new LocationTracker(application);
            // Requests one location under the visit id in group "visit";
            // onEventMainThread(LocationReceivedEvent) compares event ids with this same visit id.
            LocationPickInstructions instructions = new LocationPickInstructions(visitDocument.visitId, 100);
            instructions.setRequestGroup("visit");
            instructions.setSingleLocation(true);
            instructions.setIntentToFire(new Intent(application, LocationReceiver.class));

            // The listener does nothing; the location goes to LocationReceiver through the intent
            // set above.
            webTracker.listenForLocations(instructions, new LocationTracker.OnLocationStateChangedListener() {
                @Override
                public void onLocationGot(LocationTracker locationTracker, LocationPickInstructions instructions1, Location location) {
                }
            });
        }
    }


    /**
     * Stores the new location and redraws the distance label; posting through runOnUiThread lets
     * the callback arrive on any thread.
     */
    private final LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener() {
        @Override
        public void onLocationGot(LocationTracker locationTracker, LocationPickInstructions providableData, Location location) {
            if(getActivity() == null) return;

            currentLocation = location;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDistance();
                }
            });
        }
    };

}
