/*
 * Shows and edits one revaluation document on the shared document-details screen. A background
 * task reads the document, its reason list and the price list's decimal places. It then fills the
 * banners, the reason picker, the product list and, for a supervisor of a document waiting for
 * approval, the KPI charts loaded over REST. Each onResume reloads from the database and replaces
 * the in-memory document, so deleted flags toggled only in memory are reapplied from the id list
 * saved in onSaveInstanceState. Supervisors can toggle lines, reject with a reason or split
 * deleted lines into a new document, whose id arrives as a RevaluationSplitEvent while the bus is
 * registered between onStart and onStop. Sending goes through an inner confirmation dialog that
 * first tries to attach a location.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.dialog.InputDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.StringListSimpleDialogFragment;
import net.jalraro.eorder2.dialog.TableAlertDialogFragment;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.KpiModel;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.entity.data.RevaluationReason;
import net.jalraro.eorder2.eventitem.RevaluationSplitEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.LegendAdapter;
import net.jalraro.eorder2.util.ChartUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.RevaluationDocumentUtils;
import net.jalraro.eorder2.util.RevaluationProductUtils;
import net.jalraro.eorder2.util.RevaluationReasonUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.worker.job.DeleteRevaluationFromApi;
import net.jalraro.eorder2.worker.job.SendRevaluationToApiJob;
import net.jalraro.eorder2.worker.job.SplitRevaluationDocument;

/**
 * Supplies the revaluation-specific hooks of DocumentDetailsFragment. Most overrides read the
 * field document without a null check, so they assume a load has already completed.
 */
public class RevaluationDocumentDetailsFragment extends DocumentDetailsFragment {
    /**
     * Argument key holding the id of the document to show. DocumentLoader and onLeaving both read
     * it from getArguments(), so the fragment must be created with this argument set.
     */
    public static final String EXTRA_DOCUMENT_ID = "revaluation_document_id";
    /**
     * Used both to show the reasons dialog and to find it again in onResume, so a dialog that
     * outlives a recreated fragment gets this instance's listener.
     */
    private static final String TAG_REASONS_DIALOG = "reasons_dialog_tag";
    /**
     * Same role as the reasons tag, for the reject input dialog.
     */
    private static final String TAG_REJECT_DIALOG = "reject_dialog_tag";
    /**
     * Bundle key for the ids of products whose deleted flag is set. It is written in
     * onSaveInstanceState and read in restoreDeletedProductsState.
     */
    private static final String SAVED_ARG_DELETED_PRODUCT_IDS = "deleted_product_ids";
    /**
     * Request id passed to listenForLocations. The listener's accuracy check and both
     * stopListenForLocation calls use the same id, so they act on the same request.
     */
    private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "loc_for_reval_doc";
    /**
     * Tag of the single progress dialog shown while a split runs. showProgressDialog and
     * dismissProgressDialog look it up by this tag.
     */
    private static final String DIALOG_PROGRESS_TAG = "progress_dialog_tag_187";

    /**
     * Filled when the KPI request succeeds. buildKpiView does nothing while it is still null.
     */
    private KpiModel kpiModel;
    private ObjectManager objectManager;
    /**
     * Kept from onCreate and onViewCreated because the deleted flags can only be reapplied after
     * the asynchronous load finishes, long after those callbacks have returned.
     */
    private Bundle savedInstanceState;
    /**
     * Created in onCreate and disposed in onStop. The send dialog uses it to check providers and
     * to listen for locations.
     */
    private LocationTracker locationTracker;

    /**
     * Null until the first load completes, and replaced by a fresh object on every reload.
     */
    private RevaluationDocument document;
    /**
     * Result of the latest successful load. The reason dialog and the send dialog read from it.
     */
    private LoadedData loadedData;
    /**
     * Last loader started. Only this one is cancelled in onDestroy.
     */
    private DocumentLoader documentLoader;

    /**
     * Stores the typed text as the reject reason, saves the document and queues a reject job on
     * the suspendable job manager. It then closes the activity and returns true.
     */
    private final InputDialog.OnInputDialogConfirmListener onRejectDialogListener = new InputDialog.OnInputDialogConfirmListener() {
        @Override
        public boolean onInputDialogConfirm(EditText editText) {
            document.setRejectReason(editText.getText().toString());

            // Saved before the job is queued because the job is given only the document id, not
            // the edited object.
            getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
            getSuspendableJobManager().addJob(new SendRevaluationToApiJob(getSalesApplication(), document.getDocumentId(), SendRevaluationToApiJob.SEND_TYPE_REJECT));
            getActivity().finish();
            return true;
        }
    };

    /**
     * Single holder whose fields are filled in stages by the prepare methods. A field stays null
     * until its stage has run.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Position 0 is the separator line added in onReasonButtonClicked, and picking it clears the
     * reason. Any other position maps to revaluationReasons at position minus one. For example,
     * tapping the third row (position 2) picks reason index 1.
     */
    private final StringListSimpleDialogFragment.OnDialogItemClickListener onReasonChosenListener = new StringListSimpleDialogFragment.OnDialogItemClickListener() {
        @Override
        public void onDialogItemClicked(String itemName, int position) {
            if (position == 0) {
                // Clearing both name and code, then saving, makes the empty-reason case persist;
                // the details text is hidden to match.
                document.setRevaluationReason(null);
                document.setRevaluationReasonCode(null);
                getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
                viewHolder.documentDetails.setVisibility(View.GONE);
            } else {
                // The offset by one matches the separator inserted at index 0 of the displayed
                // list.
                final RevaluationReason reason = loadedData.revaluationReasons.get(position - 1);
                document.setRevaluationReason(reason.name);
                document.setRevaluationReasonCode(reason.code);
                getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
                viewHolder.documentDetails.setText(itemName);
                viewHolder.documentDetails.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Builds the reason list dialog from the loaded reasons each time the button is tapped, so it
     * reflects the latest load.
     */
    private final View.OnClickListener onReasonButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final StringListSimpleDialogFragment stringListSimpleDialogFragment = new StringListSimpleDialogFragment();
            final Bundle extraBundle = new Bundle();
            extraBundle.putString("title", getString(R.string.reasons));

            final ArrayList<String> reasons = new ArrayList<String>(RevaluationReasonUtils.getReasonNames(loadedData.revaluationReasons));
            // Inserted at index 0 so that displayed index i corresponds to reason i-1. Choosing
            // this entry clears the reason.
            reasons.add(0, "----------------------------------------------------");
            extraBundle.putStringArrayList("values_array_list", reasons);

            stringListSimpleDialogFragment.setArguments(extraBundle);
            stringListSimpleDialogFragment.setOnItemClickListener(onReasonChosenListener);
            // Shown on the activity's framework fragment manager, the same one onResume searches
            // by TAG_REASONS_DIALOG.
            stringListSimpleDialogFragment.show(getActivity().getFragmentManager(), TAG_REASONS_DIALOG);
        }
    };

    /**
     * Starts the split job for the current document and blocks the screen until onEventMainThread
     * receives the result.
     */
    private final View.OnClickListener onSplitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against a detached fragment or a tap before the first load has finished.
            if (getActivity() == null || document == null) {
                return;
            }

            // The progress dialog is made non-cancelable in showProgressDialog; only the split
            // event dismisses it.
            showProgressDialog(getString(R.string.creating));
            getSalesApplication().getTaskerJobManager().addJob(new SplitRevaluationDocument(document));
        }
    };

    /**
     * Saves only the ids of products flagged deleted. When the document has not loaded yet nothing
     * is stored, and restoring later is a no-op.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (document != null) {
            ArrayList<String> deletedProductIds = new ArrayList<String>();
            for (RevaluationProduct product : document.getProducts()) {
                if (product.isDeleted()) {
                    deletedProductIds.add(product.getProductId());
                }
            }

            outState.putStringArrayList(SAVED_ARG_DELETED_PRODUCT_IDS, deletedProductIds);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the object manager, a location tracker and the saved state for use once the document
     * has loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        objectManager = getObjectManager();
        locationTracker = new LocationTracker(getSalesApplication());
        this.savedInstanceState = savedInstanceState;
        getActivity().setTitle(getString(R.string.document_revaluation));
    }

    /**
     * Builds the split banner and adds it to the message container. The banner stays hidden until
     * onDocumentLoaded or refreshSplitButtonView decide to show it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stored again here so the field holds the state given to the view callbacks as well.
        this.savedInstanceState = savedInstanceState;
        super.onViewCreated(view, savedInstanceState);

        viewHolder.prepare(view);
        // The approval message starts hidden; manageSendForApprovalState shows it only for
        // documents waiting for approval.
        viewHolder.messageSimpleView.setVisibility(View.GONE);
        viewHolder.messageContainer.setVisibility(View.VISIBLE);

        // The list view is passed only for layout parameters with attachToRoot false. The view is
        // added to messageContainer below instead.
        final View splitButtonView = LayoutInflater.from(getActivity()).inflate(R.layout.ll_v3_split_message_item, getListView(), false);
        viewHolder.prepareSplitButtonView(splitButtonView);
        viewHolder.splitMessageView.setText(R.string.new_from_deleted_lines);
        viewHolder.splitImg.setImageResource(R.drawable.ic_revaluation);
        // setPadding takes pixels, so this padding is 20 px on each side whatever the screen
        // density.
        viewHolder.splitImg.setPadding(20, 20, 20, 20);
        // Divider and close button are hidden, so the banner cannot be dismissed and only the
        // split button acts.
        viewHolder.splitDividerView.setVisibility(View.GONE);
        viewHolder.splitCloseBtn.setVisibility(View.GONE);
        viewHolder.splitBtnView.setOnClickListener(onSplitButtonClickListener);
        viewHolder.messageContainer.addView(splitButtonView);
        splitButtonView.setVisibility(View.GONE);
    }

    /**
     * Reloads from the database each time the fragment resumes, including on return from the
     * product and details activities it starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadDocument();

        // Reattaches listeners to dialogs restored after recreation. Without this, their callbacks
        // would not reach this fragment instance.
        InputDialog rejectionInputDialog = (InputDialog) getActivity().getFragmentManager().findFragmentByTag(TAG_REJECT_DIALOG);
        if (rejectionInputDialog != null) {
            rejectionInputDialog.setOnInputDialogConfirmListener(onRejectDialogListener);
        }
        final StringListSimpleDialogFragment reasonsDialogFragment = (StringListSimpleDialogFragment) getActivity().getFragmentManager().findFragmentByTag(TAG_REASONS_DIALOG);
        if (reasonsDialogFragment != null) {
            reasonsDialogFragment.setOnItemClickListener(onReasonChosenListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistering in onStop, so split events are handled only
        // while the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the tracker when the screen is no longer visible, which ends any location request
        // still running from the send dialog.
        locationTracker.dispose();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (documentLoader != null) {
            // cancel(true) leads to DocumentLoader.onCancelled, which ends the progress indicator
            // unless the fragment is already destroyed.
            documentLoader.cancel(true);
        }
    }

    /**
     * The reply item appears only for a supervisor of a document waiting for approval. Before the
     * document loads, no item is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (document != null) {
            if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL && document.getSupervisors().contains(getLogInPreferences().getUser().email)) {
                menuInflater.inflate(R.menu.revaluation_details_menu, menu);
            }
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The reply item opens the reject dialog; the call still falls through to super, whatever
        // the item.
        if (itemId == R.id.reply) {
            onRejectButtonClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDocumentEditable() {
        return document != null && document.isDocumentEditable();
    }

    /**
     * While waiting for approval, only a supervisor listed on the document can send. Otherwise
     * sending is allowed unless the state is SENDING or SENT. For example, a NEW document returns
     * true and a SENT one returns false.
     */
    @Override
    protected boolean isDocumentSendable() {
        if (document != null) {
            if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL)
                return document.getSupervisors().contains(getLogInPreferences().getUser().email);
            else
                return !EnumSet.of(Order.State.SENDING, Order.State.SENT, Order.State.WAITING_FOR_APPROVAL).contains(document.getDocumentState());
        }

        return false;
    }

    @Override
    protected boolean isDocumentClonable() {
        return false;
    }

    @Override
    protected boolean isFulfilmentWindowAvailable() {
        return false;
    }

    /**
     * Always removes the local copy. A remote delete job is queued only when the state is past
     * NEW; a NEW document is removed locally only.
     */
    @Override
    protected void onDeleteDocument() {
        objectManager.getHelper().getRevaluationDocumentDao().deleteDocument(document.getDocumentId());

        if (document.getDocumentState() != Order.State.NEW) {
            getSuspendableJobManager().addJob(new DeleteRevaluationFromApi(document.getDocumentId()));
        }

        getActivity().finish();
    }

    @Override
    protected void onSendButtonClicked() {
        // Counts only lines not flagged deleted. A document whose every line is deleted is refused
        // just like an empty one.
        final int undeletedProductCount = RevaluationProductUtils.getCountByDeletedState(document.getProducts(), false);
        if (undeletedProductCount == 0) {
            Toast.makeText(getActivity(), R.string.document_needs_atleast_one_product, Toast.LENGTH_LONG).show();
        } else {
            // The constructor builds the dialog, and showSendOrderDialog then starts location
            // lookup and shows it.
            new SendOrderDialog().showSendOrderDialog();
        }
    }

    /**
     * Saves right after the in-memory delete, then reloads so the list reflects the saved
     * document.
     */
    @Override
    protected void deleteProduct(String productId) {
        document.deleteProduct(productId);

        objectManager.getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
        loadDocument();
    }

    /**
     * Opens the product editor for this document, passing the price list so the editor shows
     * matching prices.
     */
    @Override
    protected void editProduct(String productId) {
        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("price_list_id", document.getRelationsLinksHolder().priceListId);
        intent.putExtra("revaluation_document_id", document.getDocumentId());
        startActivity(intent);
    }

    /**
     * For a supervisor reviewing a document waiting for approval, a tap toggles the line's deleted
     * flag. The flag is kept in memory only: it reaches the database when the send or reject flow
     * saves the document, and survives recreation through onSaveInstanceState.
     */
    @Override
    protected void onProductClicked(String productId) {
        MLog.d(this, "Product is clicked: " + productId);

        if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL && document.getSupervisors().contains(getLogInPreferences().getUser().email)) {
            final RevaluationProduct product = document.getProductById(productId);
            product.setDeleted(!product.isDeleted());
            // The list, the totals and the split banner are all refreshed because each depends on
            // the deleted flags.
            notifyDataSetChanged();
            refreshFields();
            refreshSplitButtonView();
        }
    }

    /**
     * Uses the same supervisor-and-waiting condition as onProductClicked, so rows are selectable
     * exactly when a tap toggles them.
     */
    @Override
    protected boolean isItemSelectEnabled() {
        if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL && document.getSupervisors().contains(getLogInPreferences().getUser().email)) {
            return true;
        }
        return super.isItemSelectEnabled();
    }

    /**
     * Left empty; isFulfilmentWindowAvailable returns false for this document type.
     */
    @Override
    protected void onFulfilmentButtonClicked() {
    }

    @Override
    protected void onAddProductButtonClicked() {
        // Opens the category tree for adding products. The sales point type is read from the
        // database by sales point and price list before the activity starts.
        Intent intent = new Intent(getActivity(), CategoriesTreeActivity.class);
        intent.putExtra("revaluation_document_id", document.getDocumentId());
        intent.putExtra("pricelist_id", document.getRelationsLinksHolder().priceListId);
        intent.putExtra("salespoint_id", document.getRelationsLinksHolder().salesPointId);
        intent.putExtra("salespoint_type", getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(document.getRelationsLinksHolder().salesPointId, document.getRelationsLinksHolder().priceListId));
        startActivity(intent);
    }

    @Override
    protected void onAdditionalDetailsWindowButtonClicked() {
        Intent intent = new Intent(getActivity(), DocumentAdditionalDetailsActivity.class);
        intent.putExtra("revaluation_document_id", document.getDocumentId());
        intent.putExtra("price_list_id", document.getRelationsLinksHolder().priceListId);
        getActivity().startActivity(intent);
    }

    @Override
    protected <T extends DocumentProduct> List<T> getDocumentProducts() {
        // Unchecked cast: callers must use an element type compatible with RevaluationProduct, or
        // a ClassCastException occurs when they read an element.
        return (List<T>) document.getProducts();
    }

    /**
     * The id is read from the arguments rather than the field, so the check works even if no load
     * ever finished. A document the DAO reports as empty is deleted when the user leaves.
     */
    @Override
    public void onLeaving() {
        super.onLeaving();

        final String documentId = getArguments().getString(EXTRA_DOCUMENT_ID);
        if (objectManager.getHelper().getRevaluationDocumentDao().isDocumentEmpty(documentId)) {
            objectManager.getHelper().getRevaluationDocumentDao().deleteDocument(documentId);
        }
    }

    /**
     * Sets the location only on the in-memory document. It is saved when the send dialog's confirm
     * button writes the document.
     */
    protected void onLocationChanged(Location loc) {
        document.setLocation(loc);
    }

    @Override
    protected AbsSalesPoint getSalesPoint() {
        return document.getSalesPoint();
    }

    @Override
    protected AbsClient getClient() {
        return document.getClient();
    }

    /**
     * The displayed product count excludes lines flagged deleted.
     */
    @Override
    protected int getProductsCount() {
        return RevaluationProductUtils.getCountByDeletedState(document.getProducts(), false);
    }

    /**
     * Returns null before the first load. Otherwise it returns a list that holds the KPI view only
     * for a supervisor of a document waiting for approval; each such call inflates a new view and
     * starts a new KPI request.
     */
    @Override
    protected Collection<View> getCustomHeaderViews() {
        if (document == null) {
            return null;
        }

        List<View> customHeaderViews = new ArrayList<View>();

        if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL && document.getSupervisors().contains(getLogInPreferences().getUser().email)) {
            final View revaluationKpiView = LayoutInflater.from(getActivity()).inflate(R.layout.view_revaluation_kpi, getListView(), false);
            viewHolder.prepareRevaluationKpiView(revaluationKpiView);
            // The progress bar shows until the request succeeds or fails.
            viewHolder.kpiProgress.setVisibility(View.VISIBLE);
            loadRevaluationKpi();
            customHeaderViews.add(revaluationKpiView);
        }

        return customHeaderViews;
    }

    /**
     * Wires the reason button and decides what to show. For an editable document the button shows
     * when a reason is set or reasons exist to choose from. A read-only document only displays an
     * existing reason. It expects both document and loadedData to be loaded.
     */
    @Override
    protected void onReasonViewsInitialized(View reasonBtn, TextView documentDetails) {
        viewHolder.prepareReasonViews(reasonBtn, documentDetails);
        reasonBtn.setOnClickListener(onReasonButtonClicked);

        if (isDocumentEditable()) {
            if (!Utils.isStringEmpty(document.getRevaluationReason())) {
                viewHolder.documentDetails.setText(document.getRevaluationReason());
                viewHolder.documentDetails.setVisibility(View.VISIBLE);
                viewHolder.reasonBtn.setVisibility(View.VISIBLE);
            } else if (!Utils.isCollectionEmpty(loadedData.revaluationReasons)) {
                viewHolder.documentDetails.setVisibility(View.GONE);
                viewHolder.reasonBtn.setVisibility(View.VISIBLE);
            } else {
                viewHolder.documentDetails.setVisibility(View.GONE);
                viewHolder.reasonBtn.setVisibility(View.GONE);
            }
        } else {
            if (!Utils.isStringEmpty(document.getRevaluationReason())) {
                viewHolder.documentDetails.setText(document.getRevaluationReason());
                viewHolder.documentDetails.setVisibility(View.VISIBLE);
            }
        }

        // The settings flag overrides every branch above: with reasons turned off, the button is
        // hidden in every state.
        if (!getSettingsPreferences().getSettings().isRevaluationReasons) {
            viewHolder.reasonBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the main thread for RevaluationSplitEvent. It closes this screen and opens the
     * newly created document by the id carried in the event.
     */
    public void onEventMainThread(RevaluationSplitEvent evt) {
        // An event arriving after detachment is ignored, since finishing or starting an activity
        // needs one.
        if (getActivity() == null) {
            return;
        }

        dismissProgressDialog();
        getActivity().finish();
        Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
        intent.putExtra("revaluation_document_id", evt.newDocumentId);
        startActivity(intent);
    }

    /**
     * Requests KPIs for the document's division, the current date and the document's user. Both
     * callbacks return early once the fragment has no activity, so late responses do not touch
     * stale views.
     */
    private void loadRevaluationKpi() {
        EorderREST.OnLoadingFinishedListener<KpiModel> listener = new EorderREST.OnLoadingFinishedListener<KpiModel>() {
            @Override
            public void onDataLoaded(KpiModel data) {
                if (getActivity() == null) {
                    return;
                }

                kpiModel = data;
                viewHolder.kpiProgress.setVisibility(View.GONE);

                buildKpiView();
            }

            @Override
            public void onErrorWhileLoading(RequestException exception) {
                if (getActivity() == null) {
                    return;
                }

                // On failure the spinner is replaced by a readable error message, and no charts
                // are drawn.
                final String message = exception.getReadableUserErrorMessage(getActivity());

                viewHolder.kpiProgress.setVisibility(View.GONE);
                viewHolder.kpiErrorMessage.setVisibility(View.VISIBLE);
                viewHolder.kpiErrorMessage.setText(message);
            }
        };

        getObjectManager().getEorderREST().getKeyPerformanceIndicators(document.getRelationsLinksHolder().divisionId, new Date(), document.getUserId(), KpiModel.ALL_KPY_TYPES, listener);
    }

    /**
     * Draws both pies and the bar chart from kpiModel. It needs kpiModel set by a successful
     * request.
     */
    private void buildKpiView() {
        if (kpiModel == null) {
            return;
        }

        // A non-null configuration value wins; only when it is null does the settings flag decide
        // whether sums include VAT.
        Boolean showUserTurnoverWithVat = getConfigurationPreferences().isShowUserTurnoverWithVat();
        if (showUserTurnoverWithVat == null) {
            showUserTurnoverWithVat = getSettingsPreferences().getSettings().isShowTurnoverWithVat;
        }

        // Each of the four sums is chosen by the same VAT choice, so the pies never mix figures
        // with and without VAT.
        final BigDecimal previousMonthDivisionSum = showUserTurnoverWithVat ? kpiModel.revaluationSumDivisionPreviousMonthWithVat : kpiModel.revaluationSumDivisionPreviousMonth;
        final BigDecimal previousMonthAgentSum = showUserTurnoverWithVat ? kpiModel.revaluationSumDivisionUserPreviousMonthWithVat : kpiModel.revaluationSumDivisionUserPreviousMonth;
        final BigDecimal currentMonthDivisionSum = showUserTurnoverWithVat ? kpiModel.revaluationSumDivisionWithVat : kpiModel.revaluationSumDivision;
        final BigDecimal currentMonthAgentSum = showUserTurnoverWithVat ? kpiModel.revaluationSumDivisionUserWithVat : kpiModel.revaluationSumDivisionUser;

        makeKpiPiesLegend();

        // The current document's total uses the same VAT choice as the server sums it is compared
        // with.
        final BigDecimal currentSum = showUserTurnoverWithVat ? RevaluationDocumentUtils.getTotalSum(document) : RevaluationDocumentUtils.getSubTotalSum(document);

        // Each pie compares previous month, this month and this document's sum, once for the
        // division and once for the user.
        makePieView(viewHolder.divisionPie, currentMonthDivisionSum, previousMonthDivisionSum, currentSum);
        viewHolder.divisionPieTitle.setVisibility(View.VISIBLE);
        viewHolder.divisionPie.animateXY(500, 500);

        makePieView(viewHolder.agentPie, currentMonthAgentSum, previousMonthAgentSum, currentSum);
        viewHolder.agentPie.animateXY(500, 500);
        viewHolder.agentPieTitle.setVisibility(View.VISIBLE);

        makeBarView();
    }

    private void makeKpiPiesLegend() {
        final String previousMonth = getString(R.string.previous_month);
        final String currentMonth = getString(R.string.this_month);
        final String current = getString(R.string.now);

        // Colors are generated from the same three labels as in makePieView, so legend colors
        // match the slices.
        final Map<String, Integer> legendsColorsMap = ChartUtils.generateColorsMap(CollectionUtils.getList(previousMonth, currentMonth, current));

        LegendAdapter legendAdapter = new LegendAdapter(viewHolder.kpiLegendContainer);
        List<Pair<Integer, String>> items = new ArrayList<Pair<Integer, String>>(3);
        items.add(new Pair<Integer, String>(legendsColorsMap.get(previousMonth), previousMonth));
        items.add(new Pair<Integer, String>(legendsColorsMap.get(currentMonth), currentMonth));
        items.add(new Pair<Integer, String>(legendsColorsMap.get(current), current));
        legendAdapter.setLegendItems(items);
        legendAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a slice only for a non-null sum greater than zero. For example, previous month 1200.50,
     * this month 0 and now 80 give two slices: previous month at index 0 and now at index 1, with
     * this month left out.
     */
    private void makePieView(PieChart pieView, BigDecimal currentMonthSum, BigDecimal previousMonthSum, BigDecimal currentSum) {
        final String previousMonth = getString(R.string.previous_month);
        final String currentMonth = getString(R.string.this_month);
        final String current = getString(R.string.now);

        final List<String> xVals = CollectionUtils.getList(previousMonth, currentMonth, current);

        pieView.setVisibility(View.VISIBLE);
        pieView.setDescription("");
        pieView.setDrawHoleEnabled(false);
        pieView.setClickable(false);
        pieView.setTransparentCircleRadius(58);
        pieView.setDrawLegend(false);
        pieView.setDrawXValues(false);

        // Formats slice values with exactly two decimals and no grouping in the default locale, so
        // 1234.5 becomes "1234.50" (the separator follows the locale).
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setGroupingUsed(false);

        pieView.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return df.format(value);
            }
        });

        pieView.setRotationAngle(180);
        pieView.setOnTouchListener(null);

        pieView.setCenterTextSize(14);
        pieView.setValueTextColor(getActivity().getResources().getColor(R.color.black));
        pieView.setCenterTextTypeface(TypeFaceManager.getInstance(getActivity()).getTypeFace("Roboto-Bold.ttf"));

        pieView.setValueTextSize(12);
        pieView.setValueTypeface(TypeFaceManager.getInstance(getActivity()).getTypeFace("Roboto-Black.ttf"));

        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> pieChartEntries = new ArrayList<Entry>();
        // The color map is built from all three labels, so a label keeps its color even when
        // another slice is skipped.
        Map<String, Integer> legendsColorsMap = ChartUtils.generateColorsMap(xVals);

        if (previousMonthSum != null) {
            if (previousMonthSum.compareTo(BigDecimal.ZERO) > 0) {
                xValues.add(previousMonth);
                // The x index is the label's position in xValues, so entries and labels stay
                // aligned when slices are skipped.
                final Entry entry = new Entry(previousMonthSum.floatValue(), xValues.size() - 1);
                pieChartEntries.add(entry);
            }
        }
        if (currentMonthSum != null) {
            if (currentMonthSum.compareTo(BigDecimal.ZERO) > 0) {
                xValues.add(currentMonth);
                final Entry entry = new Entry(currentMonthSum.floatValue(), xValues.size() - 1);
                pieChartEntries.add(entry);
            }
        }

        if (currentSum != null) {
            if (currentSum.compareTo(BigDecimal.ZERO) > 0) {
                xValues.add(current);
                final Entry entry = new Entry(currentSum.floatValue(), xValues.size() - 1);
                pieChartEntries.add(entry);
            }
        }

        // Colors are picked by the labels actually present, in the same order as the entries.
        final PieDataSet pieDataSet = ChartUtils.getPreparedPieDataSet(pieChartEntries, "", MapUtils.getValuesFromMapByKeys(legendsColorsMap, xValues));
        final PieData pieData = new PieData(xValues, pieDataSet);
        pieView.setData(pieData);
        pieView.invalidate();
    }

    /**
     * Draws two stacked bars, previous month at x index 0 and this month at index 1. Each bar
     * splits into the user's count and everyone else's (division count minus user count). For
     * example, a division count of 40 and a user count of 12 give a bar of 12 plus 28.
     */
    private void makeBarView() {
        final String previousMonth = "Previous Month";
        final String currentMonth = "This Month";
        final List<String> xVals = CollectionUtils.getList(previousMonth, currentMonth);

        final int previousMonthDivisionRevaluations = kpiModel.revaluationCountDivisionPreviousMonth - kpiModel.revaluationCountDivisionUserPreviousMonth;
        final int currentMonthDivisionRevaluations = kpiModel.revaluationCountDivision - kpiModel.revaluationCountDivisionUser;

        // The first three generated colors are dropped and a fixed color is inserted at index 1.
        // Index 0 then colors the user's part and index 1 the others, both in the bars and in the
        // legend below.
        ArrayList<Integer> colors = ChartUtils.getColors();
        colors.remove(0);
        colors.remove(0);
        colors.remove(0);
        colors.add(1, Color.parseColor("#46B5DA"));

        final BarDataSet previousMontBarDataSet = new BarDataSet(new ArrayList<BarEntry>(CollectionUtils.getList(new BarEntry(new float[]{(float) kpiModel.revaluationCountDivisionUserPreviousMonth, (float) previousMonthDivisionRevaluations}, 0))), "");
        previousMontBarDataSet.setColors(colors);

        final BarDataSet currentMonthBarDataSet = new BarDataSet(new ArrayList<BarEntry>(CollectionUtils.getList(new BarEntry(new float[]{(float) kpiModel.revaluationCountDivisionUser, (float) currentMonthDivisionRevaluations}, 1))), "");
        currentMonthBarDataSet.setColors(colors);

        BarData data = new BarData(new ArrayList<String>(xVals), new ArrayList<BarDataSet>(CollectionUtils.getList(previousMontBarDataSet, currentMonthBarDataSet)));
        viewHolder.revaluationsCountBar.setData(data);
        viewHolder.revaluationsCountBar.setDrawLegend(false);
        viewHolder.revaluationsCountBar.setDrawBarShadow(false);
        viewHolder.revaluationsCountBar.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.revaluationsCountBar.setDrawValueAboveBar(false);
        viewHolder.revaluationsCountBar.setDrawUnitsInChart(true);
        viewHolder.revaluationsCountBar.setDrawYLabels(false);
        viewHolder.revaluationsCountBar.setDrawXLabels(false);
        viewHolder.revaluationsCountBar.setDescription("");
        viewHolder.revaluationsCountBar.setDrawBorder(false);
        viewHolder.revaluationsCountBar.setDrawGridBackground(false);
        viewHolder.revaluationsCountBar.setDrawVerticalGrid(false);
        viewHolder.revaluationsCountBar.setDrawHorizontalGrid(false);
        viewHolder.revaluationsCountBar.setEnabled(false);
        viewHolder.revaluationsCountBar.setOnTouchListener(null);


        viewHolder.revaluationsCountBar.setValueTypeface(TypeFaceManager.getInstance(getActivity()).getTypeFace("Roboto-Bold.ttf"));
        viewHolder.revaluationsCountBar.setValueTextSize(12f);
        viewHolder.revaluationsCountBar.setValueTextColor(getResources().getColor(R.color.black));
        viewHolder.revaluationsCountBar.setPinchZoom(false);
        viewHolder.revaluationsCountBar.animateXY(500, 500);
        // Counts are shown with no decimals and no grouping.
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        df.setGroupingUsed(false);

        viewHolder.revaluationsCountBar.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return df.format(value);
            }
        });

        viewHolder.revaluationsCountBar.invalidate();
        viewHolder.revaluationsCountBar.setVisibility(View.VISIBLE);
        viewHolder.barThisMonthTitle.setVisibility(View.VISIBLE);
        viewHolder.barPreviousMonthTitle.setVisibility(View.VISIBLE);
        viewHolder.kpiCountTitle.setVisibility(View.VISIBLE);
        viewHolder.barKpiTitlesContainer.setVisibility(View.VISIBLE);
        viewHolder.barKpisContainer.setVisibility(View.VISIBLE);

        // Legend entries use colors 0 and 1, the same ones applied to the two stacked parts.
        final LegendAdapter legendAdapter = new LegendAdapter(viewHolder.kpiCountLegendContainer);
        List<Pair<Integer, String>> items = new ArrayList<Pair<Integer, String>>(2);
        items.add(new Pair<Integer, String>(colors.get(0), getString(R.string.agent)));
        items.add(new Pair<Integer, String>(colors.get(1), getString(R.string.others)));
        legendAdapter.setLegendItems(items);
        legendAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a new loader on each call and overwrites the field, so onDestroy cancels only the
     * latest one.
     */
    private void loadDocument() {
        documentLoader = new DocumentLoader();
        documentLoader.execute();
    }

    /**
     * Installs a freshly loaded document and updates the banners and list formatting. It runs on
     * the main thread from DocumentLoader.onPostExecute.
     */
    private void onDocumentLoaded(final RevaluationDocument document) {
        this.document = document;
        // Deleted flags are restored before anything else reads them, including the split banner
        // check and the product counts.
        restoreDeletedProductsState();

        // A document without a sales point or client cannot be shown, so the screen reports this
        // and closes.
        if (document.getSalesPoint() == null || document.getClient() == null) {
            Toast.makeText(getActivity(), R.string.document_cannot_be_displayed, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        manageErrorAndRejectMessage();
        manageSendForApprovalState();

        // The split banner appears only for a SENT document with at least one line flagged
        // deleted.
        if (RevaluationProductUtils.getCountByDeletedState(document.getProducts(), true) > 0 && document.getDocumentState() == Order.State.SENT) {
            viewHolder.splitMessage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.splitMessage.setVisibility(View.GONE);
        }

        // The decimal places come from the price list read in the background. The format is
        // applied only when the base class's adapter already exists.
        final NumberFormat currencyFormat = Utils.getCustomNumberFormat(loadedData.decimalPoints);
        notifyDocumentIsLoaded();

        if (detailsAdapter != null) {
            detailsAdapter.setPriceNumberFormat(currencyFormat);
        }
    }

    /**
     * Reapplies the saved deleted flags to the loaded products. It returns early when there is no
     * saved state, no products or no saved ids.
     */
    private void restoreDeletedProductsState() {
        if (savedInstanceState == null) {
            return;
        }

        if (document == null || CollectionUtils.isEmpty(document.getProducts())) {
            return;
        }

        final List<String> deletedProductIds = savedInstanceState.getStringArrayList(SAVED_ARG_DELETED_PRODUCT_IDS);
        if (CollectionUtils.isEmpty(deletedProductIds)) {
            return;
        }

        for (RevaluationProduct product : document.getProducts()) {
            // Matching is by product id; ids that no longer appear in the document are ignored.
            if (deletedProductIds.contains(product.getProductId())) {
                product.setDeleted(true);
            }
        }
    }

    /**
     * The error message is checked after the reject reason, so when both are set the error message
     * is the one displayed.
     */
    private void manageErrorAndRejectMessage() {
        String messageToDisplay = null;

        if (!Utils.isStringEmpty(document.getRejectReason())) {
            messageToDisplay = document.getRejectReason();
        }

        if (!Utils.isStringEmpty(document.getErrorMessage())) {
            messageToDisplay = document.getErrorMessage();
        }

        if (!Utils.isStringEmpty(messageToDisplay)) {
            viewHolder.errorContainer.setVisibility(View.VISIBLE);
            viewHolder.errorMessage.setText(messageToDisplay);
        } else {
            viewHolder.errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the waiting-for-approval text only in that state and hides it otherwise.
     */
    private void manageSendForApprovalState() {
        if (document.getDocumentState() == Order.State.WAITING_FOR_APPROVAL) {
            viewHolder.messageSimpleView.setVisibility(View.VISIBLE);
            viewHolder.message.setText(getString(R.string.waiting_for_approval));
        } else {
            viewHolder.messageSimpleView.setVisibility(View.GONE);
        }
    }

    private void onRejectButtonClicked() {
        showRejectDialog();
    }

    /**
     * Builds the reject dialog under TAG_REJECT_DIALOG so onResume can reattach
     * onRejectDialogListener after recreation.
     */
    private void showRejectDialog() {
        final InputDialog inputDialog = new InputDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.rejecting));
        bundle.putString("hint", getString(R.string.reason));
        bundle.putString("pos_btn_name", getString(R.string.reject));
        inputDialog.setArguments(bundle);
        inputDialog.setOnInputDialogConfirmListener(onRejectDialogListener);
        inputDialog.show(getActivity().getFragmentManager(), TAG_REJECT_DIALOG);
    }

    /**
     * Routes locations from the send dialog into onLocationChanged.
     */
    private void setLocationForDocument(Location location) {
        onLocationChanged(location);
    }

    /**
     * Recomputes the split banner from the current deleted flags, using the same condition as
     * onDocumentLoaded. It returns when the banner view has not been created yet.
     */
    private void refreshSplitButtonView() {
        if (viewHolder.splitMessage == null) {
            return;
        }

        ViewUtils.setVisibility(viewHolder.splitMessage, RevaluationProductUtils.getCountByDeletedState(document.getProducts(), true) > 0 && document.getDocumentState() == Order.State.SENT);
    }

    /**
     * Dismisses any dialog already under the tag before showing a new non-cancelable one, so at
     * most one progress dialog is shown at a time.
     */
    private void showProgressDialog(final String message) {
        ProgressDialogFragment existingDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PROGRESS_TAG);
        if (existingDialog != null) {
            existingDialog.dismissAllowingStateLoss();
        }

        final Bundle args = new Bundle();
        args.putString("message", message);

        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), DIALOG_PROGRESS_TAG);
    }

    /**
     * State loss is allowed so the dismissal works even when the fragment's state has already been
     * saved.
     */
    private void dismissProgressDialog() {
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PROGRESS_TAG);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Confirmation dialog for sending. The constructor builds the dialog and its rows;
     * showSendOrderDialog starts location lookup and shows it. The location row is then updated by
     * the tracker listener until confirm or dismiss stops the request.
     */
    private class SendOrderDialog {
        /**
         * Values accepted by setLocationState; each selects the text and spinner state of the
         * location row.
         */
        private static final int LOCATION_STATE_VALID = 1;
        private static final int LOCATION_STATE_SEARCHING = 2;
        private static final int LOCATION_STATE_DISABLED = 3;
        private static final int LOCATION_STATE_NOT_AVAILABLE = 4;

        private TableAlertDialogFragment dialogBuilder;
        private ProgressBar progressBar;
        private TextView gpsStateTextView;
        /**
         * Location callbacks are posted to the UI thread before views are touched, and they are
         * skipped once the fragment is detached.
         */
        private LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener() {
            @Override
            public void onLocationGot(LocationTracker caller, LocationPickInstructions instructions, final Location location) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (location != null) {
                                setLocationState(LOCATION_STATE_VALID);
                                setLocationForDocument(location);
                            } else {
                                setLocationState(LOCATION_STATE_NOT_AVAILABLE);
                            }
                        }
                    });
                }

                // Location.getAccuracy is in metres. Listening for this request stops once a fix
                // better than 15 m arrives; otherwise it continues until confirm, dismiss or
                // onStop ends it.
                if (location != null && location.getAccuracy() < 15 && instructions.requestId.equals(LOCATION_FOR_DOCUMENT_REQUEST_ID)) {
                    caller.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                }
            }
        };

        public SendOrderDialog() {
            createSendOrderDialog();
        }

        /**
         * Updates the spinner and text of the location row. Each branch returns early if the row's
         * views are not available.
         */
        private void setLocationState(int state) {
            switch (state) {
                case LOCATION_STATE_VALID:
                    if (!isViewsNotNull()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_attached));
                    break;
                case LOCATION_STATE_NOT_AVAILABLE:
                    if (!isViewsNotNull()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_not_available));
                    gpsStateTextView.setTextColor(getResources().getColor(R.color.red_dark_60));
                    break;
                case LOCATION_STATE_DISABLED:
                    if (!isViewsNotNull()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_disabled));
                    gpsStateTextView.setTextColor(getResources().getColor(R.color.red_dark_60));
                    break;
                case LOCATION_STATE_SEARCHING:
                    if (!isViewsNotNull()) {
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    gpsStateTextView.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Both views come from the inflated location row in createSendOrderDialog.
         */
        private boolean isViewsNotNull() {
            return progressBar != null && gpsStateTextView != null;
        }

        /**
         * If GPS or the network is available, the row is marked valid when the document already
         * has a location or a last known location is returned, and continuous location listening
         * starts. Otherwise the row shows the disabled state. The dialog is shown in both cases.
         */
        private void showSendOrderDialog() {
            if (locationTracker.isGPSLocationEnabled() || locationTracker.isNetworkAvailable()) {
                // loadedData.revaluationDocument is the same object installed as document by
                // onDocumentLoaded, so this checks the current document's location.
                if (loadedData.revaluationDocument.getLocation() != null) {
                    setLocationState(LOCATION_STATE_VALID);
                }
                Location lastKnownLocation = locationTracker.getLastKnownLocation(30000);
                if (lastKnownLocation != null) {

                    // A last known location replaces any location already on the document.
                    setLocationForDocument(lastKnownLocation);
                    setLocationState(LOCATION_STATE_VALID);
                }

                LocationPickInstructions lpi = new LocationPickInstructions(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                // setSingleLocation(false) keeps updates coming, so a more accurate fix can
                // replace an earlier one until the accuracy check stops the request.
                lpi.setSingleLocation(false).setMaxTimeToWait(120000);
                locationTracker.listenForLocations(lpi, onLocationStateChangedListener);
            } else {
                setLocationState(LOCATION_STATE_DISABLED);
            }
            dialogBuilder.show(getActivity().getFragmentManager(), "send_revaluation_document_dialog");
        }

        /**
         * Sends for approval only when the user's flag asks for it and the user is not a
         * supervisor on this document; a supervisor sends it directly. The title follows that
         * choice.
         */
        public void createSendOrderDialog() {
            boolean fSendForApproval = getLogInPreferences().getUser().sendRevaluationForApproval;
            if (fSendForApproval && document.getSupervisors().contains(getLogInPreferences().getUser().email)) {
                fSendForApproval = false;
            }

            final Bundle args = new Bundle();
            if (fSendForApproval) {
                args.putString("title", getString(R.string.send_document_for_approval));
            } else {
                args.putString("title", getString(R.string.send_document_confirmation));
            }

            dialogBuilder = new TableAlertDialogFragment();
            dialogBuilder.setArguments(args);

            // Inflated without a parent because the dialog adds it to its own layout in rowsToAdd.
            final View locationDialogStateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_row_gps_item, null, false);
            progressBar = (ProgressBar) locationDialogStateView.findViewById(R.id.progress_bar);
            gpsStateTextView = (TextView) locationDialogStateView.findViewById(R.id.message_right);

            final View buttonsRow = TableAlertDialogFragment.getButtonsRowItem(getActivity());
            final View dismissBtn = buttonsRow.findViewById(R.id.fl_dismis_btn);
            final View confirmBtn = buttonsRow.findViewById(R.id.fl_confirm_btn);

            // Copied into a final local so the anonymous listener can read it.
            final boolean finalFSendForApproval = fSendForApproval;
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(confirmBtn)) {
                        // 3 sends the document for approval, 1 sends it as accepted
                        final int actionType = finalFSendForApproval ? SendRevaluationToApiJob.SEND_TYPE_SEND_FOR_APPROVAL : SendRevaluationToApiJob.SEND_TYPE_SEND;
                        // Saves the in-memory changes, such as location and deleted flags, before
                        // the job is queued, since the job is given only the id.
                        getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
                        getSalesApplication().getOrdinaryJobManager().addJob(new SendRevaluationToApiJob(getSalesApplication(), document.getDocumentId(), actionType));
                        dialogBuilder.dismiss();
                        // Both buttons stop the location request so it does not keep running after
                        // the dialog closes.
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                        getActivity().finish();
                    } else if (v.equals(dismissBtn)) {
                        dialogBuilder.dismiss();
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                    }

                }
            };

            dismissBtn.setOnClickListener(listener);
            confirmBtn.setOnClickListener(listener);

            // Rows are supplied as a callback for the dialog to build. The product count shown
            // excludes lines flagged deleted.
            dialogBuilder.setRowsToAdd(new TableAlertDialogFragment.RowsToAdd() {
                @Override
                public void rowsToAdd(LinearLayout parent) {
                    parent.addView(TableAlertDialogFragment.getVertivalRowItem(getActivity(), document.getClient().getName(), document.getSalesPoint().getAddress()));
                    parent.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_products_count), Integer.toString(RevaluationProductUtils.getCountByDeletedState(document.getProducts(), false)) + ""));
                    parent.addView(locationDialogStateView);
                    parent.addView(buttonsRow);
                }
            });
        }
    }

    /**
     * Result of one background load. The reasons list defaults to empty and the decimal places
     * default to 0 when the document is missing.
     */
    private class LoadedData {
        private RevaluationDocument revaluationDocument;
        private List<RevaluationReason> revaluationReasons = new ArrayList<RevaluationReason>(0);
        private int decimalPoints;
    }

    /**
     * Reads the document and its related data off the main thread and hands them to
     * onDocumentLoaded. The constructor captures the progress manager, the database helper and the
     * id on the calling thread, so doInBackground does not touch fragment methods.
     */
    private class DocumentLoader extends AsyncTask<Void, Void, LoadedData> {
        private final ProgressViewChangingManager progressViewChangingManager;
        private final DbHelper dbHelper;
        private final String documentId;

        public DocumentLoader() {
            progressViewChangingManager = getProgressViewChangingManager();
            dbHelper = getObjectManager().getHelper();
            documentId = getArguments().getString(EXTRA_DOCUMENT_ID);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows progress before the query; it is ended in onPostExecute or onCancelled.
            progressViewChangingManager.startProgress();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            final LoadedData ld = new LoadedData();
            ld.revaluationDocument = dbHelper.getRevaluationDocumentDao().selectRevaluationDocument(documentId);

            // Decimal places and reasons depend on the document's price list and division, so they
            // are read only when the document exists.
            if (ld.revaluationDocument != null) {
                ld.decimalPoints = dbHelper.getPriceListDao().readRevaluationDecimalPoints(ld.revaluationDocument.getRelationsLinksHolder().priceListId);
                ld.revaluationReasons = dbHelper.getTagsDao().readRevaluationReasons(ld.revaluationDocument.getRelationsLinksHolder().divisionId);
            }
            return ld;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            super.onPostExecute(loadedData);
            // After the fragment is destroyed the result is dropped without touching views.
            if (isDestroyed()) {
                return;
            }

            progressViewChangingManager.endProgress();

            // A missing document ends the progress and leaves the screen unchanged.
            if (loadedData == null || loadedData.revaluationDocument == null) {
                return;
            }

            // loadedData is set before onDocumentLoaded runs because the code it calls reads from
            // it.
            RevaluationDocumentDetailsFragment.this.loadedData = loadedData;
            onDocumentLoaded(loadedData.revaluationDocument);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (isDestroyed()) {
                return;
            }

            progressViewChangingManager.endProgress();
        }
    }

    /**
     * Static holder of view references, filled by separate prepare methods: the message and error
     * views on view creation, the split banner, the reason views handed over by the base class,
     * and the KPI header each time it is built.
     */
    private static class ViewHolder {
        TextView message;
        ViewGroup messageContainer;
        ViewGroup messageSimpleView;

        TextView errorMessage;
        View errorContainer;
        View errorMessageView;

        View splitMessage;
        View splitBtnView;
        ImageView splitCloseBtn;
        View splitDividerView;
        TextView splitMessageView;
        ImageView splitImg;

        View reasonBtn;
        TextView documentDetails;

        PieChart divisionPie;
        PieChart agentPie;
        View revaluationKpi;
        ViewGroup kpiLegendContainer;
        View kpiProgress;
        TextView kpiErrorMessage;
        TextView divisionPieTitle;
        TextView agentPieTitle;
        BarChart revaluationsCountBar;
        TextView barPreviousMonthTitle;
        TextView barThisMonthTitle;
        ViewGroup kpiCountLegendContainer;
        View kpiCountTitle;
        View barKpiTitlesContainer;
        View barKpisContainer;

        /**
         * Looks up the message and error views in the fragment's root view.
         */
        void prepare(View root) {
            errorMessage = (TextView) root.findViewById(R.id.tv_error_message);
            errorContainer = root.findViewById(R.id.error_message_container);
            errorMessageView = root.findViewById(R.id.error_message_view);
            message = (TextView) root.findViewById(R.id.tv_message);
            messageContainer = (ViewGroup) root.findViewById(R.id.message_container);
            messageSimpleView = (ViewGroup) root.findViewById(R.id.simple_message_container);
        }

        /**
         * Replaces the previous KPI references each time a new KPI header is inflated, so the
         * charts always draw into the newest view.
         */
        void prepareRevaluationKpiView(View revaluationKpiView) {
            revaluationKpi = revaluationKpiView;
            divisionPie = (PieChart) revaluationKpiView.findViewById(R.id.pie_division);
            agentPie = (PieChart) revaluationKpiView.findViewById(R.id.pie_agent);
            kpiProgress = revaluationKpiView.findViewById(R.id.pb_progress);
            kpiErrorMessage = (TextView) revaluationKpiView.findViewById(R.id.error);
            kpiLegendContainer = (ViewGroup) revaluationKpiView.findViewById(R.id.fl_legent_container);
            divisionPieTitle = (TextView) revaluationKpiView.findViewById(R.id.pie_division_title);
            agentPieTitle = (TextView) revaluationKpiView.findViewById(R.id.pie_agent_title);
            revaluationsCountBar = (BarChart) revaluationKpiView.findViewById(R.id.revaluations_count_bar);
            barPreviousMonthTitle = (TextView) revaluationKpiView.findViewById(R.id.bar_previous_month_title);
            barThisMonthTitle = (TextView) revaluationKpiView.findViewById(R.id.bar_this_month_title);
            kpiCountLegendContainer = (ViewGroup) revaluationKpiView.findViewById(R.id.revaluation_count_kpi_legend_container);
            kpiCountTitle = revaluationKpiView.findViewById(R.id.kpi_count_title);
            barKpiTitlesContainer = revaluationKpiView.findViewById(R.id.bar_kpi_titles_container);
            barKpisContainer = revaluationKpiView.findViewById(R.id.bar_kpis_container);
        }

        /**
         * The views come from the base class through onReasonViewsInitialized rather than from a
         * lookup here.
         */
        void prepareReasonViews(View reasonBtn, TextView documentDetailsView) {
            this.reasonBtn = reasonBtn;
            documentDetails = documentDetailsView;
        }

        /**
         * Looks up the split banner's parts inside the inflated banner root.
         */
        void prepareSplitButtonView(View splitMessageRoot) {
            splitMessage = splitMessageRoot;
            splitBtnView = splitMessage.findViewById(R.id.ll_split_btn);
            splitCloseBtn = (ImageView) splitMessage.findViewById(R.id.aiv_close_split);
            splitDividerView = splitMessage.findViewById(R.id.close_btn_divider);
            splitMessageView = (TextView) splitMessage.findViewById(R.id.split_message);
            splitImg = (ImageView) splitMessage.findViewById(R.id.split_image);
        }
    }
}
