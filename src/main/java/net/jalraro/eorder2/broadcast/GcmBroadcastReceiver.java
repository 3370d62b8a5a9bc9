/*
 * Turns push messages carrying a synctype extra into sync service START commands requested by the
 * pusher. onReceive keeps the context in a field, syncByType maps each known event string to a
 * SyncType, and sync starts the service only while a user name is saved. A FULL sync is sent even
 * when a sync service is already running, whereas every other type waits until none is running.
 * Messages with no extras, with a receiver key instead, or with an unlisted type start nothing.
 */
package net.jalraro.eorder2.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.util.Utils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{
    private Context context;
    private static final String LOG_TAG=GcmBroadcastReceiver.class.getSimpleName();
    private static final String JSON_FIELD_SYNC_TYPE="synctype";
    private static final String EVENT_SYNC_STOCK="sync_stock";
    private static final String EVENT_SYNC_CUSTOM_KPI="sync_customkpi";
    private static final String EVENT_SYNC_CUSTOM_KPI_HEAD="sync_customkpihead";
    private static final String EVENT_SYNC_DIVISION_CLIENT="sync_divisionclient";
    private static final String EVENT_SYNC_PROMOTIONS="sync_promotions";
    private static final String EVENT_SYNC_USERS="sync_users";
    private static final String EVENT_FULL_SYNC="sync_full";
    private static final String EVENT_SYNC_HISTORY="sync_history";

    public GcmBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because syncByType, sync and startSyncService read the context from this field
        // instead of taking it as a parameter.
        this.context = context;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Log.d(LOG_TAG, "reveived gcm message");
        if (extras.containsKey(JSON_FIELD_SYNC_TYPE)) {
            Log.d(LOG_TAG, "reveived sync gcm message");
            syncByType(extras.getString(JSON_FIELD_SYNC_TYPE));
        } else if (extras.containsKey("receiver")) {
            Log.d(LOG_TAG, "reveived intercom gcm message");
            return;
        }
    }

    private void syncByType(String type) {
        // For example sync_divisionclient starts SYNC_CLIENT_CHANNELS and sync_customkpihead
        // starts SYNC_CUSTOM_KPI_HEAD; a string matching none of the branches starts nothing.
        if (type.equals(EVENT_SYNC_STOCK)) {
            sync(SyncType.SYNC_STOCK);
        } else if (type.equals(EVENT_SYNC_DIVISION_CLIENT)) {
            sync(SyncType.SYNC_CLIENT_CHANNELS);
        } else if (type.equals(EVENT_SYNC_PROMOTIONS)) {
            sync(SyncType.SYNC_PROMOTIONS);
        } else if (type.equals(EVENT_SYNC_USERS)) {
            sync(SyncType.SYNC_USER);
        } else if (type.equals(EVENT_SYNC_CUSTOM_KPI)) {
            sync(SyncType.SYNC_CUSTOM_KPI);
        } else if (type.equals(EVENT_SYNC_CUSTOM_KPI_HEAD)) {
            sync(SyncType.SYNC_CUSTOM_KPI_HEAD);
        } else if (type.equals(EVENT_FULL_SYNC)) {
            sync(SyncType.FULL);
        } else if (type.equals(EVENT_SYNC_HISTORY)) {
            sync(SyncType.SYNC_HISTORY);
        }
    }

    private void sync(SyncType type) {
        SalesApplication application = (SalesApplication) context.getApplicationContext();
        // No sync of any type is started while the saved user name is empty.
        if (!Utils.isStringEmpty(application.getSettings().getLogInPrefs().getUserName())) {
            // FULL goes out even if a sync service is running; narrower types are skipped in that
            // case.
            if (type == SyncType.FULL){
                startSyncService(type);
            } else {
                if (!application.isSyncServiceRunning()){
                    startSyncService(type);
                }
            }
        }
    }

    private void startSyncService(SyncType type) {
        SyncServiceHelper helper=new SyncServiceHelper(context);
        helper.executeCommand(new SyncServiceInstructions(type, SyncRequester.PUSHER, SyncAction.START));
        // The broadcast result code becomes RESULT_OK only after a START command has been issued.
        setResultCode(Activity.RESULT_OK);
    }
}
