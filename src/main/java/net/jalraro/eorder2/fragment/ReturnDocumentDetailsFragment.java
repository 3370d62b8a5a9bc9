/*
 * Shows one stored return document on the shared document details screen and lets the user edit,
 * delete or send it. Each time the fragment resumes, a background task reads the document whose id
 * is in the fragment arguments and puts it in one holder, which every query, action and inner
 * class reads; edits are written back through the return document DAO. Sending opens a
 * confirmation dialog that tries to attach a device location, then serialises the document to JSON
 * and hands it to DocumentSendService, with a signature image to upload when there is one. When
 * the user closes the result, the outcome the service left in the application's shared data map
 * decides the saved document state, and the activity is restarted.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.DocumentSendingState;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.dialog.TableAlertDialogFragment;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.ReturnDocumentRequest;
import net.jalraro.eorder2.onlinedata.misc.AmazonUtils;
import net.jalraro.eorder2.service.DocumentSendService;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.ReturnProductUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Return-document variant of the base details screen with cloning and fulfilment turned off; most
 * members read loadedData.document, which stays null until the first load finishes.
 */
public class ReturnDocumentDetailsFragment extends DocumentDetailsFragment {

    /**
     * Endpoint part given to DocumentSendService by both the confirm button and resend, so both
     * post to the same path.
     */
    public final static String RETURN_DOCUMENT_API_LOCAL_PART = "returns.json";

    /**
     * Key for the return document id: read from getArguments() by the loader and by the delete
     * helpers, and passed on as an extra to the child activities.
     */
    public final static String EXTRA_DOCUMENT_ID = "return_document_id";

    /**
     * Id of the location request started by the send dialog, so that only this request's listening
     * is stopped on a good fix, on confirm or on dismiss.
     */
    private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "loc_for_ret_doc";

    /**
     * Created in onCreate and disposed in onStop; the send dialog uses it for both the
     * availability checks and the location listening.
     */
    private LocationTracker locationTracker;

    /**
     * Final holder shared with the inner dialog and loader classes; only its document field is
     * replaced after each load.
     */
    private final LoadedData loadedData = new LoadedData();

    private ObjectManager objectManager;

    /**
     * Latest loader, kept so onDestroy can cancel it.
     */
    private ReturnDocumentLoader documentLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        objectManager = getObjectManager();
        locationTracker = new LocationTracker(getSalesApplication());
        getActivity().setTitle(R.string.document_return);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made in the product editor, category tree or
        // additional details activities once the user returns.
        loadDocument();
    }

    @Override
    public void onStop() {
        super.onStop();
        locationTracker.dispose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (documentLoader != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // holder is not written after the fragment is destroyed.
            documentLoader.cancel(true);
        }
    }

    @Override
    public void onResendButtonClicked() {
        // Resend skips the confirmation dialog and the location lookup and adds neither a document
        // type nor an images_to_send extra, unlike the confirm button in SendOrderDialog.
        final Intent intent = new Intent(getSalesApplication(), DocumentSendService.class);
        intent.putExtra("document_json_object", getDocumentJsonObject());
        intent.putExtra("api_local_part", RETURN_DOCUMENT_API_LOCAL_PART);
        MLog.i(this, "startService for onResendButtonClicked");
        getActivity().startService(intent);
    }

    @Override
    public void onCloseButtonClicked() {
        // The send service's outcome is read from the application-wide data holder map under a
        // fixed key; with no entry, nothing is applied and the activity is not restarted.
        final DocumentSendingState dss = (DocumentSendingState) getSalesApplication().getDataHolderMap()
                .get("document_sending_state_key");
        if (dss == null) {
            return;
        }
        // The result is applied only in the DISPLAYING_DIALOG status; in any other status the
        // entry is still removed and the activity restarted.
        if (dss.sendingStatus.equals(DocumentSendingState.SendingStatus.DISPLAYING_DIALOG)) {
            switch (dss.status) {
                // Rejected document: old per-product errors are cleared first so only the new
                // response's messages remain, then the document is saved as WARNING.
                case WRONG_ORDER:
                    ReturnProductUtils.removeErrorMessagesFromProducts(loadedData.document.getProducts());
                    if (dss.documentResponse != null) {
                        dss.documentResponse.setErrorMessagesForReturnDocumentProducts(loadedData.document);
                    }
                    loadedData.document.setDocumentState(Order.State.WARNING);
                    getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
                    break;
                // SERVER_ERROR leaves the product error messages as they are and only saves the
                // SENDING_ERROR state.
                case SERVER_ERROR:
                    loadedData.document.setDocumentState(Order.State.SENDING_ERROR);
                    getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
                    break;
                // SUCCESS drops stale product errors and saves SENT, after which
                // isDocumentSendable returns false.
                case SUCCESS:
                    ReturnProductUtils.removeErrorMessagesFromProducts(loadedData.document.getProducts());
                    loadedData.document.setDocumentState(Order.State.SENT);
                    getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
                    break;
            }
        }
        // The entry is removed before the restart so the same result is not applied again on a
        // later close.
        getSalesApplication().getDataHolderMap().remove("document_sending_state_key");
        restartActivity();
    }

    @Override
    protected boolean isDocumentEditable() {
        // Editability comes from the document itself; with no document loaded the answer is false.
        return loadedData.document != null ? loadedData.document.isDocumentEditable() : false;
    }

    @Override
    protected boolean isDocumentSendable() {
        // Sendable in any state except SENDING and SENT, and never before loading; for example a
        // document in SENDING_ERROR or WARNING can be sent again.
        return loadedData.document != null ?
                !EnumSet.of(Order.State.SENDING, Order.State.SENT).contains(loadedData.document.getDocumentState())
                : false;
    }

    @Override
    protected boolean isDocumentClonable() {
        return false;
    }

    @Override
    protected void onDeleteDocument() {
        // The row is deleted by the id in the arguments rather than through the loaded object,
        // then the host activity is closed.
        deleteDocument();
        getActivity().finish();
    }

    @Override
    protected void onSendButtonClicked() {
        // The dialog opens only when the product list has items; otherwise a long toast explains
        // that at least one product is needed.
        if (Utils.isCollectionEmpty(loadedData.document.getProducts())) {
            Toast.makeText(getActivity(), R.string.document_needs_atleast_one_product, Toast.LENGTH_LONG)
                    .show();
        } else {
            new SendOrderDialog().showSendOrderDialog();
        }
    }

    @Override
    protected void onCloneDocument() {
    }

    @Override
    protected boolean isFulfilmentWindowAvailable() {
        return false;
    }

    @Override
    protected void deleteProduct(String productId) {
        // The product is removed from the in-memory list and the whole document is saved; the
        // reload then shows the stored version.
        DocumentProductUtils.deleteProductFromListByProductId(loadedData.document.getProducts(), productId);
        getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
        loadDocument();
    }

    @Override
    protected void editProduct(String productId) {
        final Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        // Opens the product editor for one product, passing the document id, its price list id and
        // the product id.
        intent.putExtra(EXTRA_DOCUMENT_ID, loadedData.document.getDocumentId());
        intent.putExtra("price_list_id", loadedData.document.getRelationsLinksHolder().priceListId);
        intent.putExtra("product_id", productId);
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onAddProductButtonClicked() {
        final Intent intent = new Intent(getActivity(), CategoriesTreeActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_ID, loadedData.document.getDocumentId());
        intent.putExtra("pricelist_id", loadedData.document.getRelationsLinksHolder().priceListId);
        intent.putExtra("salespoint_id", loadedData.document.getRelationsLinksHolder().salesPointId);
        // The sales point type is looked up here from the sales point and price list ids, so the
        // category tree receives it as an extra.
        intent.putExtra("salespoint_type",
                getObjectManager().getHelper().getSalesPointTypeDao().readSalesPointTypeId(
                        loadedData.document.getRelationsLinksHolder().salesPointId,
                        loadedData.document.getRelationsLinksHolder().priceListId));
        startActivity(intent);
    }

    @Override
    protected void onAdditionalDetailsWindowButtonClicked() {
        final Intent intent = new Intent(getActivity(), DocumentAdditionalDetailsActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_ID, loadedData.document.getDocumentId());
        intent.putExtra("price_list_id", loadedData.document.getRelationsLinksHolder().priceListId);
        getActivity().startActivity(intent);
    }

    @Override
    protected AbsSalesPoint getSalesPoint() {
        // These accessors serve the base class and return null, or 0 for the count, until the
        // loader has finished.
        return loadedData.document != null ? loadedData.document.getSalesPoint() : null;
    }

    @Override
    protected AbsClient getClient() {
        return loadedData.document != null ? loadedData.document.getClient() : null;
    }

    @Override
    protected int getProductsCount() {
        return loadedData.document != null ? loadedData.document.getProducts().size() : 0;
    }

    @Override
    protected <T extends DocumentProduct> List<T> getDocumentProducts() {
        // Unchecked cast: the caller picks T, and a wrong choice fails only when an element is
        // used as T, not here.
        return loadedData.document != null ? (List<T>) loadedData.document.getProducts() : null;
    }

    @Override
    protected void onFulfilmentButtonClicked() {
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        // A document that the DAO's isDocumentEmpty check reports on leaving is deleted, so it is
        // not kept in storage.
        deleteDocumentIfEmpty();
    }

    @Override
    public void onExitToMenu() {
        super.onExitToMenu();
        // Same cleanup as onLeaving when the user jumps straight to the menu.
        deleteDocumentIfEmpty();
    }

    @Override
    public void onDocumentSendingStateChanged(Intent intent) {
        final Bundle extras = intent.getExtras();
        // When the service reports an uploaded signature image, its URL is saved at once into the
        // stored document, which is read fresh from the DAO. The URL is also copied into the
        // loaded copy when there is one. Since the confirm button uploads the signature only while
        // the URL is empty, later sends skip the upload.
        if (extras.containsKey("img_id")) {
            if (extras.getString("img_id").equals("signature_img")) {
                final String signatureUrl = extras.getString("img_url");
                final String documentId = getArguments().getString(EXTRA_DOCUMENT_ID);
                final ReturnDocument returnDocument;

                returnDocument = objectManager.getHelper().getReturnDocumentDao()
                        .readReturnDocument(documentId);
                returnDocument.setSignatureUrl(signatureUrl);
                objectManager.getHelper().getReturnDocumentDao().replaceReturnDocument(returnDocument);
                if (loadedData.document != null) {
                    loadedData.document.setSignatureUrl(signatureUrl);
                }
            }
        }

        // The base handling runs after the URL has been saved.
        super.onDocumentSendingStateChanged(intent);
    }

    private void loadDocument() {
        // A new loader is needed each time because an AsyncTask instance can be executed only
        // once; the field always holds the latest one.
        documentLoader = new ReturnDocumentLoader();
        documentLoader.execute();
    }

    private void deleteDocumentIfEmpty() {
        if (objectManager.getHelper().getReturnDocumentDao().isDocumentEmpty(getArguments().getString(EXTRA_DOCUMENT_ID))) {
            deleteDocument();
        }
    }

    private void deleteDocument() {
        objectManager.getHelper().getReturnDocumentDao().deleteReturnDocument(
                getArguments().getString(EXTRA_DOCUMENT_ID));
    }

    private void onReturnDocumentDetailsLoaded(ReturnDocument document) {
        loadedData.document = document;
    }

    private void setLocationForDocument(Location location) {
        // Locations from the send dialog go through the protected onLocationChanged hook.
        onLocationChanged(location);
    }

    protected void onLocationChanged(Location location) {
        // Only the in-memory document changes and nothing is saved here; the location reaches the
        // server because getDocumentJsonObject serialises this object on send.
        loadedData.document.setLocation(location);
    }

    private String getDocumentJsonObject() {
        // The request is built from the loaded document and written with the shared Jackson
        // mapper; on an IOException it logs and returns null, and that null becomes the intent
        // extra.
        final ReturnDocumentRequest request = new ReturnDocumentRequest(loadedData.document);
        try {
            return Utils.getObjectMapper().writeValueAsString(request);
        } catch (IOException e) {
            Log.e("eorder", "Not Able to parse ReturnDocumentRequest: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new instance is built on each send click: the constructor inflates the views and sets up
     * the dialog, and showSendOrderDialog must then follow to set the location row and show it.
     */
    private class SendOrderDialog {

        /**
         * States for the dialog's location row; UNKNOWN matches no case in setLocationState, so
         * passing it leaves the row unchanged.
         */
        private static final int LOCATION_STATE_UNKNOWN = 0;

        private static final int LOCATION_STATE_VALID = 1; // location in document

        private static final int LOCATION_STATE_SEARCHING = 2; // searching for location

        private static final int LOCATION_STATE_DISABLED = 3; // location disabled

        private static final int LOCATION_STATE_NOT_AVAILABLE = 4; // location not available

        private TableAlertDialogFragment dialogBuilder;

        private ProgressBar progressBar;

        private TextView gpsStateTextView;

        /**
         * View updates are posted to the UI thread and skipped when the fragment has no activity;
         * a null location shows "not available" but does not stop listening.
         */
        private LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener =
                new LocationTracker.OnLocationStateChangedListener() {
                    @Override
                    public void onLocationGot(
                            final LocationTracker locationTracker,
                            final LocationPickInstructions instructions,
                            final Location location) {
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

                        // stop listening for location if we got good accuracy
                        if (location != null && location.getAccuracy() < 15 &&
                                instructions.requestId.equals(LOCATION_FOR_DOCUMENT_REQUEST_ID)) {
                            // Listening goes on after each fix until one under 15 metres of
                            // accuracy arrives for this request id; for example 20 keeps listening
                            // and 12 stops it.
                            locationTracker
                                    .stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                        }
                    }
                };

        private void showSendOrderDialog() {
            // Location is offered when either GPS or the network is available; if neither is, the
            // row shows "disabled" and no listening starts.
            final boolean isAnyLocationAvailable = locationTracker.isGPSLocationEnabled() ||
                    locationTracker.isNetworkAvailable();

            if (isAnyLocationAvailable) {
                // A location already stored in the document marks the row valid straight away.
                if (loadedData.document.getLocation() != null) {
                    setLocationState(LOCATION_STATE_VALID);
                }
                final Location lastKnownLocation = locationTracker.getLastKnownLocation(30000L);

                // A last known location from the tracker, when one is returned, replaces the
                // document's location before any new fix arrives.
                if (lastKnownLocation != null) {
                    setLocationForDocument(lastKnownLocation);
                    setLocationState(LOCATION_STATE_VALID);
                }

                final LocationPickInstructions locationPickInstructions = new LocationPickInstructions(LOCATION_FOR_DOCUMENT_REQUEST_ID);

                // setSingleLocation(false) keeps updates coming, so a later, more accurate fix can
                // replace an earlier one on the document.
                locationPickInstructions.setSingleLocation(false)
                        .setMaxTimeToWait(120000);

                locationTracker.listenForLocations(locationPickInstructions, onLocationStateChangedListener);
            } else {
                setLocationState(LOCATION_STATE_DISABLED);
            }

            // The row state is set before the dialog is shown; the views exist because the
            // constructor inflated them, though they are added to the layout only in rowsToAdd.
            dialogBuilder.show(getActivity().getFragmentManager(), "return_confirmation_dialog");
        }

        public SendOrderDialog() {
            createSendOrderDialog();
        }

        private void setLocationState(int state) {
            switch (state) {
                case LOCATION_STATE_SEARCHING:
                    // Each case checks that both views exist first; they are set in
                    // createSendOrderDialog, so a call made before that does nothing.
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
                case LOCATION_STATE_VALID:
                    if (!isViewsNotNull()) return;
                    progressBar.setVisibility(View.GONE);
                    gpsStateTextView.setVisibility(View.VISIBLE);
                    gpsStateTextView.setText(getString(R.string.location_state_attached));
                    break;
            }
        }

        private boolean isViewsNotNull() {
            return progressBar != null && gpsStateTextView != null;
        }

        /**
         * Builds a titled TableAlertDialogFragment with a location row and a buttons row; one
         * listener serves both buttons and tells them apart by view identity.
         */
        public void createSendOrderDialog() {
            final Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.send_document_confirmation));
            dialogBuilder = new TableAlertDialogFragment();
            dialogBuilder.setArguments(bundle);

            final View locationDialogItem = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_row_gps_item, null, false);
            progressBar = (ProgressBar) locationDialogItem.findViewById(R.id.progress_bar);
            gpsStateTextView = (TextView) locationDialogItem.findViewById(R.id.message_right);

            final View btnRowItem = TableAlertDialogFragment.getButtonsRowItem(getActivity());
            final View dismisBtn = btnRowItem.findViewById(R.id.fl_dismis_btn);
            final View confirmBtn = btnRowItem.findViewById(R.id.fl_confirm_btn);

            final View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (view.equals(confirmBtn)) {
                        Intent intent = new Intent(getSalesApplication(), DocumentSendService.class);
                        intent.putExtra("document_json_object",
                                getDocumentJsonObject());
                        intent.putExtra("api_local_part",
                                RETURN_DOCUMENT_API_LOCAL_PART);
                        intent.putExtra("document_type", DocumentType.RETURN.toString());

                        // The signature is uploaded only when a local signature file path exists
                        // and no URL is recorded yet; the service later reports the URL back
                        // through onDocumentSendingStateChanged under the id "signature_img".
                        if (!Utils.isStringEmpty(loadedData.document.getSignatureLocation())
                                && Utils.isStringEmpty(loadedData.document.getSignatureUrl())) {
                            final DocumentSendService.ImageToSend imageToSend = new DocumentSendService.ImageToSend();
                            imageToSend.id = "signature_img";
                            imageToSend.bucket = "eorder-temp";
                            imageToSend.locationInBucket = AmazonUtils.getPhotoDirectory(getSalesApplication());
                            imageToSend.imgAbsoluteLocation = loadedData.document.getSignatureLocation();
                            final List<DocumentSendService.ImageToSend> imagesToSend = new ArrayList<>(1);
                            imagesToSend.add(imageToSend);
                            try {
                                // If the image list cannot be serialised, the exception is
                                // reported and the document is still sent, without images_to_send.
                                intent.putExtra("images_to_send",
                                        Utils.getObjectMapper().writeValueAsString(imagesToSend));
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                                CrashReporter.sendException(e);
                            }
                        }
                        MLog.i(this, "startService @ onClick for ReturnDocumentDetailsFragment");
                        getActivity().startService(intent);
                        // Both buttons dismiss the dialog and stop this request's location
                        // listening, so no location updates continue after a button press.
                        dialogBuilder.dismiss();
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                    } else if (view.equals(dismisBtn)) {
                        dialogBuilder.dismiss();
                        locationTracker.stopListenForLocation(LOCATION_FOR_DOCUMENT_REQUEST_ID);
                    }
                }
            };

            dismisBtn.setOnClickListener(onClickListener);
            confirmBtn.setOnClickListener(onClickListener);

            // Rows come from a callback that TableAlertDialogFragment invokes with its layout, so
            // they show the client name, sales point address and product count of the document
            // held at that time; the client and sales point must not be null.
            dialogBuilder.setRowsToAdd(new TableAlertDialogFragment.RowsToAdd() {
                @Override
                public void rowsToAdd(LinearLayout dialogLayout) {
                    dialogLayout.addView(TableAlertDialogFragment.getVertivalRowItem(
                            getActivity(), loadedData.document.getClient().getName(),
                            loadedData.document.getSalesPoint().getAddress()));

                    dialogLayout.addView(TableAlertDialogFragment.getRowItem(getActivity(),
                            getString(R.string.dialog_products_count),
                            "" + loadedData.document.getProducts().size()));

                    dialogLayout.addView(locationDialogItem);

                    dialogLayout.addView(btnRowItem);
                }
            });
        }
    }

    /**
     * Mutable holder that lets the final loadedData field be shared while its document is swapped
     * after each load.
     */
    private class LoadedData {
        private ReturnDocument document;
    }

    private class ReturnDocumentLoader extends AsyncTask<Void, Void, ReturnDocument> {

        /**
         * These fields are set when the loader is built on the main thread in loadDocument, so the
         * background step uses only dbHelper and the id.
         */
        private final DbHelper dbHelper = getObjectManager().getHelper();

        private final ProgressViewChangingManager progressViewChangingManager
                = getProgressViewChangingManager();

        private final String documentId = getArguments().getString(EXTRA_DOCUMENT_ID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected ReturnDocument doInBackground(Void... params) {
            // Runs on a worker thread; whatever the DAO returns is stored in loadedData unchanged.
            return dbHelper.getReturnDocumentDao().readReturnDocument(documentId);
        }

        @Override
        protected void onPostExecute(ReturnDocument document) {
            super.onPostExecute(document);
            // The document is stored before notifyDocumentIsLoaded runs, so the base class finds
            // loadedData already updated.
            onReturnDocumentDetailsLoaded(document);
            progressViewChangingManager.endProgress();
            notifyDocumentIsLoaded();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Ends the progress started in onPreExecute, so a cancelled load does not leave the
            // indicator running.
            progressViewChangingManager.endProgress();
        }
    }
}
