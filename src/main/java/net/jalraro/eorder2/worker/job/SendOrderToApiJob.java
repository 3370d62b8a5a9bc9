/*
 * Sends one stored order and its stock document to the API as an in-memory job that checks
 * connectivity itself. onRun marks the order SENDING, loads the order and its stock document,
 * uploads a pending signature image, and posts both. It then stores either a SENT result, with
 * promo and turnover records and follow-up jobs, or a WARNING result with data and stock from the
 * response. The DAOs, the order and the stock document are set by onRun and shared with the
 * private helpers. Every outcome, including failures handled by shouldReRunOnThrowable, posts a
 * DocumentSendingEvent, and the queue never reruns the job.
 */
package net.jalraro.eorder2.worker.job;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.OrderDao;
import net.jalraro.eorder2.data.dao.PromoConfSalesPointDao;
import net.jalraro.eorder2.data.dao.StockDocumentDao;
import net.jalraro.eorder2.data.dao.UserTurnoverDao;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.eventitem.DocumentSendingEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.OrderDocumentRequest;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.onlinedata.dao.FileOnlineDao;
import net.jalraro.eorder2.onlinedata.misc.AmazonUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.Utils;

public class SendOrderToApiJob extends Job {
    /**
     * The job is not persistent and has no network requirement, so it is lost on restart and
     * relies on assertOnline. Only the document id is kept; all data is read from the database on
     * each run.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(false).setRequiresNetwork(false);
    private static final String LOG_TAG = SendOrderToApiJob.class.getSimpleName();

    private SalesApplication application;
    private Order order;
    private StockDocument stockDocument;
    private OrderDao orderDao;
    private StockDocumentDao stockDocumentDao;
    private PromoConfSalesPointDao promoConfSalesPointDao;
    private UserTurnoverDao userTurnoverDao;

    private String orderDocumentId;

    public SendOrderToApiJob(String orderDocumentId) {
        super(PARAMS);

        this.orderDocumentId = orderDocumentId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "Starting sending order document");
        // Connectivity is checked before anything in the database changes.
        OnlineUtils.assertOnline(getApplicationContext());

        application = (SalesApplication) getApplicationContext();
        orderDao = application.getObjectManager().getHelper().getOrderDao();
        stockDocumentDao = application.getObjectManager().getHelper().getStockDocumentDao();
        promoConfSalesPointDao = application.getObjectManager().getHelper().getPromoConfSalesPointDao();
        userTurnoverDao = application.getObjectManager().getHelper().getUserTurnoverDao();

        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        FileOnlineDao fileOnlineDao = application.getObjectManager().getEorderApiManager().getFileDao();

        // The stored state becomes SENDING before the order is read. shouldReRunOnThrowable later
        // moves it to NEW or SENDING_ERROR for most request failures.
        orderDao.changeOrderState(orderDocumentId, Order.State.SENDING);

        order = orderDao.readOrder(orderDocumentId);
        // A missing order is reported and the job ends normally, posting an event with the true
        // flag. No exception reaches the retry handler in this case.
        if (order == null) {
            CrashReporter.sendException(new NullPointerException("Order document is not found when trying to send it"));
            SmartEventBus.getDefault().post(new DocumentSendingEvent(orderDocumentId, true));
            return;
        }
        order.setState(Order.State.SENDING);

        stockDocument = stockDocumentDao.readStockDocument(order.getStockDocumentId());
        // A missing stock document marks the order SENDING_ERROR and ends the job without
        // throwing.
        if (stockDocument == null) {
            orderDao.changeOrderState(orderDocumentId, Order.State.SENDING_ERROR);
            CrashReporter.sendException(new NullPointerException("Stock document is not found when trying to send it"));
            SmartEventBus.getDefault().post(new DocumentSendingEvent(orderDocumentId, true));
            return;
        }

        // The upload happens only when a local signature path exists and no URL is stored yet, so
        // an earlier upload is not repeated. The URL is saved to the database before the local
        // file is deleted. If the upload throws, both the file and the path remain.
        if (!Utils.isStringEmpty(order.getSignatureLocation()) && Utils.isStringEmpty(order.getSignatureUrl())) {
            String url = fileOnlineDao.uploadImageToS3V2(order.getSignatureLocation(), "eorder-temp", AmazonUtils.getPhotoDirectory(getApplicationContext()));
            orderDao.updateSignatureUrl(orderDocumentId, url, null);
            order.setSignatureUrl(url);
            FileUtils.removeFile(order.getSignatureLocation());
            order.setSignatureLocation(null);
        }

        // The order and the stock document are posted in one request. The response decides between
        // the success path and the warning path.
        DocumentResponse response = eorderREST.postOrderDocument(new OrderDocumentRequest(order, stockDocument));
        if (response.sentSuccessfully()) {
            changeDocumentStateToSuccessful();
            // Follow-up jobs are added only after the SENT transaction has committed.
            runAdditionalTasks();
        }
        else {
            changeDocumentStateToWarning(response);
        }

        SmartEventBus.getDefault().post(new DocumentSendingEvent(orderDocumentId, response));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Always CANCEL. Types 4, 2 and 5 put the order back to NEW, and type 1 sets SENDING_ERROR
        // and is reported. Other types leave the stored state as it is, but an event is still
        // posted.
        RetryConstraint retryConstraint = RetryConstraint.CANCEL;

        if (throwable instanceof RequestException) {
            // These locals are read from the context rather than from the fields set in onRun.
            SalesApplication application = (SalesApplication) getApplicationContext();
            OrderDao orderDao = application.getObjectManager().getHelper().getOrderDao();

            RequestException exception = (RequestException) throwable;
            if (exception.getType() == 4
                    || exception.getType() == 2
                    || exception.getType() == 5) {
                orderDao.changeOrderState(orderDocumentId, Order.State.NEW);
            } else if (exception.getType() == 1) {
                orderDao.changeOrderState(orderDocumentId, Order.State.SENDING_ERROR);
                CrashReporter.sendException(throwable);
            }

            SmartEventBus.getDefault().post(new DocumentSendingEvent(orderDocumentId, exception));
        } else {
            // This branch uses the orderDao field that onRun sets.
            orderDao.changeOrderState(orderDocumentId, Order.State.SENDING_ERROR);
            CrashReporter.sendException(throwable);
            SmartEventBus.getDefault().post(new DocumentSendingEvent(orderDocumentId, true));
        }

        return retryConstraint;
    }

    /**
     * Adds the stock-decrement job to the tasker manager every time. The two history jobs are
     * added only when their settings functions are available. Each job is keyed by the order's
     * document id, and a sent-order event is recorded at the end.
     */
    private void runAdditionalTasks() {
        application.getTaskerJobManager().addJob(new DecrementStockOfOrderedProductsJob(order.getDocumentId()));

        if (application.getSettingsPreferences().isFunctionAvailable("generate_hist_sales")) {
            application.getTaskerJobManager().addJob(new GenerateHistorySalesFromOrderJob(order.getDocumentId()));
        }

        if (application.getSettingsPreferences().isFunctionAvailable("generate_hist_catalog")) {
            application.getTaskerJobManager().addJob(new GenerateHistoryCatalogFromOrder(order.getDocumentId()));
        }

        IntercomUtils.Event.sentOrder(order.getDocumentId());
    }

    /**
     * First clears response data and product error messages left by an earlier attempt. One
     * transaction then saves the order and the stock document, creates promo records for the
     * order, and adds both order totals to today's turnover under "eorder".
     */
    private void changeDocumentStateToSuccessful() {
        order.removeResponseData();
        order.setState(Order.State.SENT);
        StockProductUtils.removeErrorMessagesFromProducts(stockDocument.getStockProducts());

        SQLiteDatabase sqLiteDatabase = application.getObjectManager().getHelper().getWritableDatabase();
        sqLiteDatabase.beginTransactionNonExclusive();
        try {
            orderDao.updateOrder(order);
            stockDocumentDao.replaceStockDocument(stockDocument);
            promoConfSalesPointDao.createPromoConfSalesPointsFromOrder(orderDocumentId);

            userTurnoverDao.insertOrUpdateTurnoverForToday(
                    order.getDivisionId(),
                    "eorder",
                    order.getTotalSumWithVatPercent(),
                    order.getTotalSum());

            // Only a commit marked here is kept. If any step above throws, endTransaction rolls
            // back every write in the block.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Clears old response data and product error messages in the same way as the success path, and
     * sets the state to WARNING.
     */
    private void changeDocumentStateToWarning(DocumentResponse response) {
        order.removeResponseData();
        order.setState(Order.State.WARNING);
        StockProductUtils.removeErrorMessagesFromProducts(stockDocument.getStockProducts());

        // This must run after the clearing, or the response's corrections to the order and stock
        // document would be wiped. The stock list is built from the updated order.
        response.updateOrderData(order, stockDocument);
        List<Stock> stockList =response.getStock(order, application);

        SQLiteDatabase sqLiteDatabase = application.getObjectManager().getHelper().getWritableDatabase();
        // The order, the stock document and the stock rows are saved together or not at all.
        sqLiteDatabase.beginTransactionNonExclusive();
        try {
            orderDao.updateOrder(order);
            stockDocumentDao.replaceStockDocument(stockDocument);

            application.getObjectManager().getHelper().getStockDao().insertOrReplace(stockList);

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }
}
