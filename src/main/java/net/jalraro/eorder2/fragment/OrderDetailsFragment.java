/*
 * Shows one sales order together with its linked stock-registration document, and lets the user
 * edit lines, send, delete, clone or split the order. On each resume, DataLoader reads the order,
 * price list, statuses and stock document off the main thread. FulfilmentCatalogAndProductLoader
 * then counts fulfilment products, and only after that does orderLoaded build the sticky-header
 * list through OrderDetailsAdapter. The fields orderDocument, stockDocument and loadedData are
 * shared by these steps and stay null until the first successful load, so handlers that read them
 * depend on that order. Sending goes through SendOrderDialog and sendDocument, and the result
 * comes back asynchronously as a DocumentSendingEvent that picks the follow-up dialog.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.FulfilmentListActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.data.preferences.CategoryStatePreferences;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.CreditExceededDialogFragment;
import net.jalraro.eorder2.dialog.FullOverlayDialogFragment;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.TableAlertDialogFragment;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.OrderStatus;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.jsondata.OrderLineResponse;
import net.jalraro.eorder2.eventitem.DocumentSendingEvent;
import net.jalraro.eorder2.exception.DocumentRecreationException;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.AnimationsManager;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.LogOutTask;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.stickyheaderlist.CustomStickyListHeadersListView;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.NumberUtils;
import net.jalraro.eorder2.util.OrderProductUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StockDocumentUtils;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.SendOrderToApiJob;

/**
 * Acts as the click listener both for its own buttons and for the adapter's product rows. Clicks
 * on product rows only reach it while the order is editable, because orderLoaded sets or clears
 * the adapter listener.
 */
public class OrderDetailsFragment extends BaseFragment implements View.OnClickListener, OrderDetailsAdapter.OnAdapterItemClickListener {
    /**
     * Argument key for the order's document id. onLeaving, the sending-event filter and DataLoader
     * read it from the fragment arguments, and it is also used as the extra when opening
     * additional details or reopening after a split.
     */
    public static final String EXTRA_ORDER_ID = "order_id";
    /**
     * Request code used when OrderProductAddActivity is opened to edit an order line or a stock
     * line.
     */
    public static final int ACTIVITY_RESULT_ADD_PRODUCT = 1;
    /**
     * Request code used when the fulfilment list is opened for this order.
     */
    public static final int ACTIVITY_RESULT_CHANGE_ORDER = 4;

    private static final String LOG_TAG = OrderDetailsFragment.class.getSimpleName();
    /**
     * Tags this screen's location requests, so that both the accuracy check in onLocationGot and
     * stopListenForLocation act only on the request made for the send dialog.
     */
    private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "req_for_order_doc";
    /**
     * Tag for the single sending-progress dialog. displayProgressDialog replaces whatever is under
     * it, and onEventMainThread dismisses it whatever the outcome.
     */
    private static final String DIALOG_PROGRESS_TAG = "sending_progress_dialog";
    private static final String DIALOG_DOCUMENT_RESEND_TAG = "resend_dialog";
    private static final String DIALOG_DOCUMENT_SENT_COMPLETE_TAG = "document_sent_complete_dialog";
    private static final String DIALOG_FIRST_ORDER_SENT_TAG = "first_order_sent";
    private static final String DIALOG_CREDIT_EXCEEDED_TAG = "credit_exceeded_dialog";
    private static final String DIALOG_CLIENT_BLOCKED_TAG = "client_blocked_dialog_tag";
    private static final String DIALOG_SMALL_ORDER_AMOUNT_TAG = "small_order_amount_dialog_tag";
    private static final String DIALOG_SHOW_ERROR = "show_error";
    /**
     * Boolean argument that enables the split banner. The same key is also written into the host
     * activity's intent when the server returns line messages, so the next restartActivity passes
     * it on.
     */
    private static final String ARG_SPLIT_ORDER_FLAG = "split_order";
    /**
     * The three saved-state keys below preserve whether each banner was closed, so a recreated
     * fragment does not show it again.
     */
    private static final String SAVED_ARG_IS_SPLIT_MESSAGE_WAS_DISMISED = "split_dismised";
    private static final String SAVED_ARG_IS_CALLCENTER_MESSAGE_WAS_DISMISED = "callcenter_dismised";
    private static final String SAVED_ARG_IS_CREDIT_DEPARTMENT_MESSAGE_WAS_DISMISED = "credit_department_dismised";

    /**
     * Replaced by a new adapter on every orderLoaded call; only the previously selected tab is
     * carried over.
     */
    private OrderDetailsAdapter detailsAdapter;
    /**
     * Null until DataLoader succeeds. onPostExecute may change its delivery date in memory, and
     * the delete, send and dialog handlers change it and save it through the order DAO.
     */
    private Order orderDocument;
    private StockDocument stockDocument;
    /**
     * Result of the last DataLoader run. FulfilmentCatalogAndProductLoader and
     * onFulfilmentCatalogsAndProductsLoaded later fill its threshold and count fields.
     */
    private LoadedData loadedData;
    /**
     * Set only for the span of deleteOrderProduct and cleared again before that method returns.
     */
    private OrderProduct editedProduct;
    private ObjectManager objectManager;
    private LocationTracker locationTracker;
    private final ViewHolder viewHolder = new ViewHolder();
    private SimpleDateFormat dateFormat;
    private ProgressViewChangingManager progressViewChangingManager;
    private DataLoader orderLoader;
    private View mainView;
    private SendOrderDialog sendOrderDialog;
    /**
     * Starts with a two-decimal format and is replaced by one built from the price list's decimal
     * count once fulfilment loading finishes.
     */
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    private AlertDialogFragment deleteOrderDocumentDialog;
    private boolean isSplitMessageWasDismised;
    private boolean isCallCenterMessageWasDismised;
    private boolean isCreditDepartmentMessageWasDismised;
    private boolean isSplitFunctionEnabled;
    private boolean isStockRegisteringFunctionEnabled;
    private boolean isFulfilmentWindowEnabled;
    private boolean isWebInfoFunctionEnabled;
    private WebPageViewManager webPageViewManager;
    private OnWebViewLoadedListener webViewLoadedListener;
    /**
     * Set to true in onSaveInstanceState and reset in onCreate; restoreWebComponent passes it to
     * the web manager.
     */
    private boolean onSaveInstanceStateCalled = false;
    /**
     * Kept from onCreate because the web component is restored only after both loaders finish,
     * long after onCreate returns.
     */
    private Bundle savedInstanceState;
    private SalesApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = getSalesApplication();
        this.savedInstanceState = savedInstanceState;
        // The feature flags are read once per instance, so a change in settings takes effect only
        // when the fragment is created again.
        isStockRegisteringFunctionEnabled = getSettingsPreferences().getSettings().isClientStockFunctionEnabled;
        isFulfilmentWindowEnabled = getSettingsPreferences().getSettings().isFulfilmentWindowFunctionEnabled;
        isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;
        // Requires the fragment to have arguments; the split flag starts from ARG_SPLIT_ORDER_FLAG
        // and may be switched off below.
        isSplitFunctionEnabled = getArguments().getBoolean(ARG_SPLIT_ORDER_FLAG);

        // Only a DocumentDetailsActivity host receives the WebView callback; with any other host
        // webViewLoadedListener stays null and the callback is skipped.
        if (getCustomActivity() instanceof DocumentDetailsActivity)
            webViewLoadedListener = (DocumentDetailsActivity) getCustomActivity();

        // On recreation, the banner-dismissed flags come back from the bundle. A closed split
        // banner also switches the split feature off, so the argument flag cannot bring it back.
        if (savedInstanceState != null) {
            onSaveInstanceStateCalled = false;
            isSplitMessageWasDismised = savedInstanceState.getBoolean(SAVED_ARG_IS_SPLIT_MESSAGE_WAS_DISMISED);
            if (isSplitMessageWasDismised) isSplitFunctionEnabled = false;
            isCallCenterMessageWasDismised = savedInstanceState.getBoolean(SAVED_ARG_IS_CALLCENTER_MESSAGE_WAS_DISMISED);
            isCreditDepartmentMessageWasDismised = savedInstanceState.getBoolean(SAVED_ARG_IS_CREDIT_DEPARTMENT_MESSAGE_WAS_DISMISED);
        }

        objectManager = getObjectManager();
        // The tracker is disposed in onStop; SendOrderDialog uses it to read and stream locations
        // for the document.
        locationTracker = new LocationTracker(getSalesApplication());
        // Needed for onCreateOptionsMenu to be called. The menu stays empty until the order is
        // loaded and the menu is invalidated.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so onEventMainThread receives sending results only
        // while the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_order_details, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main views must be bound before the WebView is handed to the host listener and
        // before its state is restored on the next lines.
        viewHolder.prepareMainViews(view);
        if (webViewLoadedListener != null) webViewLoadedListener.webViewLoadedListener(viewHolder.webClientView);
        // Restores the WebView's saved history from the bundle written in onSaveInstanceState.
        viewHolder.webClientView.restoreState(savedInstanceState);
        // Runs before any data is loaded, so on a first creation orderDocument is still null and
        // initView sets no URL yet.
        init();
    }

    /**
     * Must run after prepareMainViews, because the progress manager and the web manager both take
     * views bound there.
     */
    private void init() {
        initFields();
        initView();
        // Clears the title until refreshFields replaces it with the order's gross sum.
        getCustomActivity().setTitle("");
    }

    private void initFields() {
        // The date pattern comes from settings; the fixed English locale keeps month names
        // independent of the device language.
        dateFormat = new SimpleDateFormat(getSettings().getDateFormat(), Locale.ENGLISH);
        // Swaps between the content layout and the progress bar. DataLoader needs it from
        // onPreExecute on, which runs after onViewCreated.
        progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
    }

    /**
     * Creates a new WebPageViewManager on every call. The client-web icon calls it again before
     * opening, so the sales point URL is set once the order is known.
     */
    private void initView() {
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.webClientView, viewHolder.contentView);
        // The URL is set only when the order, its sales point and that sales point's id are all
        // present.
        if (orderDocument != null && orderDocument.getSalesPoint() != null && orderDocument.getSalesPoint().getSalesPointId() != null)
            webPageViewManager.setWebUrl(getSettings().getSalesPointUrl(orderDocument.getSalesPoint().getSalesPointId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action is ignored until the order has loaded, and the item then falls through to
        // the superclass.
        if (orderDocument != null) {
            switch (item.getItemId()) {
                case R.id.send:
                    onSendButtonClicked();
                    return true;
                case R.id.delete:
                    callDeleteDocumentDialog();
                    return true;
                case R.id.clone:
                    cloneOrder();
                    return true;
                case R.id.additional_info:
                    gotoAdditionalInfo();
                    return true;
                case R.id.close_web:
                    // Clearing the history as well means that reopening the page does not offer
                    // back navigation into earlier pages.
                    webPageViewManager.closeWebView();
                    viewHolder.webClientView.clearHistory();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated before the order loads; onFulfilmentCatalogsAndProductsLoaded
        // invalidates the menu so it is built again.
        if (orderDocument != null) {
            inflater.inflate(R.menu.order_details, menu);
            if (orderDocument != null) {
                // The two state checks overlap. SENT hides both send and delete, SENDING_ERROR
                // shows send and hides delete, and SENDING is hidden here and then shown again by
                // the next block, so send stays visible while delete is hidden.
                if (orderDocument.getState().equals(Order.State.SENT) || (orderDocument.getState().equals(Order.State.SENDING))) {
                    menu.findItem(R.id.send).setVisible(false);
                    menu.findItem(R.id.delete).setVisible(false);
                }
                if ((orderDocument.getState() == Order.State.SENDING_ERROR) || orderDocument.getState() == Order.State.SENDING) {
                    menu.findItem(R.id.send).setVisible(true);
                    menu.findItem(R.id.delete).setVisible(false);
                }
            }

            // While the client web page is open, only close_web stays visible and send and the
            // root menu are hidden. When the page is enabled but closed, additional_info and the
            // root menu come back.
            if (isWebInfoFunctionEnabled) {
                if (webPageViewManager != null) {
                    if (webPageViewManager.isWebEnabled() && webPageViewManager.isWebOpen()) {
                        menu.findItem(R.id.close_web).setVisible(true);
                        menu.findItem(R.id.additional_info).setVisible(false);
                        menu.findItem(R.id.send).setVisible(false);
                        menu.findItem(R.id.root_menu).setVisible(false);
                    } else if (webPageViewManager.isWebEnabled()) {
                        menu.findItem(R.id.close_web).setVisible(false);
                        menu.findItem(R.id.additional_info).setVisible(true);
                        menu.findItem(R.id.root_menu).setVisible(true);
                    }
                }
            } else menu.findItem(R.id.close_web).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs are dismissed on pause. The send dialog uses dismissAllowingStateLoss
        // through dispose, so pausing after state was saved does not throw there.
        if (sendOrderDialog != null) sendOrderDialog.dispose();
        if (deleteOrderDocumentDialog != null) deleteOrderDocumentDialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any location updates started for the send dialog, and detaches the fragment from
        // the event bus.
        locationTracker.dispose();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database on every resume, so changes made in the product, fulfilment or
        // additional-details activities show up when the user returns.
        loadOrder();
        // Dialogs that the fragment manager recreates after a configuration change lose their
        // anonymous listeners, so the listener fields are attached to them again here.
        registerListeners();
    }

    @Override
    public void onLeaving() {
        // Leaves flags in the application-wide state holder: reset_catalogs is set to true and
        // enabled_catalog_ids is cleared.
        application.getApplicationStateHolder().putValue("reset_catalogs", true);
        application.getApplicationStateHolder().putValue("enabled_catalog_ids", null);
        // If the order DAO reports no content for this order id, the order row is deleted, so
        // leaving a new order untouched leaves no empty document behind.
        if (objectManager != null && !objectManager.getHelper().getOrderDao().isOrderDocumentContainsSomeData(getArguments().getString(EXTRA_ORDER_ID))) {
            MLog.d(LOG_TAG, "Removing document on exitings becouse its empty");
            objectManager.getHelper().getOrderDao().deleteOrder(getArguments().getString(EXTRA_ORDER_ID));
        }
        super.onLeaving();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open client web page and consumes the press; otherwise the
        // superclass decides.
        if (webPageViewManager.isWebOpen()) {
            webPageViewManager.closeWebView();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_open_product_window_btn:
                openCategoryWindowOrProductWindow();
                break;
            case R.id.ll_open_fulfilment_window_btn:
                openFulfilmentCatTreeOrFulfilmentActivity();
                break;
            case R.id.ll_split_btn:
                if (orderDocument != null) {
                    // Splitting runs in the background and then reopens the details screen for the
                    // same order id.
                    SplitDocumentTask splitDocumentTask = new SplitDocumentTask(
                            orderDocument.getDocumentId()
                    );
                    splitDocumentTask.execute();
                }
                break;
            case R.id.aiv_close_split:
                closeSplitMessage();
                break;
            case R.id.aiv_close_callcenter:
                closeCallCenterMessage();
                break;
            case R.id.btn_close_credit_department:
                closeCreditDepartmentMessage();
                break;
            case R.id.aiv_client_web:
                // Rebuilds the web manager so the sales point URL, which is known only after
                // loading, is set before the page opens.
                initView();
                webPageViewManager.openWebView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a late load
        // result does not touch a destroyed fragment.
        if (orderLoader != null) orderLoader.cancel(true);
    }

    @Override
    public void onAdapterItemClicked(ProductType type, String id) {
        // Any exception while starting the edit screen is printed and swallowed, so a bad row
        // cannot crash the details screen.
        try {
            switch (type) {
                case ORDER:
                    editOrderProduct(id);
                    break;
                case STOCK:
                    editStockProduct(id);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdapterItemLongClicked(ProductType type, String id) {
        // A long press opens a two-item menu (edit, delete) for the pressed order or stock line.
        displayContextMenu(type, id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the web manager state, the banner flags and the WebView history. Setting
        // onSaveInstanceStateCalled tells the later restoreWebComponent that a save happened.
        saveWebComponentState(outState);
        outState.putBoolean(SAVED_ARG_IS_SPLIT_MESSAGE_WAS_DISMISED, isSplitMessageWasDismised);
        outState.putBoolean(SAVED_ARG_IS_CALLCENTER_MESSAGE_WAS_DISMISED, isCallCenterMessageWasDismised);
        outState.putBoolean(SAVED_ARG_IS_CREDIT_DEPARTMENT_MESSAGE_WAS_DISMISED, isCreditDepartmentMessageWasDismised);
        viewHolder.webClientView.saveState(outState);
        onSaveInstanceStateCalled = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the result of SendOrderToApiJob. Events for other documents are ignored by comparing
     * against this fragment's order id argument.
     */
    public void onEventMainThread(DocumentSendingEvent event) {
        if (!event.documentId.equals(getArguments().getString(EXTRA_ORDER_ID))) return;
        // A detached fragment cannot show dialogs, so the event is dropped.
        if (getActivity() == null) return;
        // The progress dialog is closed for every outcome; state loss is allowed because the event
        // can arrive after the activity has saved its state.
        DialogFragment progressFragment = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PROGRESS_TAG);
        if (progressFragment != null) progressFragment.dismissAllowingStateLoss();
        // An internal crash offers only close or resend, with no details button, because no
        // RequestException is passed.
        if (event.internalCrashHappen) {
            displayResendDialogFragment(null, getString(R.string.internal_error));
            return;
        }
        if (event.exception != null) {
            // The exception type chooses the reaction. Type 2 starts a LogOutTask. Type 5 offers a
            // resend with a connection message and details. Type 4 shows the user error message,
            // or server_error when that is empty, in a dialog that does not restart. Any other
            // type offers a resend with server_error.
            if (event.exception.getType() == 2) {
                LogOutTask logOutTask = new LogOutTask(getCustomActivity());
                logOutTask.execute();
            } else if (event.exception.getType() == 5) {
                displayResendDialogFragment(null, getString(R.string.no_connection), event.exception);
            } else if (event.exception.getType() == 4) {
                String message = event.exception.getUserErrorMessage();
                boolean isMessageEmpty = Utils.isStringEmpty(message);
                displayDocumentSentDialog(null, isMessageEmpty ? getString(R.string.server_error) : message, false);
            } else
                displayResendDialogFragment(null, getString(R.string.server_error), event.exception);
        } else {
            // A successful send shows the success dialog, and closing it restarts the activity.
            if (event.documentResponse.sentSuccessfully()) {
                displayDocumentSentSuccessfullyDialog();
            } else {
                boolean isErrorDisplayed = false;
                // If any returned line carries a non-empty message, the split flag is written into
                // the host intent; restartActivity reuses that intent.
                if (!Utils.isCollectionEmpty(event.documentResponse.lines)) {
                    for (OrderLineResponse line : event.documentResponse.lines)
                        if (!Utils.isStringEmpty(line.message)) {
                            getActivity().getIntent().putExtra(ARG_SPLIT_ORDER_FLAG, true);
                            break;
                        }
                }
                // Known error codes get their own dialogs. Each needs a loaded order, and the
                // credit dialog also needs availableCredit. For example, "credit_limit_exceeded"
                // with a null availableCredit falls through to the generic dialog below.
                if (!Utils.isStringEmpty(event.documentResponse.errorCode)) {
                    if (event.documentResponse.errorCode.equals("credit_limit_exceeded")) {
                        if (orderDocument != null && event.documentResponse.availableCredit != null) {
                            displayCreditExceededDialog(orderDocument.getTotalSum(), event.documentResponse.availableCredit);
                            isErrorDisplayed = true;
                        }
                    } else if (event.documentResponse.errorCode.equals("client_is_blocked")) {
                        if (orderDocument != null) {
                            displayClientBlockedDialog();
                            isErrorDisplayed = true;
                        }
                    } else if (event.documentResponse.errorCode.equals("small_order_amount")) {
                        if (orderDocument != null) {
                            displayToSmallOrderAmountDialog(event.documentResponse.orderLeftSum);
                            isErrorDisplayed = true;
                        }
                    }
                }
                // Only when none of the dedicated dialogs was shown does the response's error
                // message, or a generic text, appear in a dialog that restarts the activity on
                // close.
                if (isErrorDisplayed) return;
                String crmError = event.documentResponse.getErrorMessage();
                displayDocumentSentDialog(null, Utils.isStringEmpty(crmError) ? getString(R.string.document_contains_errors) : crmError, true);
            }
        }
    }

    private void registerListeners() {
        // The first-order overlay was shown through this fragment's manager, and the other three
        // through the activity's manager, so each is looked up where it was added.
        FullOverlayDialogFragment firstOrderFragment = (FullOverlayDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_FIRST_ORDER_SENT_TAG);
        if (firstOrderFragment != null) firstOrderFragment.setOnClickListener(onFirstOrderDialogClickListener);
        CreditExceededDialogFragment creditExceededDialogFragment = (CreditExceededDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_CREDIT_EXCEEDED_TAG);
        if (creditExceededDialogFragment != null) creditExceededDialogFragment.setOnClickListener(onCreditLimitDialogClickListener);
        AlertDialogFragment clientBlockedFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_CLIENT_BLOCKED_TAG);
        if (clientBlockedFragment != null) clientBlockedFragment.setOnClickListener(onClientBlockedDialogClickListener);
        AlertDialogFragment toSmallOrderDialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_SMALL_ORDER_AMOUNT_TAG);
        if (toSmallOrderDialogFragment != null) toSmallOrderDialogFragment.setOnClickListener(onSumToSmallDialogClickListener);
    }

    private void displayProgressDialog() {
        // Any earlier progress dialog is dismissed first, so only one sits under the tag. It is
        // not cancelable, so it stays until the sending event dismisses it.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PROGRESS_TAG);
        if (dialogFragment != null) dialogFragment.dismissAllowingStateLoss();
        Bundle arguments = new Bundle();
        arguments.putString("message", getString(R.string.order_progress));
        dialogFragment = new ProgressDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_PROGRESS_TAG);
    }

    /**
     * The body is the message, a blank line, then the exception's stack trace. For example,
     * "Timeout" with no exception becomes "Timeout\n\n". Closing it reopens the resend dialog with
     * the original arguments.
     */
    private void displayErrorDialog(final String title, final String message, final RequestException exception) {
        Bundle arguments = new Bundle();
        final String errorMessage = (Utils.isStringEmpty(message) ? "" : message + "\n\n") + (exception != null ? Utils.getStackTrace(exception) : "");
        if (title != null) arguments.putString("title", title);
        arguments.putString("message", errorMessage);
        arguments.putString("btn_positive", getString(R.string.close));
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayResendDialogFragment(title, message, exception);
            }
        });
        dialogFragment.show(getCustomActivity().getFragmentManager(), DIALOG_SHOW_ERROR);
    }

    private void displayDocumentSentSuccessfullyDialog() {
        // The success dialog restarts the activity when closed. While the preference asks for it,
        // the first-order overlay follows 300 milliseconds later.
        displayDocumentSentDialog(getString(R.string.order), getString(R.string.sent_successfully), true);
        if (getStatePreferences().isDisplayFirstOrderDialog()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayFirstOrderSentDialog();
                }
            }, 300);
        }
    }

    /**
     * restartActivityOnClose chooses between reopening the screen from its intent and simply
     * dismissing. Only title and message that are non-null are passed on.
     */
    private void displayDocumentSentDialog(String title, String message, final boolean restartActivityOnClose) {
        Bundle arguments = new Bundle();
        if (title != null) arguments.putString("title", title);
        if (message != null) arguments.putString("message", message);
        arguments.putString("btn_positive", getString(R.string.close));
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setCancelable(false);
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (restartActivityOnClose) restartActivity();
            }
        });
        dialogFragment.show(getCustomActivity().getFragmentManager(), DIALOG_DOCUMENT_SENT_COMPLETE_TAG);
    }

    private void displayCreditExceededDialog(BigDecimal documentSum, BigDecimal availableCredit) {
        // Returns early if the dialog is already showing, so repeated events do not stack copies.
        // Both sums are passed as BigDecimal strings.
        CreditExceededDialogFragment dialogFragment = (CreditExceededDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_CREDIT_EXCEEDED_TAG);
        if (dialogFragment != null) return;
        Bundle arguments = new Bundle();
        arguments.putString("title", getString(R.string.credit_limit_exceeded));
        arguments.putString("btn_positive", getString(R.string.send_to_credit_department));
        arguments.putString("btn_pnegative", getString(R.string.close));
        arguments.putString("sum", documentSum.toString());
        arguments.putString("available_credit", availableCredit.toString());
        dialogFragment = new CreditExceededDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setCancelable(false);
        dialogFragment.setOnClickListener(onCreditLimitDialogClickListener);
        dialogFragment.show(getCustomActivity().getFragmentManager(), DIALOG_CREDIT_EXCEEDED_TAG);
    }

    /**
     * Same guard against duplicates. The positive button leads to
     * onClientBlockedDialogClickListener, which marks the order for the credit department and
     * sends it again.
     */
    private void displayClientBlockedDialog() {
        AlertDialogFragment dialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_CLIENT_BLOCKED_TAG);
        if (dialogFragment != null) return;
        Bundle arguments = new Bundle();
        arguments.putString("message", getString(R.string.client_is_blocked));
        arguments.putString("btn_negative", getString(R.string.close).toUpperCase());
        arguments.putString("btn_positive", getString(R.string.send_to_credit_department).toUpperCase());
        dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setOnClickListener(onClientBlockedDialogClickListener);
        dialogFragment.show(getActivity().getFragmentManager(), DIALOG_CLIENT_BLOCKED_TAG);
    }

    private void displayToSmallOrderAmountDialog(BigDecimal leftSum) {
        AlertDialogFragment dialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_SMALL_ORDER_AMOUNT_TAG);
        if (dialogFragment != null) return;
        Bundle arguments = new Bundle();
        // Without a remaining sum, a generic text is shown. Otherwise the sum is rounded half-even
        // to two places, so 12.345 shows as 12.34 and 12.355 as 12.36.
        if (leftSum == null)
            arguments.putString("message", getString(R.string.order_to_small_amount_dialog));
        else
            arguments.putString("message", getString(R.string.order_to_small_amount_left_sum_dialog, String.valueOf(leftSum.setScale(2, BigDecimal.ROUND_HALF_EVEN))));
        arguments.putString("btn_negative", getString(R.string.close).toUpperCase());
        arguments.putString("btn_positive", getString(R.string.send_to_call_center).toUpperCase());
        dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setOnClickListener(onSumToSmallDialogClickListener);
        dialogFragment.show(getActivity().getFragmentManager(), DIALOG_SMALL_ORDER_AMOUNT_TAG);
    }

    private void displayFirstOrderSentDialog() {
        // Because this runs from a delayed post, it checks again for an existing overlay and for a
        // finishing activity before showing.
        if (((FullOverlayDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_FIRST_ORDER_SENT_TAG)) != null) return;
        if (getActivity().isFinishing()) return;
        FullOverlayDialogFragment dialogFragment = new FullOverlayDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", getString(R.string.great));
        arguments.putString("message", getString(R.string.first_order));
        arguments.putString("btn_pos", getString(R.string.ok));
        dialogFragment.setArguments(arguments);
        dialogFragment.setCancelable(false);
        dialogFragment.setOnClickListener(onFirstOrderDialogClickListener);
        dialogFragment.show(getFragmentManager(), DIALOG_FIRST_ORDER_SENT_TAG);
    }

    private void displayResendDialogFragment(final String title, final String message) {
        displayResendDialogFragment(title, message, null);
    }

    private void displayResendDialogFragment(final String title, final String message, final RequestException requestException) {
        // A local formatter with a fixed pattern, separate from the fragment's settings-based
        // dateFormat field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Appends diagnostic lines to the message: the user name, the cropped server URL, the
        // current timestamp and the app version.
        String messageAlert = message +
                "\n" + getString(R.string.user_name, getSettings().getLogInPrefs().getUserName()) + "\n" +
                getString(R.string.server).toUpperCase() + ": " + Utils.cropUrl(getSettings().getServerUrl()) + "\n" +
                getString(R.string.date).toUpperCase() + ": " + dateFormat.format(new Date()) + "\n" +
                getString(R.string.version) + " " + Utils.getAppVersionName(getActivity());
        Bundle arguments = new Bundle();
        if (title != null) arguments.putString("title", title);
        arguments.putString("message", messageAlert);
        arguments.putString("btn_negative", getString(R.string.close));
        arguments.putString("btn_positive", getString(R.string.resend));
        // The details button is added only when there is an exception to show.
        if (requestException != null) arguments.putString("btn_detailed", getString(R.string.show_error));
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive sends again with a new progress dialog, neutral opens the detail
                // dialog, and negative restarts the activity to reload the order.
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        displayProgressDialog();
                        sendDocument();
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        displayErrorDialog(title, message, requestException);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        restartActivity();
                        break;
                }
            }
        });
        dialogFragment.show(getCustomActivity().getFragmentManager(), DIALOG_DOCUMENT_RESEND_TAG);
    }

    /**
     * Each close sets its flag, which onSaveInstanceState keeps and orderLoaded checks, so the
     * next rebuild of the list does not add the banner again.
     */
    private void closeSplitMessage() {
        isSplitMessageWasDismised = true;
        AnimationsManager.slideToTop(viewHolder.splitMessage);
    }

    private void closeCallCenterMessage() {
        isCallCenterMessageWasDismised = true;
        AnimationsManager.slideToTop(viewHolder.callCenterMessage);
    }

    private void closeCreditDepartmentMessage() {
        isCreditDepartmentMessageWasDismised = true;
        AnimationsManager.slideToTop(viewHolder.creditDepartmentMessage);
    }

    /**
     * Restarts by finishing and starting the same intent, so extras added to it, such as the split
     * flag, reach the new instance.
     */
    private void restartActivity() {
        if (getActivity() == null) return;
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }

    private void loadOrder() {
        // Each call replaces the reference, so onDestroy cancels only the latest loader.
        orderLoader = new DataLoader();
        orderLoader.execute();
    }

    /**
     * Fills the header views from the order and sets tab counts on the adapter; it relies on
     * loadedData and stockDocument already being set.
     */
    private void refreshFields(Order order) {
        viewHolder.salesPointAddress.setText(order.getSalesPoint().getAddress());
        viewHolder.clientName.setText(order.getClient().getName());
        if (detailsAdapter != null) detailsAdapter.setLeftTabTitleCount(order.getProducts().size());
        // VAT is the difference of the two rounded sums, so the three shown figures add up
        // exactly. For example, a net 100.00 and a gross 121.00 show as "100.00 + 21.00 = 121.00"
        // followed by the session currency.
        BigDecimal orderSum = NumberUtils.roundEven(order.getTotalSum());
        BigDecimal orderSumWithVat = NumberUtils.roundEven(order.getTotalSumWithVatPercent());
        BigDecimal vat = orderSumWithVat.subtract(orderSum);
        String orderDetails = utils.formatValueTwoDecimal(orderSum)
                + " + " + utils.formatValueTwoDecimal(vat)
                + " = " + utils.formatValueTwoDecimal(orderSumWithVat)
                + " " + getSettings().getSessionCurrency()
                + " " + getString(R.string.with_vat);
        viewHolder.documentDetails1Line.setText(orderDetails);
        viewHolder.documentDetails2Line.setText(getString(R.string.delivery_date) + ": " + formatDate(order.getDelivery()));

        // Status lines are rendered as HTML with clickable blue links. API 24 and later use the
        // mode-taking Html.fromHtml overload.
        if (!Utils.isCollectionEmpty(loadedData.orderStatuses)) {
            viewHolder.documentDetailsStatusLine.setVisibility(View.VISIBLE);
            viewHolder.documentDetailsStatusLine.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.documentDetailsStatusLine.setLinkTextColor(Color.BLUE);
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                viewHolder.documentDetailsStatusLine.setText(Html.fromHtml(parseOrderStatus(loadedData.orderStatuses), Html.FROM_HTML_MODE_LEGACY));
            } else viewHolder.documentDetailsStatusLine.setText(Html.fromHtml(parseOrderStatus(loadedData.orderStatuses)));
        }

        // The right tab is flagged when there are some stock lines but fewer than order lines. For
        // example, 2 stock and 5 order lines gives true, while 0 and 5, or 5 and 5, gives false.
        if (stockDocument.getStockProducts().size() > 0 && stockDocument.getStockProducts().size() < orderDocument.getProducts().size()) {
            if (detailsAdapter != null) detailsAdapter.setRightTabTitleCount(stockDocument.getStockProducts().size(), true);
        } else if (detailsAdapter != null) detailsAdapter.setRightTabTitleCount(stockDocument.getStockProducts().size(), false);

        // The activity title shows the gross order sum with the session currency.
        getCustomActivity().setTitle(utils.formatValueTwoDecimal(orderSumWithVat) + " " + getSettings().getSessionCurrency());
        // The empty-order hint appears only when both the order lines and the stock lines are
        // empty.
        if (Utils.isCollectionEmpty(order.getProducts()) && Utils.isCollectionEmpty(stockDocument.getStockProducts()))
            viewHolder.noProductsHint.setVisibility(View.VISIBLE);
        else viewHolder.noProductsHint.setVisibility(View.GONE);
    }

    /**
     * Joins "key: value" pairs with <br> and adds no separator after the last one. For example,
     * two statuses give "A: 1<br>B: 2". An empty list returns null.
     */
    private String parseOrderStatus(List<OrderStatus> orderStatuses) {
        if (Utils.isCollectionEmpty(orderStatuses)) return null;
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder();
        int listSize = orderStatuses.size();
        for (OrderStatus orderStatus : orderStatuses) {
            stringBuilder.append(orderStatus.getKey() + ": " + orderStatus.getValue());
            i++;
            if (i < listSize) stringBuilder.append("<br>");
        }
        return stringBuilder.toString();
    }

    /**
     * Missing dates are shown as "-".
     */
    private String formatDate(Date date) {
        if (date != null) return dateFormat.format(date);
        return "-";
    }

    /**
     * Rebuilds the whole list. The adapter is detached, a new one keeps the previous tab (default
     * 1), and all header views are inflated again. The order of addStaticView calls sets the row
     * order: messages, client, details, optional divider, buttons, product divider, empty hint.
     */
    private void orderLoaded(Order order) {
        viewHolder.stickyListHeadersListView.setAdapter(null);
        boolean isEditable = order.isEditable();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int previousTabNumber = detailsAdapter != null ? detailsAdapter.getCurrentTab() : 1;
        detailsAdapter = new OrderDetailsAdapter(getActivity());
        detailsAdapter.setCurrentTab(previousTabNumber);
        detailsAdapter.setItemsClickEnabled(isEditable);
        viewHolder.prepareClientViews(inflater.inflate(R.layout.ll_v3_document_customer_list_item, null));
        viewHolder.prepareDocumentDetailsViews(inflater.inflate(R.layout.ll_v3_document_details_list_item, null));
        viewHolder.prepareButtonViews(inflater.inflate(R.layout.ll_v3_document_details_item_product_wind_btns, null, false));
        // A fresh container each time, stacking whichever banners apply.
        viewHolder.messageContainer = new FrameLayout(getActivity());
        viewHolder.messageContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isWebInfoFunctionEnabled) {
            viewHolder.clientWebImageView.setVisibility(View.VISIBLE);
            viewHolder.clientWebImageView.setOnClickListener(this);
        } else viewHolder.clientWebImageView.setVisibility(View.GONE);

        getArguments().getBoolean(ARG_SPLIT_ORDER_FLAG);
        // The split banner needs the split feature and no earlier dismissal; both its action and
        // its close button route through onClick.
        if (isSplitFunctionEnabled && !isSplitMessageWasDismised) {
            viewHolder.prepareSplitMessageView(inflater.inflate(R.layout.ll_v3_split_message_item, viewHolder.messageContainer, false));
            viewHolder.messageContainer.addView(viewHolder.splitMessage);
            viewHolder.splitBtnView.setOnClickListener(this);
            viewHolder.splitCloseBtn.setOnClickListener(this);
        }
        // The call-center and credit-department banners appear only on non-editable orders that
        // carry the matching flag.
        if (!isCallCenterMessageWasDismised && !loadedData.orderDocument.isEditable() && loadedData.orderDocument.isCallCenter()) {
            viewHolder.prepareCallCenterMessageView(inflater.inflate(R.layout.ll_v3_call_center_message_item, viewHolder.messageContainer, false));
            viewHolder.messageContainer.addView(viewHolder.callCenterMessage);
            viewHolder.closeCallCenterMessageBtn.setOnClickListener(this);
        }
        if (!isCreditDepartmentMessageWasDismised && !loadedData.orderDocument.isEditable() && loadedData.orderDocument.isSendToCreditDepartment()) {
            viewHolder.prepareCreditDepartmentMessageView(inflater.inflate(R.layout.ll_v3_sent_to_credit_department_item, viewHolder.messageContainer, false));
            viewHolder.messageContainer.addView(viewHolder.creditDepartmentMessage);
            viewHolder.closeCreditDepartmentMessageBtn.setOnClickListener(this);
        }
        detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.messageContainer, false);
        detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.clientDetailsView, false);
        detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.documentDetailsView, false);
        // Editable orders get a divider between the details row and the action buttons.
        if (isEditable) {
            FrameLayout dividerView = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.stickyListHeadersListView, false);
            detailsAdapter.addStaticView(getString(R.string.order_info), dividerView, false);
        }
        detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.buttonsView, false);
        viewHolder.productAddBtn.setOnClickListener(this);
        viewHolder.fulfilmentBtn.setOnClickListener(this);
        if (isFulfilmentWindowEnabled) {
            viewHolder.fulfilmentBtn.setVisibility(View.VISIBLE);
            viewHolder.buttonsDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fulfilmentBtn.setVisibility(View.GONE);
            viewHolder.buttonsDivider.setVisibility(View.GONE);
        }
        // Without stock registering, a divider opens the order_products section; for non-editable
        // orders it is set to 10 dp high.
        if (!isStockRegisteringFunctionEnabled && isEditable) {
            FrameLayout dividerView = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.stickyListHeadersListView, false);
            detailsAdapter.addStaticView(getString(R.string.order_products), dividerView, false);
        }
        if (!isStockRegisteringFunctionEnabled && !isEditable) {
            FrameLayout dividerView = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.stickyListHeadersListView, false);
            dividerView.getLayoutParams().height = (int) Utils.convertDpToPixel(10.0F, getActivity());
            detailsAdapter.addStaticView(getString(R.string.order_products), dividerView, false);
        }
        // The hint is added on every rebuild, and refreshFields then toggles its visibility.
        viewHolder.noProductsHint = inflater.inflate(R.layout.view_empty_order, null, false);
        detailsAdapter.addStaticView("empty", viewHolder.noProductsHint, false);

        // A non-editable order has its row listener removed and its action buttons hidden, so its
        // lines are read-only.
        if (isEditable) {
            viewHolder.buttonsView.setVisibility(View.VISIBLE);
            detailsAdapter.setOnAdapterItemClickListener(this);
        } else {
        	detailsAdapter.setOnAdapterItemClickListener(null);
        	viewHolder.buttonsView.setVisibility(View.GONE);
        }

        // Only the ordered products are set here; the caller adds the stock lines and the price
        // format afterwards.
        detailsAdapter.setOrderedProducts(OrderProductUtils.makeOrderDetailsAdapterOrderedProducts(orderDocument.getProducts()));
        viewHolder.stickyListHeadersListView.setAdapter(detailsAdapter);

        refreshFields(order);
    }

    /**
     * If the price list has a single category remembered in preferences, the product list opens
     * directly with those ids; otherwise the category tree opens.
     */
    private void openCategoryWindowOrProductWindow() {
        String categoryIds = CategoryStatePreferences.getInstance(getSalesApplication())
                .getPriceListSingleCategory(loadedData.orderDocument.getPriceListId());
        if (Utils.isStringEmpty(categoryIds))
            openCategoriesTreeWindow();
        else
            openProductListWindow(categoryIds);
    }

    private void openCategoriesTreeWindow() {
        String documentId = loadedData.orderDocument.getDocumentId();
        String priceListId = loadedData.orderDocument.getPriceListId();
        String salesPointId = loadedData.orderDocument.getSalesPoint().getSalesPointId();
        // The sales point type is read from the database on the main thread before the tree
        // activity starts.
        String salesPointType = getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);
        Intent intent = new Intent(getSalesApplication(), CategoriesTreeActivity.class);
        intent.putExtra("order_document_id", documentId);
        intent.putExtra("pricelist_id", priceListId);
        intent.putExtra("salespoint_id", salesPointId);
        intent.putExtra("salespoint_type", salesPointType);
        startActivity(intent);
    }

    private void openProductListWindow(String categoryIds) {
        String documentId = loadedData.orderDocument.getDocumentId();
        String priceListId = loadedData.orderDocument.getPriceListId();
        String salesPointId = loadedData.orderDocument.getSalesPoint().getSalesPointId();
        String salesPointType = getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);
        Intent intent = new Intent(getSalesApplication(), ProductsListActivity.class);
        intent.putExtra("category_ids", categoryIds);
        intent.putExtra("order_document_id", documentId);
        intent.putExtra("pricelist_id", priceListId);
        intent.putExtra("salespoint_id", salesPointId);
        intent.putExtra("salesPointType", salesPointType);
        intent.putExtra("show_double_back_button", false);
        intent.putExtra("use_default_title", true);
        startActivity(intent);
    }


    /**
     * The edit screen receives the line id and the order context. Changes show up through the
     * reload in onResume.
     */
    private void editOrderProduct(String orderProductId) {
        Intent intent = new Intent(getSalesApplication(), OrderProductAddActivity.class);
        intent.putExtra("product_id", orderProductId);
        intent.putExtra("order_id", orderDocument.getDocumentId());
        intent.putExtra("price_list_id", orderDocument.getPriceListId());
        intent.putExtra("salespoint_id", orderDocument.getSalesPoint().getSalesPointId());
        startActivityForResult(intent, ACTIVITY_RESULT_ADD_PRODUCT);
    }

    /**
     * Removes the line from the in-memory order, saves the whole order, and then refreshes both
     * the list and the header totals.
     */
    private void deleteOrderProduct(String orderProductId) {
        editedProduct = orderDocument.getProductById(orderProductId);
        orderDocument.getProducts().remove(editedProduct);
        getObjectManager().getHelper().getOrderDao().updateOrder(orderDocument);
        editedProduct = null;
        refreshViewData();
        refreshFields(orderDocument);
    }

    private void editStockProduct(String stockProductId) {
        Intent intent = new Intent(getSalesApplication(), OrderProductAddActivity.class);
        intent.putExtra("product_id", stockProductId);
        intent.putExtra("order_id", orderDocument.getDocumentId());
        intent.putExtra("price_list_id", orderDocument.getPriceListId());
        intent.putExtra("salespoint_id", orderDocument.getSalesPoint().getSalesPointId());
        intent.putExtra("product_type", ProductType.STOCK.toString());
        startActivityForResult(intent, ACTIVITY_RESULT_ADD_PRODUCT);
    }

    /**
     * Removes the stock line by id and replaces the saved stock document with the in-memory one,
     * then refreshes.
     */
    private void deleteStockProduct(String stockProductId) {
        StockProductUtils.removeStockProductById(stockDocument.getStockProducts(), stockProductId);
        getObjectManager().getHelper().getStockDocumentDao().replaceStockDocument(stockDocument);
        refreshViewData();
        refreshFields(orderDocument);
    }

    /**
     * Rebuilds both adapter lists from the current documents and notifies the list.
     */
    private void refreshViewData() {
        detailsAdapter.setOrderedProducts(OrderProductUtils.makeOrderDetailsAdapterOrderedProducts(orderDocument.getProducts()));
        detailsAdapter.setStockRegisteredProducts(StockProductUtils.makeOrderDetailsAdapterStockRegisteredProducts(stockDocument.getStockProducts()));
        detailsAdapter.notifyDataSetChanged();
    }

    private void gotoAdditionalInfo() {
        Intent intent = new Intent(getSalesApplication(), DocumentAdditionalDetailsActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderDocument.getDocumentId());
        intent.putExtra("price_list_id", orderDocument.getPriceListId());
        startActivity(intent);
    }

    /**
     * Yes deletes the order and its stock document, runs onLeaving, and finishes. No just
     * dismisses.
     */
    private void callDeleteDocumentDialog() {
        Bundle arguments = new Bundle();
        arguments.putString("title", getString(R.string.order_delete_title));
        arguments.putString("message", getString(R.string.order_delete_message));
        arguments.putString("btn_positive", getString(R.string.yes));
        arguments.putString("btn_negative", getString(R.string.no));
        deleteOrderDocumentDialog = new AlertDialogFragment();
        deleteOrderDocumentDialog.setArguments(arguments);
        deleteOrderDocumentDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        deleteOrderAndStockDocument();
                        onLeaving();
                        getActivity().finish();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        deleteOrderDocumentDialog.dismiss();
                        break;
                }
            }
        });
        deleteOrderDocumentDialog.show(getActivity().getFragmentManager(), "delete_document_dialog");
    }

    private void deleteOrderAndStockDocument() {
        // Both deletes run in one transaction. If either throws, endTransaction runs without
        // setTransactionSuccessful, and neither delete is kept.
        SQLiteDatabase db = getObjectManager().getHelper().getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            getObjectManager().getHelper().getOrderDao().deleteOrder(orderDocument.getDocumentId());
            getObjectManager().getHelper().getStockDocumentDao().deleteStockDocument(orderDocument.getStockDocumentId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The DAO creates the copy. A missing sales point or product gets its own toast, other
     * failures a generic one. On success the screen finishes and reopens on the clone's id.
     */
    private void cloneOrder() {
        Order clone;
        try {
            clone = getObjectManager().getHelper().getOrderDao().cloneOrder(orderDocument.getDocumentId());
        } catch (DocumentRecreationException e) {
            if (e.getExceptionType() == DocumentRecreationException.ExceptionType.NO_SALESPOINT) {
                final String canNotBeCloned = getString(R.string.order_cant_be_cloned);
                final String clientDoesntExist = getString(R.string.client_no_longer_exists);
                Toast.makeText(getActivity(), canNotBeCloned + " - " + clientDoesntExist, Toast.LENGTH_LONG).show();
            }
            else if (e.getExceptionType() == DocumentRecreationException.ExceptionType.NO_PRODUCT) {
                final String canNotBeCloned = getString(R.string.order_cant_be_cloned);
                final String productsDontExist = getString(R.string.products_no_longer_exists);
                Toast.makeText(getActivity(), canNotBeCloned + " - " + productsDontExist, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.order_cant_be_cloned), Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(getActivity(), getResources().getString(R.string.order_copy_done), Toast.LENGTH_SHORT).show();
        getActivity().finish();
        Intent intent = new Intent(getSalesApplication(), DocumentDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("order_id", clone.getDocumentId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openFulfilmentCatTreeOrFulfilmentActivity() {
        // The category tree is used only when the division threshold is positive, the product
        // count is above it, and the setting is on. For example, threshold 50 with 120 products
        // opens the tree, while threshold 0 always opens the plain list.
        if (loadedData.showFulfilmentCatTreeByDivisionCount > 0
                && loadedData.fulfilmentProductCount > loadedData.showFulfilmentCatTreeByDivisionCount
                && getSettingsPreferences().getSettings().isShowFulfilmentCategoryTree) {
            openFulfilmentCategoriesTreeWindow();
        } else openFulfilmentListActivity();
    }

    private void openFulfilmentListActivity() {
        Intent almostInventoryIntent = new Intent(getSalesApplication(), FulfilmentListActivity.class);
        almostInventoryIntent.putExtra("order_document_id", orderDocument.getDocumentId());
        startActivityForResult(almostInventoryIntent, ACTIVITY_RESULT_CHANGE_ORDER);
    }

    private void openFulfilmentCategoriesTreeWindow() {
        String documentId = loadedData.orderDocument.getDocumentId();
        String priceListId = loadedData.orderDocument.getPriceListId();
        String salesPointId = loadedData.orderDocument.getSalesPoint().getSalesPointId();
        String salesPointType = getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);
        Intent intent = new Intent(getSalesApplication(), CategoriesTreeActivity.class);
        intent.putExtra("fulfilment_cat_fragment", true);
        intent.putExtra("order_document_id", documentId);
        intent.putExtra("pricelist_id", priceListId);
        intent.putExtra("salespoint_id", salesPointId);
        intent.putExtra("salespoint_type", salesPointType);
        startActivity(intent);
    }

    /**
     * Fulfilment counting starts only after the order loads, and the list is built only when the
     * count arrives.
     */
    private void onOrderLoaded() {
        FulfilmentCatalogAndProductLoader iLoader = new FulfilmentCatalogAndProductLoader();
        iLoader.execute();
    }

    /**
     * Final step of loading. It stores the count, switches to the price list's decimal format,
     * builds the list and header, adds the stock lines, rebuilds the menu, and restores the web
     * page from the bundle kept since onCreate.
     */
    private void onFulfilmentCatalogsAndProductsLoaded(int fulfilmentProductCount) {//called from fulfillment and product loader
        if (getActivity() == null) return;
        loadedData.fulfilmentProductCount = fulfilmentProductCount;
        priceNumberFormat = Utils.getCustomNumberFormat(loadedData.decimalPoints);
        orderLoaded(orderDocument);
        refreshFields(orderDocument);
        detailsAdapter.setPriceNumberFormat(priceNumberFormat);
        detailsAdapter.setOrderedProducts(OrderProductUtils.makeOrderDetailsAdapterOrderedProducts(orderDocument.getProducts()));
        detailsAdapter.setStockRegisteredProducts(StockProductUtils.makeOrderDetailsAdapterStockRegisteredProducts(stockDocument.getStockProducts()));
        getActivity().invalidateOptionsMenu();
        restoreWebComponent(savedInstanceState);
    }

    private void displayContextMenu(final ProductType productType, final String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title is the order line's name, or the name of the product inside the stock line.
        String productName =(productType == ProductType.ORDER)
                ? orderDocument.getProductById(productId).getName()
                : StockProductUtils.findStockProductById(stockDocument.getStockProducts(), productId).getProduct().getName();

        builder.setTitle(productName);
        builder.setCancelable(true);
        // Item 0 is edit and item 1 is delete; the index is dispatched per product type below.
        builder.setItems(new String[] {
                getActivity().getString(R.string.menu_edit),
                getActivity().getString(R.string.menu_delete) },
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (productType) {
                    case ORDER:
                        switch (item) {
                            case 0:
                                editOrderProduct(productId);
                                break;
                            case 1:
                                deleteOrderProduct(productId);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STOCK:
                        switch (item) {
                            case 0:
                                editStockProduct(productId);
                                break;
                            case 1:
                                deleteStockProduct(productId);
                                break;
                            default:
                                break;
                        }
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing before the web manager exists.
     */
    private void saveWebComponentState(Bundle savedInstanceState) {
        if (webPageViewManager != null) {
            webPageViewManager.saveInstanceState(savedInstanceState);
        }
    }

    private void restoreWebComponent(Bundle savedInstanceState) {
        if (webPageViewManager != null) {
            // The restore also receives onSaveInstanceStateCalled, which tells the web manager
            // whether a state save preceded it.
            webPageViewManager.restoreInstanceState(savedInstanceState, onSaveInstanceStateCalled);
        }
    }

    private void onSendButtonClicked() {
        // Sending needs at least one order line or one stock line.
        if (orderDocument.getProducts().isEmpty() && stockDocument.getStockProducts().isEmpty())
            Toast.makeText(getActivity(), R.string.document_needs_atleast_one_product, Toast.LENGTH_LONG).show();
        else {
            sendOrderDialog = new SendOrderDialog();
            sendOrderDialog.showSendOrderDialog();
        }
    }

    /**
     * View references for the fixed views and for the rows inflated per rebuild. Everything except
     * the main views is rebound on each orderLoaded, so fields always point to the latest
     * inflation.
     */
    private class ViewHolder {
        TextView salesPointAddress;
        TextView clientName;
        TextView documentDetails1Line;
        TextView documentDetails2Line;
        TextView documentDetailsStatusLine;
        View productAddBtn;
        View fulfilmentBtn;
        View buttonsView;
        View clientDetailsView;
        View documentDetailsView;
        View splitMessage;
        View splitBtnView;
        ImageView splitCloseBtn;
        FrameLayout messageContainer;
        View callCenterMessage;
        ImageView closeCallCenterMessageBtn;
        View creditDepartmentMessage;
        ImageView closeCreditDepartmentMessageBtn;
        ProgressBar progressBar;
        LinearLayout contentView;
        CustomStickyListHeadersListView stickyListHeadersListView;
        View noProductsHint;
        AdvancedImageView clientWebImageView;
        WebView webClientView;
        View buttonsDivider;

        void prepareMainViews(View view) {
            progressBar = view.findViewById(R.id.pb_progress);
            stickyListHeadersListView = view.findViewById(R.id.lv_list);
            contentView = view.findViewById(R.id.ll_content);
            webClientView = view.findViewById(R.id.web_client_view);
        }

        void prepareClientViews(View clientDetailsView) {
            this.clientDetailsView = clientDetailsView;
            salesPointAddress = clientDetailsView.findViewById(R.id.atv_sales_point_address);
            clientName = clientDetailsView.findViewById(R.id.atv_client_name);
            clientWebImageView = clientDetailsView.findViewById(R.id.aiv_client_web);
        }

        void prepareDocumentDetailsViews(View documentDetailsView) {
            this.documentDetailsView = documentDetailsView;
            documentDetails1Line = documentDetailsView.findViewById(R.id.atv_document_details_1);
            documentDetails2Line = documentDetailsView.findViewById(R.id.atv_document_details_2);
            documentDetailsStatusLine = documentDetailsView.findViewById(R.id.atv_document_details_order_status);
        }

        void prepareButtonViews(View buttonsView) {
            this.buttonsView = buttonsView;
            productAddBtn = buttonsView.findViewById(R.id.ll_open_product_window_btn);
            fulfilmentBtn = buttonsView.findViewById(R.id.ll_open_fulfilment_window_btn);
            buttonsDivider = buttonsView.findViewById(R.id.fl_buttons_divider);
        }

        void prepareSplitMessageView(View splitMessageView) {
            this.splitMessage = splitMessageView;
            splitBtnView = splitMessage.findViewById(R.id.ll_split_btn);
            splitCloseBtn = splitMessage.findViewById(R.id.aiv_close_split);
        }

        void prepareCallCenterMessageView(View callCenterMessageView) {
            this.callCenterMessage = callCenterMessageView;
            closeCallCenterMessageBtn = callCenterMessageView.findViewById(R.id.aiv_close_callcenter);
        }

        void prepareCreditDepartmentMessageView(View creditDepartmentMessageView) {
            this.creditDepartmentMessage = creditDepartmentMessageView;
            closeCreditDepartmentMessageBtn = creditDepartmentMessageView.findViewById(R.id.btn_close_credit_department);
        }
    }

    /**
     * Carries the results of DataLoader. A non-null exception makes onPostExecute show an error
     * and finish. The last two counts are filled later by the fulfilment loader.
     */
    private class LoadedData {
        private StockDocument stockDocument;
        private Order orderDocument;
        private List<OrderStatus> orderStatuses;
        private PriceList priceList;
        private Exception exception;
        private int decimalPoints;
        private int showFulfilmentCatTreeByDivisionCount;
        private int fulfilmentProductCount;

        /**
         * Returns itself so that a failure can be recorded and returned in one statement.
         */
        public LoadedData setException(Exception exception) {
            this.exception = exception;
            return this;
        }
    }

    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
        /**
         * These fields are initialised when the task is constructed on the main thread, before
         * doInBackground runs.
         */
        private final SalesApplication application = getSalesApplication();
        private final String orderId = getArguments().getString(EXTRA_ORDER_ID);
        private final DbHelper dbHelper = getObjectManager().getHelper();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();

            Order order = dbHelper.getOrderDao().readOrder(orderId);
            loadedData.orderDocument = order;

            // A missing order returns null, which makes onPostExecute finish the activity without
            // a message.
            if (order == null) return null;
            // Only editable orders need their sales point and client to still exist; sent orders
            // load even if those are gone.
            if (order.isEditable()) {
                if (!dbHelper.getSalesPointDao().isSalesPointExists(order.getSalesPoint().getSalesPointId()))
                    return loadedData.setException(new IllegalStateException(String.format(
                            "SalesPoint %s not found for Order %s",
                            order.getSalesPoint().getSalesPointId(), orderId)));
                if (!dbHelper.getClientDao().isClientExists(order.getClient().getClientId()))
                    return loadedData.setException(new IllegalStateException(String.format(
                            "Client %s not found for Order %s",
                            order.getClient().getClientId(), orderId)));
            }
            loadedData.orderStatuses = dbHelper.getOrderStatusDao().getOrderStatusesByDocumentId(orderId);

            // A missing price list is a failure, so a non-null priceList can be relied on by the
            // fulfilment loader.
            PriceList priceList = dbHelper.getPriceListDao().readPriceList(order.getPriceListId());
            if (priceList == null)
                return loadedData.setException(new IllegalStateException(String.format(
                        "PriceList %s is not found for Order %s",
                        order.getPriceListId(), orderId)));
            loadedData.priceList = priceList;

            // Attaches current stock levels to each order line: the product ids are collected,
            // looked up in the stock DAO, and written back onto the lines.
            List<String> productIds = ProductUtils.generateProductIdsList(order.getProducts());
            Map<String, BigDecimal> productIdStockMap = dbHelper.getStockDao()
                    .readStockForProducts(order.getPriceListId(), productIds);
            ProductUtils.setStocksForProducts(order.getProducts(), productIdStockMap);

            StockDocument stockDocument;
            // On the first open of an order without a stock document, one is created, linked, and
            // the order is saved. The document is then read back from the database. A
            // DocumentRecreationException is recorded instead of thrown.
            if ((order.getStockDocumentId() == null) || (order.getStockDocumentId().isEmpty())) {
                stockDocument = StockDocumentUtils.createStockDocument(application, order.getSalesPoint().getSalesPointId(), order.getPriceListId());
                try {
                    dbHelper.getStockDocumentDao().createStockDocument(stockDocument);
                    order.setStockDocumentId(stockDocument.getDocumentId());
                    dbHelper.getOrderDao().updateOrder(order);
                    stockDocument = dbHelper.getStockDocumentDao().readStockDocument(order.getStockDocumentId());
                } catch (DocumentRecreationException e) {
                    loadedData.setException(e);
                }
            } else stockDocument = dbHelper.getStockDocumentDao().readStockDocument(order.getStockDocumentId());
            loadedData.stockDocument = stockDocument;
            // The price list's decimal count, used later for the price format.
            loadedData.decimalPoints = dbHelper.getPriceListDao().readDecimalPoints(order.getPriceListId());
            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData result) {
            super.onPostExecute(result);
            // Results arriving after the fragment is destroyed are dropped.
            if (isDestroyed()) {
                Log.e("eorder", "fragment destroyed");
                return;
            }
            loadedData = result;
            // An exception shows an error and finishes. Success needs both documents, and any
            // other outcome finishes silently.
            if (result != null && result.exception != null) {
                Utils.showOopsErrorMessage(getContext(), result.exception);
                getActivity().finish();
            } else if (result != null && result.orderDocument != null && result.stockDocument != null) {
                Date now = new Date();
                orderDocument = result.orderDocument;
                stockDocument = result.stockDocument;
                // An editable order whose delivery date has passed gets the current time in
                // memory. For example, yesterday's date on an editable order becomes now, while a
                // sent order keeps its date.
                boolean deliveryDateIsPassed = orderDocument.getDelivery().compareTo(now) < 0;
                if (result.orderDocument.isEditable() && deliveryDateIsPassed) {
                    orderDocument.setDelivery(now);
                }
                if (progressViewChangingManager != null) {
                    // The progress indicator ends here, before the fulfilment count is loaded in
                    // the background.
                    progressViewChangingManager.endProgress();
                }
                onOrderLoaded();
            } else {
                getActivity().finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }

    /**
     * Counts the products the fulfilment window would list for this order. It also reads the
     * division threshold that decides between the tree and the list.
     */
    private class FulfilmentCatalogAndProductLoader extends AsyncTask<Void, Void, Integer> {
        private final DbHelper dbHelper = getObjectManager().getHelper();

        @Override
        protected Integer doInBackground(Void... voids) {
            // loadedData.priceList is non-null here, because onOrderLoaded is reached only after
            // DataLoader found the price list.
            loadedData.showFulfilmentCatTreeByDivisionCount = dbHelper.getDivisionDao()
                    .readShowCategoriesInFulfilmentOnCountByPriceListId(loadedData.priceList.getPricelistId());

            Order orderDocument = loadedData.orderDocument;
            if (orderDocument == null) return 0;
            String salesPointId = loadedData.orderDocument.getSalesPoint().getSalesPointId();
            String priceListId = loadedData.orderDocument.getPriceListId();

            List<String> activeCatalogNames = dbHelper.getPriceListDao().readFulfilmentCatalogNames(priceListId);
            // With the offers-catalog setting on, OFFERS is added to the active names before the
            // empty check.
            if (getSettingsPreferences().getSettings().isShowOffersCatalog) {
                activeCatalogNames.add("OFFERS");
            }
            if (Utils.isCollectionEmpty(activeCatalogNames)) return 0;
            String salesPointTypeId = dbHelper.getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);
            List<Catalog> catalogs = dbHelper.getCatalogDao().readCatalogs(priceListId, salesPointId, salesPointTypeId);
            if (Utils.isCollectionEmpty(catalogs)) return 0;

            // A non-zero value of this price list column adds the hard-coded OFFERS catalog and is
            // passed on to the product query.
            int supportOrderAfterPurchaseDays = dbHelper.getPriceListDao().readIntColumn(priceListId, "offerafterpurchasedays");
            List<Catalog> additionalCatalogs = new ArrayList<Catalog>(2);

            // The hard-coded MISDELIVERS catalog is always added, and its name is activated below.
            Catalog catalog = HardcodedCatalogsManager.getCatalog("MISDELIVERS");
            catalogs.add(catalog);
            Catalog offersCatalog = null;
            if (supportOrderAfterPurchaseDays != 0) {
                offersCatalog = HardcodedCatalogsManager.getCatalog("OFFERS");
                catalogs.add(offersCatalog);
            }
            // Sorting and then reversing leaves the catalogs in descending natural order.
            Collections.sort(catalogs);
            Collections.reverse(catalogs);

            activeCatalogNames.add(catalog.getCatalogName());
            if (supportOrderAfterPurchaseDays != 0) {
                activeCatalogNames.add(offersCatalog.getCatalogName());
            }

            // Only catalogs whose names are active survive. Their ids feed the AND/OR operator
            // mapping and the product query.
            List<Catalog> filteredCatalogs = CatalogUtils
                    .filerCatalogsByCatalogNames(catalogs, activeCatalogNames);
            List<String> catalogIds = CatalogUtils.getCatalogIdsFromCatalogs(filteredCatalogs);
            CatalogDao.mapCatalogsWithAndOrOperators(
                    filteredCatalogs,
                    dbHelper.getCatalogDao().readCatalogOperatorsAsHasMap(catalogIds, priceListId));

            // Manufacturer users restrict the query to their manufacturer codes; other users pass
            // null.
            List<String> manufacturerCodesList = null;
            if (getSalesApplication().getSettingsPreferences().getSettings().isManufacturerUser)
                manufacturerCodesList = getSalesApplication().getSettingsPreferences().getSettings().manufacturerCodes;

            List<OrderProduct> fulfillmentProducts;
            // Depending on the price list flag, the query covers all price list products (null
            // catalog ids) or only those in the filtered catalogs.
            if (loadedData.priceList.isFulfilmentShowAllPriceListProducts()) {
                fulfillmentProducts = objectManager.getHelper().getProductDao().readOrderProductsForFulfiment(
                        priceListId, salesPointId, supportOrderAfterPurchaseDays, null, Integer.MAX_VALUE, 0, manufacturerCodesList);
            } else {
                fulfillmentProducts = objectManager.getHelper().getProductDao().readOrderProductsForFulfiment(
                        priceListId, salesPointId, supportOrderAfterPurchaseDays, catalogIds, Integer.MAX_VALUE, 0, manufacturerCodesList);
            }
            // A null product list counts as zero.
            if (fulfillmentProducts == null) return 0;

            return fulfillmentProducts.size();
        }

        @Override
        protected void onPostExecute(Integer fulfilmentProductCount) {
            super.onPostExecute(fulfilmentProductCount);
            if (isDestroyed()) {
                Log.e("eorder", "fragment destroyed");
                return;
            }
            // Gives up if the fragment is detached; otherwise it hands the count to the fragment
            // on the main thread.
            if (getActivity() == null) {
                Log.e("eorder", "fragment is not active anymore");
                return;
            }
            onFulfilmentCatalogsAndProductsLoaded(fulfilmentProductCount);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }

    /**
     * Shows a blocking progress dialog, splits the order through the DAO in the background, and
     * then reopens the details screen for the current order id.
     */
    private class SplitDocumentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final String orderId;

        public SplitDocumentTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getObjectManager().getHelper().getOrderDao().splitOrder(orderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Returns early if the fragment is detached; otherwise it dismisses the dialog,
            // finishes, and starts a fresh details activity.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            getActivity().finish();
            Intent intent = new Intent(getSalesApplication(), DocumentDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ORDER_ID, orderDocument.getDocumentId());
            intent.putExtras(bundle);
            startActivity(intent);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * A confirmation dialog with summary rows, a live location row and confirm/dismiss buttons. It
     * is Disposable so onPause can dismiss it.
     */
    private class SendOrderDialog implements Disposable {
        /**
         * These states choose between the spinner and the text in the location row; UNKNOWN leaves
         * the row unchanged.
         */
        private static final int LOCATION_STATE_UNKNOWN = 0;
        private static final int LOCATION_STATE_VALID = 1;
        private static final int LOCATION_STATE_SEARCHING = 2;
        private static final int LOCATION_STATE_DISABLED = 3;
        private static final int LOCATION_STATE_NOT_AVAILABLE = 4;

        private TableAlertDialogFragment dialogBuilder;
        private ProgressBar progressBar;
        private TextView gpsStateTextView;

        public SendOrderDialog() {
            createSendOrderDialog();
        }

        /**
         * Each state except UNKNOWN needs both row views. Disabled and not-available states also
         * turn the text dark red.
         */
        private void setLocationState(int state) {
            switch (state) {
                case LOCATION_STATE_UNKNOWN:
                    break;
                case LOCATION_STATE_VALID:
                    if (!isViewsNotNull()) return;
                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_attached));
                    break;
                case LOCATION_STATE_SEARCHING:
                    if (!isViewsNotNull()) return;
                    progressBar.setVisibility(View.VISIBLE);
                    gpsStateTextView.setVisibility(View.GONE);
                    break;
                case LOCATION_STATE_DISABLED:
                    if (!isViewsNotNull()) return;
                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_disabled));
                    gpsStateTextView.setTextColor(getResources().getColor(R.color.red_dark_60));
                    break;
                case LOCATION_STATE_NOT_AVAILABLE:
                    if (!isViewsNotNull()) return;
                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_not_available));
                    gpsStateTextView.setTextColor(getResources().getColor(R.color.red_dark_60));
                    break;
            }
        }

        private boolean isViewsNotNull() {
            return ((progressBar != null) && (gpsStateTextView != null));
        }

        /**
         * Results may arrive off the UI thread, so the row update is posted to it. A null location
         * shows "not available"; a non-null one is also stored on the order.
         */
        private LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener() {
            @Override
            public void onLocationGot(LocationTracker locationTracker, LocationPickInstructions instructions, final Location location) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (location != null) {
                                setLocationState(LOCATION_STATE_VALID);
                                setLocationForOrder(location);
                            } else
                                setLocationState(LOCATION_STATE_NOT_AVAILABLE);
                        }
                    });
                }
                // Stop listening once an accurate enough fix is received
                if (location != null && (location.getAccuracy() < 15) && instructions.requestId.equals(LOCATION_FOR_DOCUMENT_REQUEST_ID))
                    locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
            }
        };

        /**
         * If both GPS and network are unavailable, the row shows "disabled" and no listening
         * starts. Otherwise an existing order location or a recent last-known fix marks the row
         * valid at once, and continuous listening begins.
         */
        private void showSendOrderDialog() {
            if (!locationTracker.isGPSLocationEnabled() && !locationTracker.isNetworkAvailable()) {
                setLocationState(LOCATION_STATE_DISABLED);
            } else {
                if (orderDocument.getLocation() != null) setLocationState(LOCATION_STATE_VALID);
                Location location = locationTracker.getLastKnownLocation(30000L);
                if (location != null) {
                    setLocationForOrder(location);
                    setLocationState(LOCATION_STATE_VALID);
                }
                LocationPickInstructions instructions = new LocationPickInstructions(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                instructions.setSingleLocation(false).setMaxTimeToWait(120000);
                locationTracker.listenForLocations(instructions, onLocationStateChangedListener);
            }

            // The dialog is not shown while the fragment is paused.
            if (!isPaused())
                dialogBuilder.show(getActivity().getFragmentManager(), "order_sending_dialog");
        }

        /**
         * Rows are supplied through a callback, so they read orderDocument and stockDocument when
         * the dialog builds its layout.
         */
        public void createSendOrderDialog() {
            Bundle arguments = new Bundle();
            arguments.putString("title", getString(R.string.send_document_confirmation));
            dialogBuilder = new TableAlertDialogFragment();
            dialogBuilder.setArguments(arguments);

            final View locationDialogStateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_row_gps_item, null, false);
            progressBar = (ProgressBar) locationDialogStateView.findViewById(R.id.progress_bar);
            gpsStateTextView = (TextView) locationDialogStateView.findViewById(R.id.message_right);

            final View buttonsRowItem = TableAlertDialogFragment.getButtonsRowItem(getActivity());
            final View dismisBtn = buttonsRowItem.findViewById(R.id.fl_dismis_btn);
            final View confirmBtn = buttonsRowItem.findViewById(R.id.fl_confirm_btn);
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm shows progress and queues the send before dismissing and stopping
                    // location. The sending thread stores whatever location the order holds when
                    // it runs.
                    if (v.equals(confirmBtn)) {
                        displayProgressDialog();
                        sendDocument();
                        dialogBuilder.dismiss();
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                    } else if (v.equals(dismisBtn)) {
                        dialogBuilder.dismiss();
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                    }
                }
            };
            dismisBtn.setOnClickListener(buttonListener);
            confirmBtn.setOnClickListener(buttonListener);
            dialogBuilder.setRowsToAdd(new TableAlertDialogFragment.RowsToAdd() {
                @Override
                public void rowsToAdd(LinearLayout container) {
                    container.addView(TableAlertDialogFragment.getVertivalRowItem(getActivity(), orderDocument.getClient().getName(), orderDocument.getSalesPoint().getAddress()));
                    final String orderTotalSum = utils.formatPrice(orderDocument.getTotalSumWithVatPercent()) + " " + getSettings().getSessionCurrency();
                    // The total and delivery-date rows appear only when the order has lines. The
                    // stock count appears only with stock registering, and the signature row only
                    // when a signature location is set.
                    if (!orderDocument.getProducts().isEmpty())
                        container.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_total_sum), orderTotalSum));
                    if (isStockRegisteringFunctionEnabled)
                        container.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.total_stocks) + ":", stockDocument.getStockProducts().size() + ""));
                    final SimpleDateFormat dateFormat = new SimpleDateFormat(getSettings().getDateFormat());
                    if (!orderDocument.getProducts().isEmpty())
                        container.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_delivery_date), dateFormat.format(orderDocument.getDelivery())));
                    container.addView(locationDialogStateView);
                    if (!Utils.isStringEmpty(orderDocument.getSignatureLocation()))
                        container.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.signature) + ":", getString(R.string.signed)));
                    container.addView(buttonsRowItem);
                }
            });
        }

        @Override
        public void dispose() {
            if (dialogBuilder != null) {
                try {
                    dialogBuilder.dismissAllowingStateLoss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps the fix in a SmartLocation on the in-memory order; sendDocument then stores it with
     * updateLocation.
     */
    public void setLocationForOrder(Location location) {
        orderDocument.setLocation(new SmartLocation(location));
    }

    /**
     * On a background thread, saves the order's location and then queues SendOrderToApiJob. The
     * progress dialog stays until the DocumentSendingEvent for this order arrives.
     */
    private void sendDocument() {
        Thread sendingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getObjectManager().getHelper().getOrderDao().updateLocation(orderDocument.getDocumentId(), orderDocument.getLocation());
                getSalesApplication().getTaskerJobManager().addJob(new SendOrderToApiJob(orderDocument.getDocumentId()));
            }
        });
        sendingThread.start();
    }

    /**
     * Clears the preference so the first-order overlay is shown only until its button is clicked.
     */
    private DialogInterface.OnClickListener onFirstOrderDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getStatePreferences().setDisplayFirstOrderDialog(false);
        }
    };

    /**
     * The positive button marks the order for the credit department, saves it and sends it again;
     * other buttons only close.
     */
    private DialogInterface.OnClickListener onCreditLimitDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (orderDocument != null) {
                        orderDocument.setSendToCreditDepartment(true);
                        objectManager.getHelper().getOrderDao().updateOrder(orderDocument);
                        displayProgressDialog();
                        sendDocument();
                    }
                    break;
            }
        }
    };

    /**
     * Same follow-up as the credit-limit dialog: mark for the credit department, save, and send
     * again.
     */
    private DialogInterface.OnClickListener onClientBlockedDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (orderDocument != null) {
                        orderDocument.setSendToCreditDepartment(true);
                        objectManager.getHelper().getOrderDao().updateOrder(orderDocument);
                        displayProgressDialog();
                        sendDocument();
                    }
                    break;
            }
        }
    };

    /**
     * The positive button flags the order for the call center, saves it and sends it again.
     */
    private DialogInterface.OnClickListener onSumToSmallDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (orderDocument != null) {
                        orderDocument.setCallCenter(true);
                        objectManager.getHelper().getOrderDao().updateOrder(orderDocument);
                        displayProgressDialog();
                        sendDocument();
                    }
                    break;
            }
        }
    };

    /**
     * Implemented by DocumentDetailsActivity to receive the fragment's WebView once onViewCreated
     * has bound it.
     */
    public interface OnWebViewLoadedListener {
        void webViewLoadedListener(WebView webView);
    }
}
