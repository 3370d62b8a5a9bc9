/*
 * Shows and edits one order's extra details, such as delivery date, note, flags, signature,
 * transport types and loading warehouses, in the shared document-details screen. Each resume
 * starts an AsyncTask that reads the order row into an AdditionalOrderDetailsHolder. It then hands
 * the holder to the fragment and notifies the base class. Change callbacks write straight into
 * that holder, and getDocumentDetails reads from it live. onPause writes the holder back to the
 * orders table unless the order is already being sent or has been sent. The holder field stays
 * null until the first load finishes.
 */
package net.jalraro.eorder2.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.OrderCursorWrapper;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

public class OrderAdditionalDetailsFragment extends DocumentAdditionalDetailsFragment {

    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_PRICE_LIST_ID = "price_list_id";

    private AdditionalOrderDetailsHolder orderDetailsHolder;

    private OrderDetailsLoader orderDetailsLoader;

    /**
     * Each callback mutates the shared holder in place, so later getDocumentDetails calls and the
     * next save see the edit. The callbacks dereference the holder, which is only assigned in
     * OrderDetailsLoader.onPostExecute.
     */
    private final OnDocumentDetailsChangedListener onDocumentDetailsChangedListener = new OnDocumentDetailsChangedListener() {
        @Override
        public void onCallCenterChanged(boolean isSendToCallCenter) {
            orderDetailsHolder.isSendToCallCenter = isSendToCallCenter;
        }

        @Override
        public void onClientOrderNumberChanged(String clientOrderNumber) {
            orderDetailsHolder.clientOrderNumber = clientOrderNumber;
        }

        @Override
        public void onDeliveryDateChanged(Date deliveryDate) {
            orderDetailsHolder.deliveryDate = deliveryDate;
            // Besides storing the date, reports an analytics event keyed by the order id from the
            // fragment arguments.
            IntercomUtils.Event.changedOrderDeliveryDate(getArguments().getString(EXTRA_ORDER_ID));
        }

        @Override
        public void onDeliveryTypeChanged(Order.DeliveryType deliveryType) {
            orderDetailsHolder.deliveryType = deliveryType;
        }

        @Override
        public void onNoteChanged(String note) {
            orderDetailsHolder.note = note;
        }

        @Override
        public void onSeparateInvoiceChanged(boolean isSeparateInvoice) {
            orderDetailsHolder.isSeparateInvoice = isSeparateInvoice;
        }

        @Override
        public void onTakeMoneyChanged(boolean isTakeMoney) {
            orderDetailsHolder.isTakeMoney = isTakeMoney;
        }

        @Override
        public void onTransportTypesChanged(List<String> transportTypes) {
            orderDetailsHolder.transportTypes = transportTypes;
        }

        @Override
        public void onLoadingWarehousesChanged(List<String> loadingWarehouses) {
            orderDetailsHolder.loadingWarehouses = loadingWarehouses;
        }

        @Override
        public void onSignatureAdded(String signatureLocation) {
            // If a signature already exists, its image file is deleted before the new path
            // replaces it, so only the latest file remains. The tookOrderSignature event is sent
            // only for the first signature of the order.
            if (!Utils.isStringEmpty(orderDetailsHolder.signatureLocation)) {          //removing old signature
                FileUtils.removeFile(orderDetailsHolder.signatureLocation);
            }else {
                IntercomUtils.Event.tookOrderSignature(getArguments().getString(EXTRA_ORDER_ID));
            }
            orderDetailsHolder.signatureLocation = signatureLocation;
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        // Persisting here means edits survive leaving the screen; saveOrderChanges decides whether
        // a write actually happens.
        saveOrderChanges();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading restarts on every resume, so a fresh holder replaces the old one once the task
        // completes.
        startDocumentDetailsLoading();
        setOnDocumentDetailsChangedListener(onDocumentDetailsChangedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orderDetailsLoader != null) {
            // With cancel(true), AsyncTask runs onCancelled instead of onPostExecute, so a
            // destroyed fragment never receives the holder.
            orderDetailsLoader.cancel(true);
        }
    }

    private void startDocumentDetailsLoading() {
        orderDetailsLoader = new OrderDetailsLoader();
        orderDetailsLoader.execute();
    }

    private void saveOrderChanges() {
        // A null holder means loading has not finished, so there is nothing to save. Orders in
        // SENDING, SENDING_ERROR or SENT state are never written back, which keeps their stored
        // details unchanged.
        if (orderDetailsHolder != null && !EnumSet.of(Order.State.SENDING, Order.State.SENDING_ERROR, Order.State.SENT).contains(orderDetailsHolder.orderState)) {
            orderDetailsHolder.saveToDataBase();
        }
    }

    @Override
    protected DocumentDetails getDocumentDetails() {
        // Returns a live view rather than a snapshot: every getter reads the current holder field,
        // so values reflect the latest listener edits.
        return new DocumentDetails() {
            @Override
            public String getClientOrderNumber() {
                return orderDetailsHolder.clientOrderNumber;
            }

            @Override
            public Date getDeliveryDate() {
                return orderDetailsHolder.deliveryDate;
            }

            @Override
            public Order.DeliveryType getDeliveryType() {
                return orderDetailsHolder.deliveryType;
            }

            @Override
            public Order.State getDocumentState() {
                return orderDetailsHolder.orderState;
            }

            @Override
            public boolean isCallCenter() {
                return orderDetailsHolder.isSendToCallCenter;
            }

            @Override
            public String getNote() {
                return orderDetailsHolder.note;
            }

            @Override
            public boolean isSeparateInvoice() {
                return orderDetailsHolder.isSeparateInvoice;
            }

            @Override
            public String getSignatureImageLocation() {
                return orderDetailsHolder.signatureLocation;
            }

            @Override
            public String getSignatureUrl() {
                return orderDetailsHolder.signatureUrl;
            }

            @Override
            public boolean isTakeMoney() {
                return orderDetailsHolder.isTakeMoney;
            }

            @Override
            public List<String> getTransportTypes() {
                return orderDetailsHolder.transportTypes;
            }

            @Override
            public List<String> getLoadingWarehouses() {
                return orderDetailsHolder.loadingWarehouses;
            }
        };
    }

    @Override
    protected Set<DetailToDisplay> getDetailsToDisplay() {
        // Builds a new set on each call, enabling all ten detail kinds for orders.
        Set<DetailToDisplay> detailsToDisplay = new HashSet<>();
        detailsToDisplay.add(DetailToDisplay.CALLCENTER);
        detailsToDisplay.add(DetailToDisplay.CLIENT_ORDER_NUMBER);
        detailsToDisplay.add(DetailToDisplay.DELIVERY_DATE);
        detailsToDisplay.add(DetailToDisplay.DELIVERY_TYPE);
        detailsToDisplay.add(DetailToDisplay.NOTE);
        detailsToDisplay.add(DetailToDisplay.SEPERATE_INVOICE);
        detailsToDisplay.add(DetailToDisplay.SIGNATURE);
        detailsToDisplay.add(DetailToDisplay.TAKE_MONEY);
        detailsToDisplay.add(DetailToDisplay.TRANSPORT_TYPES);
        detailsToDisplay.add(DetailToDisplay.LOADING_WAREHOUSES);
        return detailsToDisplay;
    }

    /**
     * Holds one order's editable details plus the database handle used to read and write them. The
     * database is opened in the constructor, which the loader calls on its background thread.
     */
    private class AdditionalOrderDetailsHolder {

        /**
         * Column order matters only for the SELECT text; the cursor wrapper getters supply the
         * values.
         */
        private final String[] COLUMNS_TO_SELECT = new String[] {
                "delivery",
                "note",
                "client_order_id",
                "invoice",
                "call_center",
                "delivery_type",
                "state",
                "signature_location",
                "signature_url",
                "takemoney",
                "transporttypes",
                "loadingwarehouses"
        };

        private final DbHelper dbHelper;
        private final SQLiteDatabase db;
        private final String orderDocumentId;

        //data fields
        Date deliveryDate;
        Order.DeliveryType deliveryType;
        String note;
        boolean isSeparateInvoice;
        boolean isSendToCallCenter;
        boolean isTakeMoney;
        String signatureLocation;
        String signatureUrl;
        String clientOrderNumber;
        Order.State orderState;
        List<String> transportTypes;
        List<String> loadingWarehouses;

        public AdditionalOrderDetailsHolder(DbHelper dbHelper, String orderDocumentId) {
            this.dbHelper = dbHelper;
            db = dbHelper.getWritableDatabase();
            this.orderDocumentId = orderDocumentId;
        }

        private void readFromDataBase() {
            // Selects at most one row by unique_id. If no row matches, every data field keeps its
            // default of null or false.
            String query = "SELECT " + TextUtils.join(", ", COLUMNS_TO_SELECT) + " FROM orders WHERE unique_id = ?";
            Cursor cursor = db.rawQuery(query, new String[] {"" + this.orderDocumentId});
            OrderCursorWrapper cursorWrapper = new OrderCursorWrapper(cursor);
            try {
                if (cursorWrapper.moveToFirst()) {
                    deliveryDate = cursorWrapper.getDeliveryDate();
                    if (deliveryDate == null) {
                        // A stored null date falls back to tomorrow and is reported, so later code
                        // such as saveToDataBase can call getTime on it.
                        deliveryDate = DateUtils.getTomorrowDate();
                        CrashReporter.sendException(new NullPointerException("OrderAdditionalDetailsFragment: selected delivery date is null"));
                    }
                    note = cursorWrapper.getNote();
                    clientOrderNumber = cursorWrapper.getClientNumber();
                    isSeparateInvoice = cursorWrapper.isInvoice();
                    isSendToCallCenter = cursorWrapper.isCallCenter();
                    isTakeMoney = cursorWrapper.isTakeMoney();
                    deliveryType = cursorWrapper.getDeliveryType();
                    orderState = cursorWrapper.getOrderState();
                    signatureLocation = cursorWrapper.getSignatureLocation();
                    signatureUrl = cursorWrapper.getSignatureUrl();
                    transportTypes = cursorWrapper.getTransportTypes();
                    loadingWarehouses = cursorWrapper.getLoadingWarehouses();
                }
            } finally {
                // Closing in finally releases the cursor even if a getter throws.
                cursorWrapper.close();
            }
        }

        private void saveToDataBase() {
            // The columns and values arrays are matched by position, so entries must be added or
            // removed in both at once. The state and signature_url columns are never written here.
            String[] columns = new String[] {
                    "signature_location",
                    "delivery",
                    "note",
                    "client_order_id",
                    "invoice",
                    "call_center",
                    "delivery_type",
                    "last_modified",
                    "takemoney",
                    "transporttypes",
                    "loadingwarehouses"
            };
            String transportTypesJson = null;
            // A null or empty list is stored as SQL NULL rather than "[]". If JSON serialization
            // fails, the failure is reported and NULL is stored as well.
            if (!Utils.isCollectionEmpty(transportTypes)) {
                try {
                    // Jackson writes the list as a JSON array; for example, ["a","b"] becomes the
                    // text ["a","b"].
                    transportTypesJson = Utils.getObjectMapper().writeValueAsString(transportTypes);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }
            String loadingWarehousesJson = null;
            if (!Utils.isCollectionEmpty(loadingWarehouses)) {
                try {
                    loadingWarehousesJson = Utils.getObjectMapper().writeValueAsString(loadingWarehouses);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }

            // There are twelve values for eleven columns. The extra last value binds the WHERE
            // unique_id placeholder.
            String[] values = new String[] {
                    signatureLocation,
                    deliveryDate.getTime() + "",
                    note,
                    clientOrderNumber,
                    ObjectConverter.booleanToString(isSeparateInvoice),
                    ObjectConverter.booleanToString(isSendToCallCenter),
                    deliveryType.toString(),
                    new Date().getTime() + "",
                    ObjectConverter.booleanToString(isTakeMoney),
                    transportTypesJson,
                    loadingWarehousesJson,
                    orderDocumentId + ""
            };
            String query = "UPDATE orders SET " + DataBaseUtils.makeValuesWithHooks(columns) + " WHERE unique_id = ?";
            db.execSQL(query, values);
        }

    }

    /**
     * Loads the holder off the main thread and delivers it on the main thread. It is cancelled in
     * onDestroy.
     */
    private class OrderDetailsLoader extends AsyncTask<Void, Void, AdditionalOrderDetailsHolder> {

        private final String orderId;

        public OrderDetailsLoader() {
            super();
            // Reads the order id in the constructor, on the calling thread, so doInBackground does
            // not touch the fragment arguments.
            orderId = getArguments().getString(EXTRA_ORDER_ID);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AdditionalOrderDetailsHolder doInBackground(Void... params) {
            AdditionalOrderDetailsHolder orderDetailsHolder = new AdditionalOrderDetailsHolder(getObjectManager().getHelper(), orderId);
            orderDetailsHolder.readFromDataBase();
            return orderDetailsHolder;
        }

        @Override
        protected void onPostExecute(AdditionalOrderDetailsHolder result) {
            super.onPostExecute(result);
            // A null activity means the fragment is no longer attached, so the result is dropped
            // without updating the UI.
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                // A missing holder is treated as fatal for this screen: it is reported and the
                // hosting activity is closed.
                CrashReporter.sendException(new NullPointerException("AdditionalOrderDetails was not loaded. Closing window"));
                getActivity().finish();
                return;
            }
            orderDetailsHolder = result;
            // The holder is assigned before notifying, so base-class code reacting to the
            // notification can read details through getDocumentDetails.
            notifyDocumentDetailsLoaded();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation, any progress indicator started by the base class is stopped,
            // because no loaded notification will follow.
            if (progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }

}
