/*
 * Shows a paged list of documents filtered by the fragment arguments, and opens the matching
 * screen when a row is tapped. The types are orders, returns, revaluations, client photos, surveys
 * and form fillings, task results, cash receipts, OOS and price-check documents.
 * DocumentsDataDynamicLoader supplies rows page by page, on resume and whenever
 * DynamicListItemsLoadingTrigger reports a scroll near the end, and they are appended to
 * DocumentAdapter. An open method first checks the local database through the ObjectManager DAOs;
 * a missing or stale document is fetched by a per-type AsyncTask behind a progress dialog, stored,
 * and the same open method runs again. Downloaders are parked in an ObjectsInstanceRestorer on
 * pause and re-bound in onCreate, and one that finished while the fragment was away delivers its
 * result in onResume.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CashReceiptActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.ListedFormItemsActivity;
import net.jalraro.eorder2.activity.PhotoCommentActivity;
import net.jalraro.eorder2.activity.SurveyActivity;
import net.jalraro.eorder2.activity.TaskResultActivity;
import net.jalraro.eorder2.behavior.OnBroadCastMessageReceiveListener;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.dataloader.DocumentsDataDynamicLoader;
import net.jalraro.eorder2.dataloader.OnMoreDataLoadedListener;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.UpdateEorderDialog;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormFillingModel;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.ReturnModel;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationModel;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.eventitem.CashReceiptSentEvent;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.helper.DynamicListItemsLoadingTrigger;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.PhotoDocumentDownloader;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.TaskResultDownloader;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.ui.adapter.DocumentAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldResultUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FormFillingValueUtils;
import net.jalraro.eorder2.util.OOSDocumentModelUtils;
import net.jalraro.eorder2.util.ObjectsInstanceRestorer;
import net.jalraro.eorder2.util.OrderUtils;
import net.jalraro.eorder2.util.PriceCheckDocumentModelUtils;
import net.jalraro.eorder2.util.ReturnDocumentUtils;
import net.jalraro.eorder2.util.RevaluationDocumentUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Fragment that displays a list of documents
 */
public class DocumentListFragment extends BaseFragment
        implements DynamicListItemsLoadingTrigger.OnScrollListLoadMoreDataListener,
        OnMoreDataLoadedListener<List<DocumentDetails>>,
        OnBroadCastMessageReceiveListener, DocumentsDataDynamicLoader.OnDataLoadedListener,
        PhotoDocumentDownloader.OnPhotoDocumentDownloadedListener,
        TaskResultDownloader.OnTaskResultDownloadedListener {

    public static final int REQUEST_PICK_POINT = 12;

    /**
     * Boolean argument; when it is true, the loader is switched to important revaluation documents
     * before the first load. When it is absent it reads as false and the loader is left unchanged.
     */
    public static final String ARG_LOAD_IMPORTANT_REVALUATION_DOCUMENTS = "importantrevaluationdocs";

    /**
     * Restorer keys: each downloader still referenced at pause time is stored under its own key
     * and read back under the same key in onCreate, so a key must stay identical in both places.
     */
    private static final String SAVED_ARG_ORDER_DOWNLOADER = "order_downloader";

    private static final String LOG_TAG = DocumentListFragment.class.getSimpleName();
    /**
     * Argument keys read in onViewCreated. Types and states arrive as string lists converted with
     * castFromStrings; the others are read as plain strings.
     */
    public static final String ARG_SALES_POINT_ID = "salespoint_id";
    public static final String ARG_DOCUMENT_TYPES = "document_types";
    public static final String ARG_DOCUMENT_STATES = "document_states";
    public static final String ARG_USER_ID = "userid";
    public static final String ARG_USER_EMAIL = "email";
    /**
     * Holds the list, progress and watermark views found in onViewCreated; its fields are null
     * until prepare runs.
     */
    private final ViewHolder viewHolder = new ViewHolder();
    private DocumentAdapter documentsAdapter;
    private DynamicListItemsLoadingTrigger listItemsLoadingTrigger;
    /**
     * Pages document rows in from local data. Its filters are set once in onViewCreated, it is
     * reset and asked for more on every resume, and it is cancelled on pause.
     */
    private DocumentsDataDynamicLoader documentsDataDynamicLoader;
    /**
     * Keeps downloader tasks under the SAVED_ARG_ keys between onPause and the next onCreate:
     * putObject and save at the end of onPause, restore and getObject at the start of onCreate.
     */
    private ObjectsInstanceRestorer instanceRestorer;
    private ObjectManager objectManager;
    /**
     * One reference per document type. Starting another download of the same type replaces it, and
     * the task's notifyFragment sets it back to null once the result has been delivered.
     */
    private OrderDocumentDownloader orderDocumentDownloader;
    /**
     * True between onStart and onStop; showDownloadDialog only puts its dialog on screen while
     * this is set.
     */
    private boolean isFragmentRunning;
    private String salesPointId;
    /**
     * Stays null when the argument is missing or its list is empty, and is handed to the loader as
     * null in that case.
     */
    private Collection<DocumentType> documentTypes;
    /**
     * Same rule as documentTypes: null unless a non-empty state list was passed.
     */
    private Collection<Order.State> documentStates;
    private String userId;
    private String email;

    private static final String SAVED_ARG_CASH_RECEIPT_DOWNLOADER = "cashreceipt_downloader";
    private CashReceiptDocumentDownloader cashReceiptDocumentDownloader;
    private View mainView;

    private static final String SAVED_ARG_OOS_DOCUMENT_DOWNLOADER = "oosdocument_downloader";
    private OOSDocumentDownloader oosDocumentDownloader;

    private static final String SAVED_ARG_PRICE_CHECK_DOCUMENT_DOWNLOADER = "pricecheckdocument_downloader";
    private PriceCheckDocumentDownloader priceCheckDocumentDownloader;

    private static final String SAVED_ARG_RETURN_DOWNLOADER = "return_downloader";
    private ReturnDocumentDownloader returnDocumentDownloader;

    private static final String SAVED_ARG_REVALUATION_DOWNLOADER = "revaluation_downloader";
    private RevaluationDocumentDownloader revaluationDocumentDownloader;

    private static final String SAVED_ARG_SURVEY_DOWNLOADER = "survey_downloader";
    private SurveyDocumentDownloader surveyDocumentDownloader;

    private static final String SAVED_ARG_FORM_FILLING_DOWNLOADER = "formfilling_downloader";
    private FormFillingDownloader formFillingDownloader;

    /**
     * The photo and task-result downloaders are separate classes that report through listener
     * interfaces rather than calling back into the fragment's fields. Their listener is cleared on
     * pause and set again on resume.
     */
    private PhotoDocumentDownloader photoDocumentDownloader;
    private static final String SAVED_ARG_PHOTO_DOWNLOADER = "photo_downloader";

    private static final String SAVED_ARG_TASK_RESULT_DOWNLOADER = "taskresult_downloader";
    private TaskResultDownloader taskResultDownloader;
    /**
     * Tag of the single progress dialog, so show and dismiss can find it again through the
     * fragment manager.
     */
    private static final String DOWNLOAD_DIALOG_TAG = "download_dialog_tag_1451";

    /**
     * Identifies this fragment's store inside the ObjectsInstanceRestorer.
     */
    private static final String OBJECT_INSTANCE_RESTORER_ID = "DwOC_LIST_FRAG_DOC_REST";
    /**
     * Set when an order download finishes and cleared on every resume. openOrderDocumentActivity
     * reads it so that a sent order is fetched once and then opened from local data, not
     * downloaded in a loop.
     */
    private boolean isOrderDownloaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helpers are created fresh for each fragment instance; only the downloaders carry over,
        // through the restorer.
        listItemsLoadingTrigger = new DynamicListItemsLoadingTrigger();
        documentsDataDynamicLoader = new DocumentsDataDynamicLoader(getActivity());

        objectManager = getObjectManager();

        // restore() must run before any getObject call below, or every lookup would miss.
        instanceRestorer = new ObjectsInstanceRestorer(
                 getFragmentManager(),
                 OBJECT_INSTANCE_RESTORER_ID);
        instanceRestorer.restore();

        // A downloader found here may still be running or may already be finished. It is pointed
        // at this new instance, so its callback reaches the live fragment and not the one that was
        // paused; a finished one is delivered in onResume.
        orderDocumentDownloader = (OrderDocumentDownloader) instanceRestorer.
                getObject(SAVED_ARG_ORDER_DOWNLOADER);
        if(orderDocumentDownloader != null) {
            orderDocumentDownloader.setDocumentListFragment(this);
        }

        cashReceiptDocumentDownloader = (CashReceiptDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_CASH_RECEIPT_DOWNLOADER);
        if(cashReceiptDocumentDownloader != null) {
            cashReceiptDocumentDownloader.setDocumentListFragment(this);
        }

        oosDocumentDownloader = (OOSDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_OOS_DOCUMENT_DOWNLOADER);
        if(oosDocumentDownloader != null) {
            oosDocumentDownloader.setDocumentListFragment(this);
        }

        priceCheckDocumentDownloader = (PriceCheckDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_PRICE_CHECK_DOCUMENT_DOWNLOADER);
        if(priceCheckDocumentDownloader != null) {
            priceCheckDocumentDownloader.setDocumentListFragment(this);
        }

        // The photo downloader only needs its listener set again, since it reports through
        // OnPhotoDocumentDownloadedListener and holds no fragment field.
        photoDocumentDownloader = (PhotoDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_PHOTO_DOWNLOADER);
        if(photoDocumentDownloader != null) {
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(this);
        }

        surveyDocumentDownloader = (SurveyDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_SURVEY_DOWNLOADER);
        if(surveyDocumentDownloader != null) {
            surveyDocumentDownloader.setDocumentListFragment(this);
        }

        formFillingDownloader = (FormFillingDownloader) instanceRestorer.getObject(SAVED_ARG_FORM_FILLING_DOWNLOADER);
        if(formFillingDownloader != null) {
            formFillingDownloader.setDocumentListFragment(this);
        }

        revaluationDocumentDownloader = (RevaluationDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_REVALUATION_DOWNLOADER);
        if(revaluationDocumentDownloader != null) {
            revaluationDocumentDownloader.setDocumentListFragment(this);
        }

        returnDocumentDownloader = (ReturnDocumentDownloader) instanceRestorer.getObject(SAVED_ARG_RETURN_DOWNLOADER);
        if(returnDocumentDownloader != null) {
            returnDocumentDownloader.setDocumentListFragment(this);
        }

        // No listener is set on the task-result downloader here; onResume sets it before checking
        // whether the task has finished.
        taskResultDownloader = (TaskResultDownloader) instanceRestorer.getObject(SAVED_ARG_TASK_RESULT_DOWNLOADER);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         // The root is kept in mainView; the views inside it are looked up in onViewCreated.
         mainView = inflater.inflate(R.layout.fragment_documents, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the views before anything below sets the adapter and click listener on the list.
        viewHolder.prepare(view);

        Bundle arguments = getArguments();

        // Without arguments only the user id is set, from the log-in preferences. Sales point,
        // types, states and email then stay null and reach the loader as null.
        if (arguments != null) {

            //Get salespoint id
            salesPointId = arguments.getString(ARG_SALES_POINT_ID);

            // A non-empty string list is converted with castFromStrings; a null or empty list
            // leaves the filter null.
            if(arguments.containsKey(ARG_DOCUMENT_TYPES)) {
                ArrayList<String> typesStrings = arguments.getStringArrayList(ARG_DOCUMENT_TYPES);
                if(!Utils.isCollectionEmpty(typesStrings)) {
                    documentTypes = DocumentType.castFromStrings(typesStrings);
                }
            }

            if(arguments.containsKey(ARG_DOCUMENT_STATES)) {
                ArrayList<String> stateStrings = arguments.getStringArrayList(ARG_DOCUMENT_STATES);
                if(!Utils.isCollectionEmpty(stateStrings)) {
                    documentStates = Order.State.castFromStrings(stateStrings);
                }
            }

            if(arguments.containsKey(ARG_USER_ID)) {
                //Get user id
                userId = arguments.getString(ARG_USER_ID);
            }

            if(arguments.containsKey(ARG_USER_EMAIL)) {
                //Get email
                email = arguments.getString(ARG_USER_EMAIL);
            }

            if(arguments.getBoolean(ARG_LOAD_IMPORTANT_REVALUATION_DOCUMENTS, false)) {
                documentsDataDynamicLoader.setImportantRevaluationDocs(true);
            }
        } else {
            // Concatenating an empty string turns the stored id into its String form, which the
            // loader setter takes.
            userId = getLogInPreferences().getUserId() + "";
        }

        // All filters are on the loader before onResume calls loadMore, since onViewCreated runs
        // before onResume.
        documentsDataDynamicLoader.setSalesPointId(salesPointId);
        documentsDataDynamicLoader.setUserId(userId);
        documentsDataDynamicLoader.setEmail(email);
        documentsDataDynamicLoader.setDocumentTypes(documentTypes);
        documentsDataDynamicLoader.setStates(documentStates);

        // A new adapter is made each time the view is created; onResume then empties it and fills
        // it again.
        documentsAdapter = new DocumentAdapter(getCustomActivity());

        viewHolder.documentsList.setAdapter(documentsAdapter);

        // Sends a tapped row to the open method for its document type. A type with no case in this
        // switch does nothing.
        viewHolder.documentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Disabled items are not opened
                if(documentsAdapter.isEnabled(position)) {
                    // The row supplies the type that picks the method and the id of the document;
                    // photo rows also pass their sales point id.
                    IDocumentDetails documentDetails = documentsAdapter.getItem(position);

                    switch (documentDetails.getDocumentType()) {
                        case ORDER:
                            openOrderDocumentActivity((documentDetails.getDocumentId()));
                            break;
                        case REVALUATING:
                            openRevaluationDocumentActivity(documentDetails.getDocumentId());
                            break;
                        case RETURN:
                            openReturnDocumentActivity(documentDetails.getDocumentId());
                            break;
                        case CLIENT_PHOTO:
                            openClientPhotoDocumentActivity(documentDetails.getDocumentId(), documentDetails.getSalesPointId());
                            break;
                        case SURVEY:
                            // Survey rows take one of two paths. Listed ones go through form
                            // filling, other ones through survey documents, and each path has its
                            // own DAO, downloader and screen.
                            if(documentDetails.isListed()) {
                                openFormFilling(documentDetails.getDocumentId());
                            } else {
                                openSurveyDocument(documentDetails.getDocumentId());
                            }

                            break;
                        case TASK_RESULT:
                            openTaskResultActivity(documentDetails.getDocumentId());
                            break;
                        case CASH_RECEIPT:
                            openCashReceiptDocument(documentDetails.getDocumentId());
                            break;
                        case OOS_DOCUMENT :
                            openOOSDocument(documentDetails.getDocumentId());
                            break;
                        case PRICE_CHECK_DOCUMENT:
                            openPriceCheckDocument(documentDetails.getDocumentId());
                            break;
                    }
                }
            }
        });

        //Hide watermark at first
        viewHolder.progressView.setVisibility(View.VISIBLE);
        // The progress view stays visible until the loader reports through onMoreDataLoaded or
        // onDataLoaded, and only those two set the list or the watermark visible.
        viewHolder.waterMarkContainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Mark to not loaded
        isOrderDownloaded = false;

        // The loader is reset and setData(null) drops the rows from before the pause, so rows
        // added by the loadMore call at the end are not appended to an old list.
        documentsDataDynamicLoader.reset();

        if(documentsAdapter != null) {
            documentsAdapter.setData(null);
        }

        // The listener is attached first, so notifyListener on an already finished task reaches
        // this fragment; the reference is then dropped.
        if(photoDocumentDownloader != null) {
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(this);
            if(photoDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                photoDocumentDownloader.notifyListener();
                photoDocumentDownloader = null;
            }
        }

        // A downloader that finished while no activity was attached kept its result; it is
        // delivered here and dropped. One that is still running keeps its reference and calls back
        // from onPostExecute when done. isNotified inside each task stops a second delivery.
        if(orderDocumentDownloader != null) {
            if(orderDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                orderDocumentDownloader.notifyFragment();
                orderDocumentDownloader = null;
            }
        }

        if(cashReceiptDocumentDownloader != null) {
            if(cashReceiptDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                cashReceiptDocumentDownloader.notifyFragment();
                cashReceiptDocumentDownloader = null;
            }
        }

        if(oosDocumentDownloader != null) {
            if(oosDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                oosDocumentDownloader.notifyFragment();
                oosDocumentDownloader = null;
            }
        }

        if(priceCheckDocumentDownloader != null) {
            if(priceCheckDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                priceCheckDocumentDownloader.notifyFragment();
                priceCheckDocumentDownloader = null;
            }
        }

        if(surveyDocumentDownloader != null) {
            if(surveyDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                surveyDocumentDownloader.notifyFragment();
                surveyDocumentDownloader = null;
            }
        }

        if(formFillingDownloader != null) {
            if(formFillingDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                formFillingDownloader.notifyFragment();
                formFillingDownloader = null;
            }
        }

        if(returnDocumentDownloader != null) {
            if(returnDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                returnDocumentDownloader.notifyFragment();
                returnDocumentDownloader = null;
            }
        }

        if(revaluationDocumentDownloader != null) {
            if(revaluationDocumentDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                revaluationDocumentDownloader.notifyFragment();
                revaluationDocumentDownloader = null;
            }
        }

        // Unlike the others, this field is not cleared here; onTaskResultDownloaded sets it to
        // null when the listener is called.
        if(taskResultDownloader != null) {
            taskResultDownloader.setOnTaskResultDownloadedListener(this);
            if(taskResultDownloader.getStatus() == AsyncTask.Status.FINISHED) {
                taskResultDownloader.notifyIfDownloaded();
            }
        }

        // Listeners are attached before loadMore, so the callbacks for the first page reach this
        // fragment; onPause detaches the same set.
        registerListeners();
        documentsDataDynamicLoader.loadMore();

        // Called last, after every restored downloader has been read and, when finished,
        // delivered.
        instanceRestorer.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        isFragmentRunning = true;

        // The onEventMainThread handlers below receive events from the bus only between this call
        // and the one in onStop.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;

        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching listeners and cancelling the loader first keeps loader callbacks from reaching
        // the fragment while it is paused.
        unregisterListeners();

        if(documentsDataDynamicLoader != null) {
            documentsDataDynamicLoader.cancel();
        }

        // The listener is cleared, so a result that arrives while paused is held in the task;
        // onResume attaches the listener again and delivers it.
        if(photoDocumentDownloader != null) {
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(null);
            instanceRestorer.putObject(SAVED_ARG_PHOTO_DOWNLOADER, photoDocumentDownloader);
        }

        // Any downloader still referenced is stored, running or finished. One that has already
        // notified nulled its own field and is skipped.
        if(orderDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_ORDER_DOWNLOADER, orderDocumentDownloader);
        }

        if(cashReceiptDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_CASH_RECEIPT_DOWNLOADER, cashReceiptDocumentDownloader);
        }

        if(oosDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_OOS_DOCUMENT_DOWNLOADER, oosDocumentDownloader);
        }

        if(priceCheckDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_PRICE_CHECK_DOCUMENT_DOWNLOADER, priceCheckDocumentDownloader);
        }

        if(surveyDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_SURVEY_DOWNLOADER, surveyDocumentDownloader);
        }

        if(formFillingDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_FORM_FILLING_DOWNLOADER, formFillingDownloader);
        }

        if(revaluationDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_REVALUATION_DOWNLOADER, revaluationDocumentDownloader);
        }

        if(returnDocumentDownloader != null) {
            instanceRestorer.putObject(SAVED_ARG_RETURN_DOWNLOADER, returnDocumentDownloader);
        }

        if(taskResultDownloader != null) {
            taskResultDownloader.setOnTaskResultDownloadedListener(null);
            instanceRestorer.putObject(SAVED_ARG_TASK_RESULT_DOWNLOADER, taskResultDownloader);
        }

        // save() comes after all putObject calls, so the next restore() in onCreate sees every
        // stored downloader.
        instanceRestorer.save();
    }

    @Override
    public void onScrollListLoadMoreData() {
        //Again needs more data
        documentsDataDynamicLoader.loadMore();
    }

    @Override
    public void onMoreDataLoaded(List<DocumentDetails> result) {
        MLog.d(LOG_TAG, "onMoreDataLoaded");

        documentsAdapter.addData(result);
        documentsAdapter.notifyDataSetChanged();

        viewHolder.progressView.setVisibility(View.GONE);

        setEmptyListStateIfNeeded();
    }

    @Override
    public void onDataLoaded() {
        viewHolder.progressView.setVisibility(View.GONE);

        setEmptyListStateIfNeeded();
    }

    @Override
    public void onBroadCastMessageReceived(String action, Intent extras) {
        if(action.equals(DocumentsOutBoxService.SERVICE_NAME)) {

            String orderId = extras.getStringExtra("document_id");
            if (!Utils.isStringEmpty(orderId))
                onDocumentStateChanged(orderId, Order.State.SENT, null);
        }
    }

    /**
     * Bus handler for sending-state changes; unlike the broadcast path it passes the event's own
     * state and details.
     */
    public void onEventMainThread(DocumentSendingStateEvent event) {
        onDocumentStateChanged(event.id, event.state, event.documentDetails);
    }

    @Override
    public void onPhotoDocumentDownloaded(PhotoDocumentDownloader.PhotoDocumentDownloadResult result) {
        photoDocumentDownloader = null;
        if(result.exception != null) {
            notifyOnRequestErrorHappen(result.exception);
        } else {
            notifyPhotoDocumentDownloaded(result.photoId, result.salesPointId);
        }
    }

    @Override
    public void onTaskResultDownloaded(TaskResultDownloader.TaskResultDownloaderResult result) {
        taskResultDownloader = null;

        dismissDownloadDialog();

        if(result.exception != null) {
            notifyOnRequestErrorHappen(result.exception);
        } else {
            openTaskResultActivity(result.taskResult.taskResultId);
        }
    }

    /**
     * Cash-receipt state changes carry no details, so null is passed and the adapter updates only
     * by id and state.
     */
    public void onEventMainThread(CashReceiptSentEvent event) {
        onDocumentStateChanged(event.cashReceiptId, event.state, null);
    }

    /**
     * Shows exactly one of the list and the watermark. An adapter count of 0 hides the list and
     * shows the watermark; any other count does the reverse.
     */
    private void setEmptyListStateIfNeeded() {
        if (documentsAdapter.getCount() == 0) {
            viewHolder.documentsList.setVisibility(View.GONE);
            viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.documentsList.setVisibility(View.VISIBLE);
            viewHolder.waterMarkContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The trigger becomes the list's scroll listener and calls onScrollListLoadMoreData. The
     * loader reports pages to onMoreDataLoaded and completion to onDataLoaded.
     */
    private void registerListeners() {
        listItemsLoadingTrigger.setOnMoreItemsToAddHandler(this);
        viewHolder.documentsList.setOnScrollListener(listItemsLoadingTrigger);
        documentsDataDynamicLoader.setOnMoreDataLoadedListener(this);
        documentsDataDynamicLoader.setOnDataLoadedListener(this);
    }

    private void unregisterListeners() {
        listItemsLoadingTrigger.setOnMoreItemsToAddHandler(null);
        viewHolder.documentsList.setOnScrollListener(null);
        documentsDataDynamicLoader.setOnMoreDataLoadedListener(null);
        documentsDataDynamicLoader.setOnNoMoreDataToLoadListener(null);
        documentsDataDynamicLoader.setOnDataLoadedListener(null);
    }


    /**
     * Opens a stored cash receipt directly; otherwise it downloads the receipt.
     * notifyCashReceiptDocumentDownloaded then calls this method again, which takes the first
     * branch once the receipt is stored.
     */
    private void openCashReceiptDocument(String documentId) {
        if(objectManager.getHelper().getCashReceiptDao().isDocumentExists(documentId)) {
            Intent intent = new Intent(getActivity(), CashReceiptActivity.class);
            intent.putExtra("cashreceiptid", documentId);
            startActivity(intent);
        } else {
            showDownloadDialog();
            cashReceiptDocumentDownloader = new CashReceiptDocumentDownloader(this, documentId);
            // Runs on the AsyncTask thread pool, so this download can run alongside other
            // AsyncTasks instead of waiting in the serial queue.
            cashReceiptDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same pattern as cash receipts. OOS and price-check documents both open
     * DocumentDetailsActivity and differ only in the extra key.
     */
    private void openOOSDocument(String documentId) {
        if(objectManager.getHelper().getOOSDocumentDao().isDocumentExists(documentId)) {
            Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
            intent.putExtra("oosdocumentid", documentId);
            startActivity(intent);
        } else {
            showDownloadDialog();
            oosDocumentDownloader = new OOSDocumentDownloader(this, documentId);
            oosDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void openPriceCheckDocument(String documentId) {
        if(objectManager.getHelper().getPriceCheckDocumentDao().isDocumentExists(documentId)) {
            Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
            intent.putExtra("pricecheckdocumentid", documentId);
            startActivity(intent);
        } else {
            showDownloadDialog();
            priceCheckDocumentDownloader = new PriceCheckDocumentDownloader(this, documentId);
            priceCheckDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Traced: an absent order is downloaded, and a present unsent order opens directly. A present
     * sent order is downloaded while isOrderDownloaded is false. onPostExecute then sets the flag,
     * notifyOrderDocumentDownloaded calls this again, and the sent order opens. The flag is per
     * fragment, not per order, so after one download other sent orders also open from local data
     * until the next resume.
     */
    void openOrderDocumentActivity(String orderDocumentId) {
        boolean isOrderExists = objectManager.getHelper().getOrderDao().isOrderDocumentExists(orderDocumentId);

        //A sent order is downloaded again once, unless it has already been downloaded since the last resume
        boolean downloadDocumentIfNotDownloadedYet = isOrderExists ? objectManager.getHelper().getOrderDao().isOrderSent(orderDocumentId) : false;

        if((downloadDocumentIfNotDownloadedYet && !isOrderDownloaded) || !isOrderExists) {
            showDownloadDialog();
            orderDocumentDownloader = new OrderDocumentDownloader(this, orderDocumentId);
            orderDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The id travels in a Bundle under order_id. DocumentDetailsActivity also serves other
            // document types, each keyed by its own extra.
            Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("order_id", orderDocumentId);

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * A revaluation is downloaded when it is absent or when the DAO reports that it needs an
     * update. After the download, notifyRevaluationDocumentDownloaded calls this again, so the
     * screen opens only once the DAO reports the document present and not needing an update.
     */
    private void openRevaluationDocumentActivity(String documentId) {
        boolean isBasedOnDocumentExists = objectManager.getHelper().getRevaluationDocumentDao().isDocumentExists(documentId);

        boolean needUpdate = isBasedOnDocumentExists ? objectManager.getHelper().getRevaluationDocumentDao().isDocumentNeedsToBeUpdated(documentId) : false;

        if(!isBasedOnDocumentExists || needUpdate) {
            showDownloadDialog();
            revaluationDocumentDownloader = new RevaluationDocumentDownloader(this, documentId);
            revaluationDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
            intent.putExtra("revaluation_document_id", documentId);
            startActivity(intent);
        }
    }

    /**
     * Return documents are fetched only when absent; a stored one always opens as it is.
     */
    private void openReturnDocumentActivity(String documentId) {
        boolean isOrderExists = objectManager.getHelper().getReturnDocumentDao().isDocumentExists(documentId);

        if(!isOrderExists) {
            showDownloadDialog();
            returnDocumentDownloader = new ReturnDocumentDownloader(this, documentId);
            returnDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
            intent.putExtra("return_document_id", documentId);
            startActivity(intent);
        }
    }

    /**
     * Existence is checked on the client-photo DAO. The row's photo_metadata_id column is read and
     * passed to the photo screen with edit_blocked set to true.
     */
    private void openClientPhotoDocumentActivity(String documentId, String salesPointId) {
        boolean isOrderExists = objectManager.getHelper().getClientPhotoDocumentDao().isExists(documentId);

        if(isOrderExists) {
            long metaDataId = objectManager.getHelper().getClientPhotoDocumentDao().
                    readLongColumn(documentId, "photo_metadata_id");

            Intent intent = new Intent(getActivity(), PhotoCommentActivity.class);
            intent.putExtra("photo_meta_data_id", metaDataId);
            intent.putExtra("document_id", documentId);
            intent.putExtra("sales_point_id", salesPointId);
            intent.putExtra("edit_blocked", true);
            startActivity(intent);
        } else {
            showDownloadDialog();
            // Takes the application and both ids rather than the fragment, and reports through the
            // listener set next.
            photoDocumentDownloader = new PhotoDocumentDownloader(getSalesApplication(), documentId, salesPointId);
            photoDocumentDownloader.setOnPhotoDocumentDownloadedListener(this);
            photoDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A stored survey opens SurveyActivity; otherwise it is downloaded, and
     * notifySurveyDocumentDownloaded calls this again.
     */
    protected void openSurveyDocument(String surveyDocumentId) {
        boolean isExists = objectManager.getHelper().getSurveyDocumentDao().isSurveyExists(surveyDocumentId);

        if(isExists) {
            Intent intent = new Intent(getActivity(), SurveyActivity.class);
            intent.putExtra("survey_document_id", surveyDocumentId);
            startActivity(intent);
        } else {
            showDownloadDialog();
            surveyDocumentDownloader = new SurveyDocumentDownloader(this, surveyDocumentId);
            surveyDocumentDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void openFormFilling(String formFillingId) {
        FormFilling formFilling = objectManager.getHelper().getFormFillingDao().getFormFilling(formFillingId);

        if(formFilling != null) {
            //A form filling still being sent within five minutes of its sent date is not opened
            if(Order.State.SENDING.equals(formFilling.getState()) &&
                    formFilling.getSentDate() != null &&
                    new Date(formFilling.getSentDate().getTime() + 300000L).compareTo(new Date()) > 0) {
                // Example: a filling in SENDING state sent 2 minutes ago gets this toast; one sent
                // 6 minutes ago opens. A filling in any other state, or with no sent date, always
                // opens.
                Toast.makeText(getContext(), R.string.sending, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getActivity(),
                        ListedFormItemsActivity.class);
                intent.putExtra("formfillingid", formFillingId);

                startActivity(intent);
            }
        } else {
            // Only a filling absent from the DAO is downloaded; notifyFormFillingDownloaded then
            // calls this method again.
            showDownloadDialog();
            formFillingDownloader = new FormFillingDownloader(this, formFillingId);
            formFillingDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens only when both the task result and its task are stored. If either is missing, the task
     * result is downloaded and onTaskResultDownloaded comes back here with the downloaded id.
     */
    private void openTaskResultActivity(String taskResultId) {
        boolean isTaskResultExists = objectManager.getHelper().getTaskResultDao().isTaskResultExists(taskResultId);
        boolean doesTaskForTaskResultExist = isTaskResultExists ?
                objectManager.getHelper().getTaskDao().isTaskExistsByTaskResultId(taskResultId) : false;

        if (doesTaskForTaskResultExist && isTaskResultExists) {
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



    /**
     * Returns early when no view has been created yet. Otherwise the adapter updates the row with
     * this id and the list redraws; details may be null, as the broadcast and cash-receipt paths
     * pass.
     */
    private void onDocumentStateChanged(String documentId, Order.State state, DocumentDetails documentDetails) {
        if(documentsAdapter == null) {
            return;
        }

        documentsAdapter.changeDocumentState(documentId, state, documentDetails);
        documentsAdapter.notifyDataSetChanged();
    }

    private void notifyPhotoDocumentDownloaded(String documentId, String salesPointId) {
        dismissDownloadDialog();

        openClientPhotoDocumentActivity(documentId, salesPointId);
    }

    /**
     * Each notify...Downloaded method dismisses the dialog and then reruns the matching open
     * method, which checks local storage again instead of relying on the download.
     */
    private void notifyOrderDocumentDownloaded(String orderId) {
        dismissDownloadDialog();

        openOrderDocumentActivity(orderId);
    }

    private void notifySurveyDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openSurveyDocument(documentId);
    }

    private void notifyFormFillingDownloaded(String documentId) {
        dismissDownloadDialog();

        openFormFilling(documentId);
    }

    /**
     * Shared by survey and form-filling downloads. Both result classes define
     * ERROR_FORM_NOT_SUPPORTED as 1 and ERROR_FORM_NOT_EXISTS as 2, so either class's code matches
     * these cases. Code 0 never arrives, because notifyFragment handles it first; any other value
     * throws.
     */
    private void notifySurveyDocumentDownloadError(int errorType) {
        dismissDownloadDialog();

        switch(errorType) {
            case SurveyDocumentDownloadedResult.ERROR_FORM_NOT_EXISTS:
                CrashReporter.sendException(new Exception("Trying to open formfilling whose form no longer exists"));
                Toast.makeText(getActivity(), getString(R.string.not_able_to_open_this_document), Toast.LENGTH_LONG).show();
                break;

            case SurveyDocumentDownloadedResult.ERROR_FORM_NOT_SUPPORTED:
                // An unsupported form opens an update dialog with the survey_not_supported
                // message, shown on the activity's fragment manager.
                UpdateEorderDialog dialog = new UpdateEorderDialog();
                Bundle arguments = new Bundle();
                arguments.putString("message", getString(R.string.survey_not_supported));
                dialog.setArguments(arguments, getActivity());
                dialog.show(getActivity().getFragmentManager(), "update_eorder_dialog_tag");
                break;
            default:
                throw new RuntimeException("Not supported errorcode");
        }

    }

    private void notifyRevaluationDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openRevaluationDocumentActivity(documentId);
    }

    private void notifyReturnDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openReturnDocumentActivity(documentId);
    }

    private void notifyCashReceiptDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openCashReceiptDocument(documentId);
    }

    private void notifyOOSDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openOOSDocument(documentId);
    }

    private void notifyPriceCheckDocumentDownloaded(String documentId) {
        dismissDownloadDialog();

        openPriceCheckDocument(documentId);
    }

    /**
     * The dialog is dismissed first in every case. Example: type 1 with status 404 shows
     * not_found; type 1 with status 500, or any type other than 1 and 5, shows server_error. Only
     * non-connection errors are logged and reported.
     */
    private void notifyOnRequestErrorHappen(RequestException exception) {
        dismissDownloadDialog();

        //Type 5: no connection
        if(exception.getType() == 5) {
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        } else {

            String errorMessage = getString(R.string.server_error);

            //Type 1: server error
            if(exception.getType() == 1) {
                switch(exception.getStatusCode()) {
                    case 404:
                        errorMessage = getString(R.string.not_found);
                        break;
                }
            }

            Log.e(LOG_TAG, exception.getType() + " " + exception.getMessage() + " " + exception.getStatusCode() + " " + exception.getUrl());
            CrashReporter.sendException(exception);
            Toast.makeText(getActivity(), errorMessage , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A dialog already under the tag is dismissed before a new non-cancelable one is built. While
     * the fragment is stopped the new dialog is never shown, but the caller still starts its
     * download.
     */
    private void showDownloadDialog() {
        //Trying to avoid the situation in which there are two dialogs
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);
        if(dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }

        Bundle arguments = new Bundle();
        arguments.putString("message", getString(R.string.downloading));
        dialogFragment = new ProgressDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setCancelable(false);

        if(isFragmentRunning) {
            dialogFragment.show(getFragmentManager(), DOWNLOAD_DIALOG_TAG);
        }
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the state was saved;
     * nothing happens when no dialog is found.
     */
    private void dismissDownloadDialog() {
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);
        if(dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * After a successful sync, an empty list is loaded again from the start unless a load is
     * already running. Example: count 0 with an idle loader gives reset then loadMore, and count 3
     * gives nothing.
     */
    public void onEventMainThread(SyncServiceEvent event) {
        if(event.isFinishedSuccessfully()) {
            if(documentsAdapter != null && documentsAdapter.getCount() == 0) {
                if(!documentsDataDynamicLoader.isLoading()) {
                    documentsDataDynamicLoader.reset();
                    documentsDataDynamicLoader.loadMore();
                }
            }
        }
    }

    /**
     * Fetches one order from the server, converts it into an Order and its StockDocument, and
     * writes both locally. The result is kept in the task, so notifyFragment can deliver it later
     * if no activity was attached when the task ended.
     */
    private class OrderDocumentDownloader extends
            AsyncTask<Void, Void, OrderDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String orderDocumentId;
        private DocumentListFragment documentListFragment;
        private OrderDocumentDownloadedResult result;
        /**
         * Guards against delivering one result twice, since both onPostExecute and onResume can
         * call notifyFragment.
         */
        private boolean isNotified = false;

        public OrderDocumentDownloader(
                DocumentListFragment documentListFragment,
                String orderDocumentId) {
            this.documentListFragment = documentListFragment;
            // The application is taken at construction, so doInBackground does not go through the
            // fragment, which may be replaced while the task runs.
            this.application = documentListFragment.getSalesApplication();
            this.orderDocumentId = orderDocumentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected OrderDocumentDownloadedResult doInBackground(Void... params) {
            OrderDocumentDownloadedResult result = new OrderDocumentDownloadedResult();
            try {
                Pair<Order, StockDocument> order = OrderUtils.makeOrderFromOrderModel(
                        application.getObjectManager().getEorderREST().getOrder(orderDocumentId));

                //Order and stock document are updated in one transaction
                SQLiteDatabase db = application.getObjectManager().getHelper().getWritableDatabase();
                // If either write throws, endTransaction runs without setTransactionSuccessful and
                // both writes roll back, so an order is never stored without its stock document.
                db.beginTransactionNonExclusive();
                try {
                    application.getObjectManager().getHelper().getOrderDao().updateOrder(order.first, true);
                    application.getObjectManager().getHelper().getStockDocumentDao().replaceStockDocument(order.second);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (RequestException e) {
                result.exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(OrderDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            //mark as downloaded
            if(documentListFragment != null) {
                documentListFragment.isOrderDownloaded = true;
            }

            // Without an attached activity the result waits in the task; onResume of the fragment
            // set through setDocumentListFragment then calls notifyFragment.
            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        /**
         * Clears the fragment's reference first so onPause does not store this finished task, then
         * delivers the error or the success once.
         */
        public void notifyFragment() {
            documentListFragment.orderDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyOrderDocumentDownloaded(orderDocumentId);
                }
            }

            isNotified = true;
        }
    }

    private static class OrderDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * Fetches a form filling and its form, builds a SurveyDocument marked SENT with field results
     * mapped from the filling's values, and stores it. It returns early when a request fails, with
     * exception set. A missing form sets ERROR_FORM_NOT_EXISTS. A form with an unsupported field
     * sets ERROR_FORM_NOT_SUPPORTED. In each of these cases nothing is stored.
     */
    private class SurveyDocumentDownloader extends
            AsyncTask<Void, Void, SurveyDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String surveyDocumentId;
        private DocumentListFragment documentListFragment;
        private SurveyDocumentDownloadedResult result;
        private boolean isNotified = false;

        public SurveyDocumentDownloader(
                DocumentListFragment documentListFragment,
                String orderDocumentId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.surveyDocumentId = orderDocumentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected SurveyDocumentDownloadedResult doInBackground(Void... params) {
            SurveyDocumentDownloadedResult result = new SurveyDocumentDownloadedResult();

            FormFillingModel formFilling;

            try {
                formFilling = application.getObjectManager().getEorderREST().getFormFilling(surveyDocumentId);
            } catch (RequestException e) {
                result.exception = e;
                return result;
            }

            Form form;

            try {
                form = application.getObjectManager().getEorderREST().getForm(formFilling.formId);
            } catch(RequestException e) {
                result.exception = e;
                return result;
            }

            // A null form from the server is reported as its own error, separate from a failed
            // request.
            if (form == null) {
                result.error = SurveyDocumentDownloadedResult.ERROR_FORM_NOT_EXISTS;
                return result;
            }

            SurveyDocument document = new SurveyDocument();
            document.setSalesPointId(formFilling.salesPointId);
            document.setDocumentId(formFilling.formFillingId);
            document.setState(Order.State.SENT);
            document.setForm(form);
            document.setFieldResults(FieldResultUtils.makeFieldResult(form.getFields(),
                    FormFillingValueUtils.makeMapFromFormFillingValues(formFilling.values)));

            // Checked after the document is built but before it is written, so an unsupported form
            // leaves local data unchanged.
            if(!FieldUtils.isAllFieldsSupported(form.getFields())) {
                result.error = SurveyDocumentDownloadedResult.ERROR_FORM_NOT_SUPPORTED;
                return result;
            }

            // Insert-or-replace, so downloading the same survey again overwrites the stored
            // record.
            application.getObjectManager().getHelper().getSurveyDocumentDao().insertOrReplaceDocumentRecord(document);

            return result;
        }

        /**
         * Same delivery rule as the order task: notify now if an activity is attached, otherwise
         * wait for onResume.
         */
        @Override
        protected void onPostExecute(SurveyDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        /**
         * The exception is checked before the error code, and the error code before success; a
         * non-zero code goes to the shared error handler.
         */
        public void notifyFragment() {
            documentListFragment.surveyDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else if(result.error != 0) {
                    documentListFragment.notifySurveyDocumentDownloadError(result.error);
                } else {
                    documentListFragment.notifySurveyDocumentDownloaded(surveyDocumentId);
                }
            }

            isNotified = true;
        }
    }

    /**
     * error keeps its int default of 0 unless a check sets it, and 0 means success.
     */
    private static class SurveyDocumentDownloadedResult {
        public static final int ERROR_FORM_NOT_SUPPORTED = 1;
        public static final int ERROR_FORM_NOT_EXISTS = 2;
        RequestException exception;
        int error;
    }

    /**
     * Unlike the survey task, this one fetches with getFormFilling2 and looks for the form in the
     * local FormDao first, asking the server only when none is stored. It saves the FormFilling
     * itself through the form-filling DAO.
     */
    private class FormFillingDownloader extends
            AsyncTask<Void, Void, FormFillingDownloadedResult> {

        private final SalesApplication application;
        private final String formFillingId;
        private DocumentListFragment documentListFragment;
        private FormFillingDownloadedResult result;
        private boolean isNotified = false;

        public FormFillingDownloader(
                DocumentListFragment documentListFragment,
                String formFillingId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.formFillingId = formFillingId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected FormFillingDownloadedResult doInBackground(Void... params) {
            FormFillingDownloadedResult result = new FormFillingDownloadedResult();

            FormFilling formFilling;

            try {
                formFilling = application.getObjectManager().getEorderREST().getFormFilling2(formFillingId);
            } catch (RequestException e) {
                result.exception = e;
                return result;
            }

            //Load or download form
            Form form = application.getObjectManager().getHelper().getFormDao()
                            .readForm(formFilling.getFormId());

            // Only when no form is stored locally does this reach the server, and a null answer
            // there becomes ERROR_FORM_NOT_EXISTS.
            if(form == null) {
                try {
                    form = application.getObjectManager().getEorderREST().getForm(formFilling.getFormId());
                } catch(RequestException e) {
                    result.exception = e;
                    return result;
                }

                if (form == null) {
                    result.error = FormFillingDownloadedResult.ERROR_FORM_NOT_EXISTS;
                    return result;
                }
            }

            // The filling is stored as SENT whatever state the server returned.
            formFilling.setState(Order.State.SENT);

            if(!FieldUtils.isAllFieldsSupported(form.getFields())) {
                result.error = FormFillingDownloadedResult.ERROR_FORM_NOT_SUPPORTED;
                return result;
            }

            // The DAO takes a list, so the single filling is wrapped in a one-element list.
            application.getObjectManager().getHelper().
                    getFormFillingDao().insertOrReplace(CollectionUtils.getList(new FormFilling[]{formFilling}));

            return result;
        }

        @Override
        protected void onPostExecute(FormFillingDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        public void notifyFragment() {
            documentListFragment.formFillingDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else if(result.error != 0) {
                    // Form-filling errors reuse the survey error handler; the codes line up as
                    // explained there.
                    documentListFragment.notifySurveyDocumentDownloadError(result.error);
                } else {
                    documentListFragment.notifyFormFillingDownloaded(formFillingId);
                }
            }

            isNotified = true;
        }
    }

    private static class FormFillingDownloadedResult {
        public static final int ERROR_FORM_NOT_SUPPORTED = 1;
        public static final int ERROR_FORM_NOT_EXISTS = 2;
        RequestException exception;
        int error;
    }

    /**
     * Fetches one return model, converts it to a ReturnDocument and replaces the local copy. Only
     * a failed request is reported as an error.
     */
    private class ReturnDocumentDownloader extends
            AsyncTask<Void, Void, ReturnDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String returnDocumentId;
        private DocumentListFragment documentListFragment;
        private ReturnDocumentDownloadedResult result;
        private boolean isNotified = false;

        public ReturnDocumentDownloader(
                DocumentListFragment documentListFragment,
                String returnDocumentId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.returnDocumentId = returnDocumentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected ReturnDocumentDownloadedResult doInBackground(Void... params) {
            ReturnDocumentDownloadedResult result = new ReturnDocumentDownloadedResult();

            ReturnModel returnModel;
            try {
                returnModel = application.getObjectManager().getEorderREST().getReturn(returnDocumentId);
            } catch (RequestException e) {
                result.exception = e;
                return result;
            }

            ReturnDocument returnDocument = ReturnDocumentUtils.createReturnDocumentFromReturnModel(returnModel);
            // replacePureReturnDocument is given the converted document only after the fetch
            // succeeded, because the catch above returns before this point.
            application.getObjectManager().getHelper().getReturnDocumentDao().replacePureReturnDocument(returnDocument);

            return result;
        }

        @Override
        protected void onPostExecute(ReturnDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        public void notifyFragment() {
            documentListFragment.returnDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyReturnDocumentDownloaded(returnDocumentId);
                }
            }

            isNotified = true;
        }
    }

    private static class ReturnDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * Fetches one revaluation, converts it with RevaluationDocumentUtils and replaces the local
     * copy; a failed request returns before anything is written.
     */
    private class RevaluationDocumentDownloader extends
            AsyncTask<Void, Void, RevaluationDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String revaluationDocumentId;
        private DocumentListFragment documentListFragment;
        private RevaluationDocumentDownloadedResult result;
        private boolean isNotified = false;

        public RevaluationDocumentDownloader(
                DocumentListFragment documentListFragment,
                String revaluationDocumentId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.revaluationDocumentId = revaluationDocumentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected RevaluationDocumentDownloadedResult doInBackground(Void... params) {
            RevaluationDocumentDownloadedResult result = new RevaluationDocumentDownloadedResult();

            RevaluationModel revaluationModel;

            try {
                revaluationModel = application.getObjectManager().getEorderREST().getRevaluation(revaluationDocumentId);
            } catch (RequestException e) {
                result.exception = e;
                return result;
            }

            RevaluationDocument revaluationDocument =
                    RevaluationDocumentUtils.makeRevaluationDocumentFromRevaluationModel(revaluationModel);
            application.getObjectManager().getHelper().getRevaluationDocumentDao().
                    replacePureRevaluationDocument(revaluationDocument);

            return result;
        }

        @Override
        protected void onPostExecute(RevaluationDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        /**
         * Clears the fragment's field first, then delivers once; on success the open method checks
         * again whether the document still needs an update.
         */
        public void notifyFragment() {
            documentListFragment.revaluationDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyRevaluationDocumentDownloaded(revaluationDocumentId);
                }
            }

            isNotified = true;
        }
    }

    private static class RevaluationDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * The server model is stored as it is through the cash-receipt DAO, with no conversion step; a
     * failed fetch skips the insert.
     */
    private class CashReceiptDocumentDownloader extends
            AsyncTask<Void, Void, CashReceiptDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String cashReceiptId;
        private DocumentListFragment documentListFragment;
        private CashReceiptDocumentDownloadedResult result;
        private boolean isNotified = false;

        public CashReceiptDocumentDownloader(
                DocumentListFragment documentListFragment,
                String cashReceiptId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.cashReceiptId = cashReceiptId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected CashReceiptDocumentDownloadedResult doInBackground(Void... params) {
            CashReceiptDocumentDownloadedResult result = new CashReceiptDocumentDownloadedResult();
            try {
                CashReceiptModel cashReceiptModel = application.getObjectManager().getEorderREST().getCashReceipt(cashReceiptId);

                application.getObjectManager().getHelper().getCashReceiptDao().insertOrReplace(cashReceiptModel);

            } catch (RequestException e) {
                result.exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(CashReceiptDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        /**
         * Delivers once; on success openCashReceiptDocument runs again and finds the receipt
         * through isDocumentExists.
         */
        public void notifyFragment() {
            documentListFragment.cashReceiptDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyCashReceiptDocumentDownloaded(cashReceiptId);
                }
            }

            isNotified = true;
        }
    }

    private static class CashReceiptDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * The server model is converted with OOSDocumentModelUtils before insert-or-replace. A
     * RequestException from the fetch skips the insert.
     */
    private class OOSDocumentDownloader extends
            AsyncTask<Void, Void, OOSDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String oosDocumentId;
        private DocumentListFragment documentListFragment;
        private OOSDocumentDownloadedResult result;
        private boolean isNotified = false;

        public OOSDocumentDownloader(
                DocumentListFragment documentListFragment,
                String documentId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.oosDocumentId = documentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected OOSDocumentDownloadedResult doInBackground(Void... params) {
            OOSDocumentDownloadedResult result = new OOSDocumentDownloadedResult();
            try {
                OOSDocument oosDocument = OOSDocumentModelUtils.
                        createOOSDocumentFromModel(application.getObjectManager().getEorderREST().getOOSDocument(oosDocumentId));

                application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplace(oosDocument);

            } catch (RequestException e) {
                result.exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(OOSDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        public void notifyFragment() {
            documentListFragment.oosDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyOOSDocumentDownloaded(oosDocumentId);
                }
            }

            isNotified = true;
        }
    }

    private static class OOSDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * Same flow as the OOS task, with PriceCheckDocumentModelUtils for the conversion and the
     * price-check DAO for storage.
     */
    private class PriceCheckDocumentDownloader extends
            AsyncTask<Void, Void, PriceCheckDocumentDownloadedResult> {

        private final SalesApplication application;
        private final String priceCheckDocumentId;
        private DocumentListFragment documentListFragment;
        private PriceCheckDocumentDownloadedResult result;
        private boolean isNotified = false;

        public PriceCheckDocumentDownloader(
                DocumentListFragment documentListFragment,
                String documentId) {
            this.documentListFragment = documentListFragment;
            this.application = documentListFragment.getSalesApplication();
            this.priceCheckDocumentId = documentId;
        }

        public void setDocumentListFragment(DocumentListFragment documentListFragment){
            this.documentListFragment = documentListFragment;
        }

        @Override
        protected PriceCheckDocumentDownloadedResult doInBackground(Void... params) {
            PriceCheckDocumentDownloadedResult result = new PriceCheckDocumentDownloadedResult();
            try {
                PriceCheckDocument document = PriceCheckDocumentModelUtils.
                        createPriceCheckDocumentFromModel(application.getObjectManager().
                                getEorderREST().getPriceCheckDocument(priceCheckDocumentId));

                application.getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplace(document);

            } catch (RequestException e) {
                result.exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(PriceCheckDocumentDownloadedResult result) {
            super.onPostExecute(result);
            this.result = result;

            if(documentListFragment != null && documentListFragment.getActivity() != null) {
                notifyFragment();
            }
        }

        /**
         * Clears the fragment's field first, then delivers the error or reopens the document once.
         */
        public void notifyFragment() {
            documentListFragment.priceCheckDocumentDownloader = null;

            if(!isNotified) {
                if (result.exception != null) {
                    documentListFragment.notifyOnRequestErrorHappen(result.exception);
                } else {
                    documentListFragment.notifyPriceCheckDocumentDownloaded(priceCheckDocumentId);
                }
            }

            isNotified = true;
        }
    }

    private static class PriceCheckDocumentDownloadedResult {
        RequestException exception;
    }

    /**
     * Looks up the views in the fragment_documents layout. The list is cast to ListView because
     * the adapter and the click and scroll listeners are set on it.
     */
    private class ViewHolder {

        private View waterMarkContainer;
        private ListView documentsList;
        private View progressView;

        private void prepare(View rootView) {
            waterMarkContainer = rootView.findViewById(R.id.ll_watermark_container);
            progressView = rootView.findViewById(R.id.pb_progress);
            documentsList = (ListView)rootView.findViewById(R.id.lv_documents_list);
        }
    }
}
