/*
 * Android service that drives one sync at a time through the application's SyncJobManager,
 * controlled by intents carrying SyncServiceInstructions with a START, PAUSE or TERMINATE action.
 * The pause flag and the current requester are static, so SyncServiceHelper can query them without
 * binding. Each state change is posted as a SyncServiceEvent on SmartEventBus. When a sync
 * finishes, the service updates account health, may restart the suspended documents outbox, and
 * stops itself. On Android O and later it runs in the foreground with a low-importance
 * notification.
 */
package net.jalraro.eorder2.service.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.syncjob.SyncJobManager;
import net.jalraro.eorder2.util.IntercomUtils;

public class SyncService extends Service {

    private static final String LOG_TAG = SyncService.class.getSimpleName();

    public static final String SYNC_CHANNEL = "sync_channel";

    public static final String ARG_SYNC_INSTRUCTIONS = "instructions";

    /**
     * Static and atomic because other classes read it through isSyncPaused while this service
     * changes it.
     */
    private static final AtomicBoolean isSyncPaused = new AtomicBoolean(false);
    /**
     * Set from every command in onStartCommand and cleared in onDestroy, so it is null whenever no
     * service instance is alive.
     */
    private static SyncRequester syncRequester;

    public static boolean isSyncPaused() {
        MLog.i(LOG_TAG, "isSyncPaused: " + isSyncPaused.get());
        return isSyncPaused.get();
    }

    public static SyncRequester getSyncRequester() {
        return syncRequester;
    }


    private SalesApplication application;
    private SyncJobManager syncJobManager;
    /**
     * The most recent command. Every posted event carries it, so a FINISHED event after TERMINATE
     * holds the TERMINATE instructions.
     */
    private SyncServiceInstructions currentInstructions;


    @Override
    public void onCreate() {
        super.onCreate();

        MLog.i(LOG_TAG, "onCreate");

        application = (SalesApplication) getApplication();
        // The static flag outlives a destroyed service within the process, so each new instance
        // starts unpaused.
        isSyncPaused.set(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = getApplicationContext().getResources().getString(R.string.sync_data);
            String description = getApplicationContext().getResources().getString(R.string.sync_progress);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(SYNC_CHANNEL, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);

            if (notificationManager == null) return;

            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), SYNC_CHANNEL);

            Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_refresh)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.sync_data))
                    .setContentText(getApplicationContext().getResources().getString(R.string.sync_progress))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build();

            MLog.i(this, "startForeground for SyncService in onCreate");
            // Needed on O and later because SyncServiceHelper starts the service there with
            // startForegroundService, which requires the service to call startForeground soon
            // after it starts.
            startForeground(1547, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        syncRequester = null;

        MLog.i(LOG_TAG, "onDestroy");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.i(LOG_TAG, "onStartCommand");

        // With START_STICKY the system may restart the service with a null intent, so there are no
        // instructions to act on and no sync to continue, so the service stops.
        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }

        SyncServiceInstructions syncServiceInstructions = intent.getParcelableExtra(ARG_SYNC_INSTRUCTIONS);
        // An intent without instructions is only logged: the service keeps running and its state
        // does not change.
        if (syncServiceInstructions == null) {
            MLog.e(LOG_TAG, "sync started without instructions");
            return START_STICKY;
        }

        currentInstructions = syncServiceInstructions;
        // Overwritten by every command, including PAUSE and TERMINATE.
        syncRequester = syncServiceInstructions.syncRequester;

        switch (currentInstructions.syncAction) {
        case START:
            startSync();
            break;
        case PAUSE:
            pauseSync();
            break;
        case TERMINATE:
            terminateSync();
            break;
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void startSync() {
        // A null manager means no sync is in progress, so a new sync is set up and started by
        // type. Otherwise the paused manager is resumed with start(), and the syncType of the new
        // instructions is ignored.
        if (syncJobManager == null) {
            syncJobManager = application.getSyncJobManager();
            syncJobManager.setOnSyncFinishedListener(new SyncJobManager.OnSyncFinishedListener() {
                @Override
                public void onSyncFinished(RequestException exception) {
                    // The listener detaches itself and clears the field before finishing, so a
                    // later START begins a fresh sync instead of resuming this one.
                    syncJobManager.setOnSyncFinishedListener(null);

                    syncJobManager = null;
                    SyncService.this.onSyncFinished(exception);
                }
            });

            // The pause flag and old errors are cleared before the STARTED event and before the
            // job begins.
            isSyncPaused.set(false);
            syncJobManager.clearSyncErrors();

            SmartEventBus.getDefault().post(new SyncServiceEvent(currentInstructions, SyncState.STARTED));

            switch (currentInstructions.syncType) {
            case FULL:
                syncJobManager.startFullSync();
                break;
            case SYNC_STOCK:
                syncJobManager.startStockSync();
                break;
            case SYNC_SETTINGS:
                syncJobManager.startSettingsSync();
                break;
            case SYNC_CLIENT_CHANNELS:
                syncJobManager.startClientChannelsSync();
                break;
            case SYNC_PROMOTIONS:
                syncJobManager.startPromotionsSync();
                break;
            case SYNC_USER:
                syncJobManager.startUserSync();
                break;
            case SYNC_CUSTOM_KPI:
                syncJobManager.startCustomKpiSync();
                break;
            case SYNC_CUSTOM_KPI_HEAD:
                // SYNC_CUSTOM_KPI_HEAD runs the same custom KPI sync as SYNC_CUSTOM_KPI.
                syncJobManager.startCustomKpiSync();
                break;
            case SYNC_HISTORY:
                syncJobManager.startHistorySync();
                break;
            }
        }
        else {
            syncJobManager.start();
            isSyncPaused.set(false);

            SmartEventBus.getDefault().post(new SyncServiceEvent(currentInstructions, SyncState.STARTED));
        }
    }

    private void pauseSync() {
        // A pause with no active sync is ignored and posts no PAUSED event.
        if (syncJobManager == null) return;

        isSyncPaused.set(true);
        syncJobManager.stop();

        SmartEventBus.getDefault().post(new SyncServiceEvent(currentInstructions, SyncState.PAUSED));
    }

    private void terminateSync() {
        if (syncJobManager != null) {
            syncJobManager.clear();
        }

        isSyncPaused.set(false);

        // The event has no exception, so isFinishedSuccessfully returns true for a terminated
        // sync.
        SmartEventBus.getDefault().post(new SyncServiceEvent(currentInstructions, SyncState.FINISHED));
        stopSelf();
    }


    /**
     * A 401 or 402 failure stops ordinary jobs and marks the account unhealthy. Any other failure
     * leaves account health as it is. Success marks the account healthy and, if the outbox is
     * suspended, tells it to start at once.
     */
    private void onSyncFinished(RequestException exception) {
        if (exception != null) {
            // unauthorized or payment required
            if (exception.getStatusCode() == 401 ||
                    exception.getStatusCode() == 402) {
                application.getOrdinaryJobManager().stop();

                application.getStatePreferences().setAccountHealthy(false);
            }
        }
        else {
            application.getStatePreferences().setAccountHealthy(true);

            if (DocumentsOutBoxService.isSuspended()) {
                DocumentsOutBoxService.notifyToStartImmediately(application);
            }
        }

        isSyncPaused.set(false);

        // Listeners get the failure, if any, through the event's exception field.
        SmartEventBus.getDefault().post(new SyncServiceEvent(currentInstructions, SyncState.FINISHED, exception));

        IntercomUtils.Event.finishedSync(exception);

        stopSelf();
    }

}
