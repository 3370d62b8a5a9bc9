/*
 * Shows one OOS document for a sales point and lets the user add products to it, send it or delete
 * it. onResume picks the path: if a document or an id argument is known, DataLoader reads it from
 * the local database; otherwise DocumentCreator reuses the newest NEW draft, or builds a new one
 * seeded with lines from the last document. Both tasks pass their result on the main thread to
 * onDataLoaded, which stores it in loadedData, where every base-class hook reads it. Sending marks
 * the document SENDING, stores it and queues a SendOOSDocumentJob, and leaving deletes a document
 * that has no lines.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.broadcast.LocationReceiver;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentModel;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.OOSDocumentModelUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.worker.job.SendOOSDocumentJob;

/**
 * Most overrides here dereference loadedData.oosDocument without a null check, so they must only
 * run once notifyDocumentIsLoaded has been called; before that they throw NullPointerException.
 */
public class OOSDocumentDetailsFragment extends DocumentDetailsFragment {

    /**
     * When this argument is non-empty, the existing document is loaded, and the sales point,
     * division and price list arguments are not required.
     */
    public static final String EXTRA_OOS_DOCUMENT_ID = "oosdocumentid";
    private static final String SAVED_EXTRA_OOS_DOCUMENT_ID = EXTRA_OOS_DOCUMENT_ID;
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    public static final String EXTRA_DIVISION_ID = "divisionid";
    public static final String EXTRA_PRICE_LIST_ID = "pricelistid";
    public static final String EXTRA_VISIT_ID = "visitid";
    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Replaced as a whole by onDataLoaded; until a task finishes, its document is null.
     */
    private LoadedData loadedData = new LoadedData();
    private Bundle savedInstanceState;
    /**
     * Set when a DocumentCreator starts and cleared in its onPostExecute, so repeated onResume
     * calls while creation is pending do not start a second task that would build a second draft.
     */
    private boolean documentCreatorRunning;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps loadedData and the running flag across configuration changes,
        // so a resume after rotation reloads by the known id instead of creating another document.
        setRetainInstance(true);
        this.savedInstanceState = savedInstanceState;
        getActivity().setTitle(getString(R.string.document_oos));
        // Fails fast with IllegalArgumentException before any background task reads missing
        // arguments.
        validateArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration enables onEventMainThread; onStop removes it, so location events are only
        // handled while the fragment is started.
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
        // Checked in this order. For example, after creation, returning from ProductsListActivity
        // finds a loaded document and rereads it by id, which picks up lines added in that screen.
        if (loadedData.oosDocument != null) {
            new DataLoader(loadedData.oosDocument.getOOSDocumentModel().oosDocumentId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (!StringUtils.isEmpty(getArguments().getString(EXTRA_OOS_DOCUMENT_ID))) {
                new DataLoader(getArguments().getString(EXTRA_OOS_DOCUMENT_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (!documentCreatorRunning) {
                    documentCreatorRunning = true;
                    new DocumentCreator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        // Runs on leaving the screen, so a draft left with no products is not kept.
        deleteDocumentIfEmpty();
    }

    @Override
    protected void deleteProduct(String lineId) {

    }

    @Override
    protected void editProduct(String lineId) {

    }

    @Override
    protected void onProductClicked(String lineId) {

    }

    @Override
    protected boolean isDocumentEditable() {
        // The editable states are NEW, WARNING and SENDING_ERROR; a null document is never
        // editable.
        return loadedData.oosDocument != null && (loadedData.oosDocument.getState() == Order.State.NEW ||
                loadedData.oosDocument.getState() == Order.State.WARNING ||
                loadedData.oosDocument.getState() == Order.State.SENDING_ERROR);
    }

    @Override
    protected boolean isDocumentSendable() {
        // Same as the editable states plus SENDING, so a document whose send is still pending can
        // be sent again.
        return loadedData.oosDocument != null && (loadedData.oosDocument.getState() == Order.State.NEW ||
                loadedData.oosDocument.getState() == Order.State.WARNING ||
                loadedData.oosDocument.getState() == Order.State.SENDING_ERROR ||
                loadedData.oosDocument.getState() == Order.State.SENDING);
    }

    @Override
    protected void onDeleteDocument() {
        // The delete call runs on the main thread and completes before the activity finishes.
        deleteDocument();
        getActivity().finish();
    }

    @Override
    protected void onSendButtonClicked() {
        if (loadedData.oosDocument == null) {
            return;
        }
        // A document with no lines is never marked SENDING or queued.
        if (loadedData.oosDocument.getOOSDocumentModel().lines.isEmpty()) {
            Toast.makeText(getActivity(), R.string.document_needs_atleast_one_product, Toast.LENGTH_LONG).show();
            return;
        }
        // The state is set before the write so the stored copy already shows SENDING. The finish
        // time is only set when missing, so a resend keeps the first time.
        loadedData.oosDocument.setState(Order.State.SENDING);
        if (loadedData.oosDocument.getOOSDocumentModel().finish == null) {
            loadedData.oosDocument.getOOSDocumentModel().finish = new Date();
        }
        // The document is stored with its lines before the job is queued, so the stored copy
        // matches what the job is given.
        getObjectManager().getHelper().getOOSDocumentDao().insertOrReplaceFull(loadedData.oosDocument);
        getSuspendableJobManager().addJob(new SendOOSDocumentJob(loadedData.oosDocument));
        getActivity().finish();
    }

    @Override
    protected void onAddProductButtonClicked() {
        // Needs a loaded document; the sales point type is looked up from the document's sales
        // point and price list and passed to the product list.
        String salesPointTypeId = getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(loadedData.oosDocument.getOOSDocumentModel().salesPointId,
                loadedData.oosDocument.getOOSDocumentModel().priceListId);
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // The product list gets the document id under the same key this fragment uses as its
        // argument.
        intent.putExtra(EXTRA_OOS_DOCUMENT_ID, loadedData.oosDocument.getOOSDocumentModel().oosDocumentId);
        intent.putExtra("salespoint_id", loadedData.oosDocument.getOOSDocumentModel().salesPointId);
        intent.putExtra("pricelist_id", loadedData.oosDocument.getOOSDocumentModel().priceListId);
        intent.putExtra("salesPointType", salesPointTypeId);
        startActivity(intent);
    }

    @Override
    protected AbsSalesPoint getSalesPoint() {
        return loadedData.oosDocument.getOOSDocumentModel().salesPoint;
    }

    @Override
    protected AbsClient getClient() {
        return loadedData.oosDocument.getOOSDocumentModel().client;
    }

    @Override
    protected int getProductsCount() {
        return loadedData.oosDocument.getOOSDocumentModel().lines.size();
    }

    @Override
    protected void onAdditionalDetailsWindowButtonClicked() {
        Intent intent = new Intent(getActivity(), DocumentAdditionalDetailsActivity.class);
        // This literal key equals EXTRA_OOS_DOCUMENT_ID.
        intent.putExtra("oosdocumentid", loadedData.oosDocument.getOOSDocumentModel().oosDocumentId);
        intent.putExtra("price_list_id", loadedData.oosDocument.getOOSDocumentModel().priceListId);
        getActivity().startActivity(intent);
    }

    @Override
    protected List<DocumentProduct> getDocumentProducts() {
        // Converts the document's lines into the DocumentProduct form that the base class lists;
        // it reflects the last load, not later database changes.
        return OOSDocumentModelUtils.makeDocumentProductsFromOOSDocumentProducts(loadedData.oosDocument.getOOSDocumentModel().lines);
    }

    /**
     * Event bus callback, active between onStart and onStop. It is ignored when the fragment is
     * detached, when nothing is loaded, or when the fix belongs to another document. The location
     * is already stored by LocationReceiver; it is set in memory too, so a later write of this
     * object keeps it.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(LocationReceivedEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (loadedData.oosDocument == null) {
            return;
        }
        if (!loadedData.oosDocument.getOOSDocumentModel().oosDocumentId.equals(event.id)) {
            return;
        }
        loadedData.oosDocument.getOOSDocumentModel().location = new SmartLocation(event.location);
    }

    private void validateArguments() {
        // Without a document id, the sales point, division and price list must all be non-empty,
        // since DocumentCreator builds the document from them.
        Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("Arguments must be set");
        if (StringUtils.isEmpty(args.getString(EXTRA_OOS_DOCUMENT_ID))) {
            if (StringUtils.isEmpty(args.getString(EXTRA_SALES_POINT_ID)))
                throw new IllegalArgumentException("salespointid argument must be set");
            if (StringUtils.isEmpty(args.getString(EXTRA_DIVISION_ID)))
                throw new IllegalArgumentException("divisionid argument must be set");
            if (StringUtils.isEmpty(args.getString(EXTRA_PRICE_LIST_ID)))
                throw new IllegalArgumentException("pricelistid argument must be set");
        } else {
            // When an id is given, a load starts here and onResume starts another; each result
            // replaces loadedData when it arrives.
            new DataLoader(getArguments().getString(EXTRA_OOS_DOCUMENT_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void deleteDocument() {
        // Deletes by the loaded document's id, together with its lines, as the Full suffix of the
        // DAO call indicates.
        getObjectManager().getHelper().getOOSDocumentDao().deleteOOSDocumentFull(loadedData.oosDocument.getOOSDocumentModel().oosDocumentId);
    }

    private void deleteDocumentIfEmpty() {
        // Three cases: a loaded document is judged by its in-memory lines; if the load has not
        // finished but an id was given, the DAO checks the stored document; if creation has not
        // finished, nothing is deleted.
        boolean shouldDeleteDocument;
        if (loadedData.oosDocument != null) {
            shouldDeleteDocument = loadedData.oosDocument.getOOSDocumentModel().lines.isEmpty();
        } else if (!StringUtils.isEmpty(getArguments().getString(EXTRA_OOS_DOCUMENT_ID))) {
            shouldDeleteDocument = getObjectManager().getHelper().getOOSDocumentDao().isDocumentEmpty(getArguments().getString(EXTRA_OOS_DOCUMENT_ID));
        } else {
            shouldDeleteDocument = false;
        }
        if (shouldDeleteDocument) {
            deleteDocument();
        }
    }

    @Override
    protected String getErrorMessage() {
        return loadedData.oosDocument.getErrorMessage();
    }

    /**
     * loadedData is assigned before the checks, so even a failed load replaces the previous data.
     */
    private void onDataLoaded(LoadedData loadedData) {
        this.loadedData = loadedData;
        // A null document means the id was not found or creation returned nothing; the screen
        // closes with a message.
        if (loadedData.oosDocument == null) {
            Toast.makeText(getContext(), getString(R.string.document_cannot_be_displayed), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        // The sales point and client are looked up by the tasks rather than stored with the
        // document, so null here means either one is no longer present locally.
        if (loadedData.oosDocument.getOOSDocumentModel().salesPoint == null || loadedData.oosDocument.getOOSDocumentModel().client == null) {
            Toast.makeText(getContext(), getString(R.string.client_no_longer_exists), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        notifyDocumentIsLoaded();
    }

    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        /**
         * Taken when the task is built on the main thread, so the background work does not depend
         * on the fragment still being attached.
         */
        private final SalesApplication application = getSalesApplication();
        private final String oosDocumentId;

        public DataLoader(String oosDocumentId) {
            this.oosDocumentId = oosDocumentId;
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();
            // A missing document leaves the result empty, which onDataLoaded turns into the
            // cannot-be-displayed message.
            loadedData.oosDocument = application.getObjectManager().getHelper().getOOSDocumentDao().readOOSDocument(oosDocumentId);
            if (loadedData.oosDocument != null) {
                loadedData.oosDocument.getOOSDocumentModel().salesPoint = application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(loadedData.oosDocument.getOOSDocumentModel().salesPointId);
                if (loadedData.oosDocument.getOOSDocumentModel().salesPoint != null) {
                    // The client is looked up only when the sales point was found; a null client
                    // leads to the client-no-longer-exists message.
                    loadedData.oosDocument.getOOSDocumentModel().client = application.getObjectManager().getHelper().getClientDao().readClientBySalesPointId(loadedData.oosDocument.getOOSDocumentModel().salesPointId);
                    if (loadedData.oosDocument.getOOSDocumentModel().client != null) {
                    }
                }
            }
            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            super.onPostExecute(loadedData);
            // Results that arrive after the fragment is detached are dropped.
            if (getActivity() == null) {
                return;
            }
            onDataLoaded(loadedData);
        }

    }

    private class DocumentCreator extends AsyncTask<Void, Void, DocumentCreatorResult> {

        private final SalesApplication application = getSalesApplication();
        /**
         * Arguments are read once on the main thread; doInBackground only reads this copy.
         */
        private final Bundle args = getArguments();

        @Override
        protected DocumentCreatorResult doInBackground(Void... voids) {
            DocumentCreatorResult documentResult = new DocumentCreatorResult();
            // First choice is reuse: the newest document in state NEW for the same sales point and
            // division.
            DocumentDetails lastCreatedDocument = application.getObjectManager().getHelper().getDocumentDetailsDao().getLastDocument(args.getString(OOSDocumentDetailsFragment.EXTRA_SALES_POINT_ID), args.getString(OOSDocumentDetailsFragment.EXTRA_DIVISION_ID), DocumentType.OOS_DOCUMENT, Order.State.NEW);
            // The document is read with a NEW state filter as well; if it no longer matches, a
            // fresh document is built below.
            OOSDocument newOOSDocument = lastCreatedDocument != null ? application.getObjectManager().getHelper().getOOSDocumentDao().readOOSDocument(lastCreatedDocument.getDocumentId(), Order.State.NEW) : null;
            if (newOOSDocument != null) {
                // The reused draft takes the current visit id and is saved with it, as every later
                // load reads the stored copy.
                newOOSDocument.getOOSDocumentModel().visitId = args.getString(OOSDocumentDetailsFragment.EXTRA_VISIT_ID);
                application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplace(newOOSDocument);
                documentResult.oosDocument = newOOSDocument;
                return documentResult;
            }
            // No reusable draft, so a new document is built from the arguments.
            newOOSDocument = new OOSDocument();
            OOSDocumentModel newOOSDocumentModel = new OOSDocumentModel();
            newOOSDocumentModel.divisionId = args.getString(OOSDocumentDetailsFragment.EXTRA_DIVISION_ID);
            newOOSDocumentModel.priceListId = args.getString(OOSDocumentDetailsFragment.EXTRA_PRICE_LIST_ID);
            newOOSDocumentModel.salesPointId = args.getString(OOSDocumentDetailsFragment.EXTRA_SALES_POINT_ID);
            newOOSDocumentModel.visitId = args.getString(OOSDocumentDetailsFragment.EXTRA_VISIT_ID);
            // The id is generated from the logged-in user id, which is also stored as text by
            // concatenating it with an empty string.
            newOOSDocumentModel.oosDocumentId = UUIDGenerator.generateOOSDocumentId(application.getLogInPreferences().getUserId());
            newOOSDocumentModel.start = new Date();
            newOOSDocumentModel.lines = new ArrayList<>();
            newOOSDocumentModel.updated = new Date();
            newOOSDocumentModel.userId = application.getLogInPreferences().getUserId() + "";
            documentResult.oosDocument = newOOSDocument;
            newOOSDocument.setOosDocumentModel(newOOSDocumentModel);
            newOOSDocument.setState(Order.State.NEW);
            // If the sales point or its client is missing, the result returns unsaved.
            // onDataLoaded then closes the screen, and nothing is written to the database.
            newOOSDocument.getOOSDocumentModel().salesPoint = application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(newOOSDocumentModel.salesPointId);
            if (newOOSDocument.getOOSDocumentModel().salesPoint != null) {
                newOOSDocument.getOOSDocumentModel().client = application.getObjectManager().getHelper().getClientDao().readClientBySalesPointId(newOOSDocumentModel.salesPointId);
                if (newOOSDocument.getOOSDocumentModel().client != null) {

                } else {
                    return documentResult;
                }
            } else {
                return documentResult;
            }

            // Product lookup is restricted to the user's manufacturer codes only for manufacturer
            // users; otherwise null is passed.
            List<String> manufacturerCodes = application.getSettingsPreferences().getSettings().isManufacturerUser ? application.getSettingsPreferences().getSettings().manufacturerCodes : null;

            //Copy last created document
            DocumentDetails previousDocument = application.getObjectManager().getHelper().getDocumentDetailsDao().getLastDocument(newOOSDocumentModel.salesPointId, newOOSDocumentModel.divisionId, DocumentType.OOS_DOCUMENT);
            if (previousDocument != null) {
                OOSDocument lastCreatedOOSDocument = application.getObjectManager().getHelper().getOOSDocumentDao().readOOSDocument(previousDocument.getDocumentId());
                // If the previous document is not stored locally, it is fetched over REST and
                // stored. If the request fails, it stays null and the new document starts empty.
                if (lastCreatedOOSDocument == null) {
                    try {
                        lastCreatedOOSDocument = OOSDocumentModelUtils.createOOSDocumentFromModel(application.getObjectManager().getEorderREST().getOOSDocument(previousDocument.getDocumentId()));
                        application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplace(lastCreatedOOSDocument);
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                }
                if (lastCreatedOOSDocument != null) {
                    // Only the product ids are gathered, so the catalog can be queried once for
                    // all of them.
                    List<String> productIds = new ArrayList<>(lastCreatedOOSDocument.getOOSDocumentModel().lines.size());
                    for (OOSDocumentProductModel line : lastCreatedOOSDocument.getOOSDocumentModel().lines) {
                        productIds.add(line.productId);
                    }
                    if (!CollectionUtils.isEmpty(productIds)) {
                        // Reads only the listed products that are still available for this price
                        // list and sales point, with no paging limit (0 to Integer.MAX_VALUE).
                        List<Product> lastCreatedDocumentProducts = application.getObjectManager().getHelper().getProductDao().readProducts(null, null, null, null, newOOSDocumentModel.priceListId, null, newOOSDocumentModel.salesPointId, false, 0, Integer.MAX_VALUE, null, productIds, 0, manufacturerCodes);
                        if (!CollectionUtils.isEmpty(lastCreatedDocumentProducts)) {
                            // Products are keyed by id so each previous line is matched in
                            // constant time.
                            Map<String, Product> productsHashMap = new HashMap<>(lastCreatedDocumentProducts.size());
                            for (Product item : lastCreatedDocumentProducts) {
                                productsHashMap.put(item.getProductId(), item);
                            }
                            List<OOSReason> reasons = application.getObjectManager().getHelper().getOOSReasonDao().readOOSReasons();
                            // The set holds the reason ids that still exist; a copied line must
                            // name one of them.
                            Set<String> oosReasonsIds = new HashSet<>(reasons.size());
                            for (OOSReason oosReason : reasons) {
                                oosReasonsIds.add(oosReason.oosReasonId);
                            }
                            // A line is copied only if its product was returned and its reason
                            // still exists. For example, lines A(r1), B(r2), C(r1), with A and B
                            // returned and only r1 present, copy just A. Copied lines are the
                            // previous line objects themselves, with images and comment cleared
                            // and the product replaced; other fields are kept as read.
                            for (OOSDocumentProductModel oosDocumentProductModel : lastCreatedOOSDocument.getOOSDocumentModel().lines) {
                                Product product = productsHashMap.get(oosDocumentProductModel.productId);
                                if (product != null) { //Product is still in the catalog?
                                    if (oosReasonsIds.contains(oosDocumentProductModel.oosReason.oosReasonId)) { //Reason is still present?
                                        oosDocumentProductModel.imgUrls = null;
                                        oosDocumentProductModel.product = product;
                                        oosDocumentProductModel.comment = null;
                                        newOOSDocumentModel.lines.add(oosDocumentProductModel);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The new document and its copied lines are stored in one full write before the result
            // is handed to the main thread.
            application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplaceFull(documentResult.oosDocument);

            return documentResult;
        }

        @Override
        protected void onPostExecute(DocumentCreatorResult documentResult) {
            super.onPostExecute(documentResult);
            // Cleared before the attachment check, so a later onResume can start creation again
            // even if this result is dropped.
            documentCreatorRunning = false;
            if (getActivity() == null) {
                return;
            }
            LoadedData loadedData = new LoadedData();
            loadedData.oosDocument = documentResult.oosDocument;
            onDataLoaded(loadedData);
            // onDataLoaded may already have finished the activity, in which case no location
            // tracking starts.
            if (getActivity().isFinishing()) {
                return;
            }

            //Start tracking GPS
            LocationTracker locationTracker = new LocationTracker(getContext());
            // The request is keyed by the document id, which is how onEventMainThread matches the
            // incoming location to this document. Only documents that come through DocumentCreator
            // get this request; a document opened by id does not.
            LocationPickInstructions tracingLocationInstructions = new LocationPickInstructions(loadedData.oosDocument.getOOSDocumentModel().oosDocumentId, 100);
            tracingLocationInstructions.setRequestGroup("oosdocument");
            tracingLocationInstructions.setSingleLocation(true);
            // Results go to LocationReceiver, which stores them and posts the
            // LocationReceivedEvent handled above.
            tracingLocationInstructions.setIntentToFire(new Intent(getSalesApplication(), LocationReceiver.class));
            locationTracker.listenForLocations(tracingLocationInstructions);
        }
    }


    private static class ViewHolder {

        void prepare(View view) {
        }
    }

    /**
     * Result of DataLoader; its document is null when the id was not found.
     */
    private static class LoadedData {
        OOSDocument oosDocument;
    }

    /**
     * Result of DocumentCreator; the shown code always sets its document, though it may lack a
     * sales point or client.
     */
    private static class DocumentCreatorResult {
        OOSDocument oosDocument;
    }

}
