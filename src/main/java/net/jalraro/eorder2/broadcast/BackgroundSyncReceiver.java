/*
 * Broadcast receiver that either pauses the sync service or, depending on screen state, starts a
 * full automatic sync. A stop_sync extra sends a PAUSE command; otherwise, when the login status
 * is null or logged in, a screen-off broadcast starts a full sync unless the service already runs,
 * while a screen-on one only records a flag asking for sync once the screen goes off. That flag
 * lives in the nested preferences class, a wrapper over a private SharedPreferences file.
 */
package net.jalraro.eorder2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.util.Utils;

public class BackgroundSyncReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = BackgroundSyncReceiver.class.getSimpleName();
    public static final String ARG_STOP_SYNC = "stop_sync";

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.d(LOG_TAG, "received");
        // A stop request skips every screen and login check and sends PAUSE with no sync type.
        if (intent.getBooleanExtra(ARG_STOP_SYNC, false)) {
            MLog.d(LOG_TAG, ARG_STOP_SYNC);
            SyncServiceHelper syncServiceHelper = new SyncServiceHelper(context);
            syncServiceHelper.executeCommand(new SyncServiceInstructions(null, SyncRequester.AUTO, SyncAction.PAUSE));
        } else {
            boolean isScreenOn = Utils.isScreenOn(context);
            BackgroundSyncServicePreferences preferences = new BackgroundSyncServicePreferences(context);
            SalesApplication application = (SalesApplication) context.getApplicationContext();
            Settings.LogInStatus status = application.getSettings().getLoginStatus();

            // A null status counts as logged in, so sync still runs before any status is stored;
            // every other status does nothing.
            if (status == null || status == Settings.LogInStatus.LOGGED_IN){
                if (!isScreenOn) {
                    // The pending flag is reset before starting, and the running check keeps a
                    // second START from reaching a service already at work.
                    preferences.setSyncWhenScreenOff(false);
                    if (!SyncServiceHelper.isServiceRunning(context)) {
                        new SyncServiceHelper(context).executeCommand(new SyncServiceInstructions(SyncType.FULL, SyncRequester.AUTO, SyncAction.START));
                    }
                } else {
                    preferences.setSyncWhenScreenOff(true);
                }
            }
        }
    }

    public static class BackgroundSyncServicePreferences {
        private static final String NAME = "background_sync_receiver_prefs";
        private static final String PREF_SYNC_WHEN_SCREEN_OFF = "sync_when_screen_off";

        private final SharedPreferences prefs;

        public BackgroundSyncServicePreferences(Context context) {
            super();
            prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        /**
         * commit writes synchronously, so the flag is stored before onReceive returns.
         */
        public void setSyncWhenScreenOff(boolean shouldMake) {
            prefs.edit().putBoolean(PREF_SYNC_WHEN_SCREEN_OFF, shouldMake).commit();
        }

        public boolean isSyncWhenScreenOff() {
            // Reads false when the flag was never written.
            return prefs.getBoolean(PREF_SYNC_WHEN_SCREEN_OFF, false);
        }
    }
}
