/*
 * Runs a background loop on the IntentService worker thread that keeps sending queued items until
 * it is canceled or destroyed. Each pass checks account health and connectivity and sleeps for
 * different lengths when either is lacking. Otherwise it sends each ItemToSend, broadcasts any
 * bundle or error code the item returns, and sleeps 30 seconds. The SmartSleep instance and the
 * canceled and suspended flags are static, so the static start methods and isSuspended work
 * without holding the service instance.
 */
package net.jalraro.eorder2.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartSleep;
import net.jalraro.eorder2.service.senditem.LocationSendItem;
import net.jalraro.eorder2.util.Utils;

public class DocumentsOutBoxService extends IntentService {
    public static final String SERVICE_NAME = DocumentsOutBoxService.class.getSimpleName();

    public static final int ERROR_TYPE_UNAUTHORIZED = 1;

    public static final String BROADCAST_ARG_SENT_DOCUMENT_ID = "document_id";
    public static final String BROADCAST_ARG_ERROR_TYPE = "error_type";

    private static final String LOG_TAG = DocumentsOutBoxService.class.getSimpleName();

    /**
     * Static flag, cleared when a run begins and set in onDestroy. Access goes through
     * synchronized static accessors.
     */
    private static boolean canceled;

    /**
     * Sleep times are in milliseconds, for example 5 * 60 * 1000 = 300000 for the
     * unhealthy-account wait.
     */
    private static final int DEFAULT_LOOP_SLEEP_TIME = 30000;
    private static final int DEFAULT_NO_DATA_TO_SYNC_SLEEP_TIME = 60000;
    private static final int DEFAULT_NO_INTERNET_CONNECTION_SLEEP_TIME = 120000;
    private static final int DEFAULT_ACCOUNT_NOT_HEATLHY_SLEEP_TIME = 5 * 60 * 1000;

    /**
     * Static so notifyToStartImmediately can call wakeUp on the sleep used by the running loop.
     */
    private static final SmartSleep smartSleep = new SmartSleep();

    private ObjectManager objectManager;

    private SalesApplication application;

    /**
     * Set when this instance is destroyed, so its own loop exits even if a later run clears
     * canceled.
     */
    private volatile boolean destroyed;

    /**
     * True while the loop is waiting because the account is not healthy. Callers read it through
     * isSuspended.
     */
    private static AtomicBoolean suspended = new AtomicBoolean(false);

    public DocumentsOutBoxService() {
        super(SERVICE_NAME);
    }

    public synchronized static boolean isCanceled() {
        return DocumentsOutBoxService.canceled;
    }

    private synchronized static void setCanceled(boolean isCanceled) {
        DocumentsOutBoxService.canceled = isCanceled;
    }

    public static boolean isSuspended() {
        return suspended.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.application = (SalesApplication) this.getApplication();
        this.objectManager = this.application.getObjectManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared before the loop starts, so a cancellation left by an earlier instance's
        // onDestroy does not end this run at once.
        setCanceled(false);
        // The loop blocks the worker thread, so later intents queue until it exits.
        this.runSendDocumentsTask();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Sets both flags: destroyed ends this instance's loop, and canceled lets a loop that is
        // reading the static flag stop as well.
        setCanceled(true);

        super.onDestroy();
    }

    /**
     * Launches the {@link DocumentsOutBoxService} if it is not already running and wakes it up to work immediately
     */
    public static void notifyToStartImmediately(Context context) {
        // if service is running, it will wake up immediately
        // otherwise a new instance of service will start
        smartSleep.wakeUp();

        SalesApplication application = (SalesApplication) context.getApplicationContext();

        if (!application.isOutBoxServiceRunning()) {
            Intent intent = new Intent(context, DocumentsOutBoxService.class);
            context.startService(intent);
        }
    }

    /**
     * Launches the {@link DocumentsOutBoxService} if it is not already running
     */
    public static void start(Context context) {
        SalesApplication application = (SalesApplication) context.getApplicationContext();

        if (!application.isOutBoxServiceRunning()) {
            Intent intent = new Intent(context, DocumentsOutBoxService.class);
            context.startService(intent);
        }
    }

    private void runSendDocumentsTask() {
        // Checked again after every sleep. A cancellation during a sleep takes effect once that
        // sleep returns.
        while (!isCanceled() && !destroyed) {
            SalesApplication application = (SalesApplication) this.getApplication();
            if(!application.getStatePreferences().isAccountHealthy()){
                MLog.d(LOG_TAG, "Sleeping because account is not healthy");

                // The sleep time is set before sleep is called, so this pass waits 300000 ms. The
                // loop then continues and checks account health again before anything else.
                smartSleep.setTimeToSleep(DEFAULT_ACCOUNT_NOT_HEATLHY_SLEEP_TIME);
                suspended.set(true);
                smartSleep.sleep();
                continue;
            }

            // Reset on every healthy pass, so isSuspended reports false once sending resumes.
            suspended.set(false);

            MLog.d(LOG_TAG, "loop started");

            if (!Utils.isInternetConnectionAvailable(application)) {
                MLog.d(LOG_TAG, "Sleeping because of internet connection");

                smartSleep.setTimeToSleep(DEFAULT_NO_INTERNET_CONNECTION_SLEEP_TIME);
                smartSleep.sleep();

                continue;
            }

            // A fresh list is built on every pass. It currently holds only a LocationSendItem that
            // uses the application field set in onCreate.
            List<ItemToSend> itemsToSend = loadItemsToSend();
            for(ItemToSend item: itemsToSend) {
                SendingResult sendingResult = item.onSend();
                if (sendingResult.argsToBroadCast != null) {
                    this.broadCastBundle(sendingResult.argsToBroadCast);
                }

                // An errorType of 0 means no error. Any other value, such as
                // ERROR_TYPE_UNAUTHORIZED, is broadcast on its own intent after the item's bundle.
                if (sendingResult.errorType != 0) {
                    this.broadCastErrorType(sendingResult.errorType);
                }
            }

            smartSleep.setTimeToSleep(DEFAULT_LOOP_SLEEP_TIME);
            smartSleep.sleep();
        }

        // Cleared only while the static flag still shows cancellation. When a newer run has
        // already reset canceled, suspended is left for that run to manage.
        if (isCanceled()) {
            suspended.set(false);
        }

        MLog.d(LOG_TAG, "Exiting from loop");
    }

    private List<ItemToSend> loadItemsToSend() {
        List<ItemToSend> itemsToSend = new ArrayList<ItemToSend>();
        itemsToSend.add(new LocationSendItem(application));
        return itemsToSend;
    }

    /**
     * Broadcasts the bundle returned by a sent item
     */
    private void broadCastBundle(Bundle argsToBroadCast) {
        Intent i = new Intent(SERVICE_NAME);
        i.putExtras(argsToBroadCast);
        this.sendBroadcast(i);
    }

    /**
     * Broadcasts the given error type
     */
    private void broadCastErrorType(int errorType) {
        Intent i = new Intent(SERVICE_NAME);
        i.putExtra(BROADCAST_ARG_ERROR_TYPE, errorType);
        this.sendBroadcast(i);
    }

    /**
     * Wrapper for the sending result. If additional data should be sent it should be added to the argsToBroadCast.
     */
    public static class SendingResult {
        public boolean success;
        public Bundle argsToBroadCast;
        /**
         * Zero means no error. ERROR_TYPE_UNAUTHORIZED is the only non-zero code defined here.
         */
        public int errorType;
    }

    public interface ItemToSend {
        /**
         * Called once per loop pass on the worker thread. The returned result must not be null,
         * because its fields are read directly.
         */
        public SendingResult onSend();
    }
}
