/*
 * Reacts to screen off and screen on broadcasts by asking BackgroundSyncReceiver to start or stop
 * a background sync. On screen off, a paused sync always triggers a start broadcast and a running
 * sync is left alone. Otherwise a start is sent only if the stored preference allows syncing while
 * the screen is off. On screen on, a broadcast carrying the stop_sync extra is sent only when a
 * sync requested as SyncRequester.AUTO is running, so a sync from another requester keeps going.
 */
package net.jalraro.eorder2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncService;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = ScreenStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            MLog.d(LOG_TAG, "screen_off");

            // Built for every screen off, but read only in the branch where no sync is running.
            BackgroundSyncReceiver.BackgroundSyncServicePreferences preferences =
                    new BackgroundSyncReceiver.BackgroundSyncServicePreferences(context);

            //if data sync is paused
            if(SyncService.isSyncPaused()) {
                Intent startServiceIntent = new Intent(context, BackgroundSyncReceiver.class);
                context.sendBroadcast(startServiceIntent);
            }
            //if there is data sync in progress
            else if(SyncServiceHelper.isServiceRunning(context)) {
                //do nothing
            }
            //if there is no sync in progress
            else {
                if(preferences.isSyncWhenScreenOff()) {
                    Intent startServiceIntent = new Intent(context, BackgroundSyncReceiver.class);
                    context.sendBroadcast(startServiceIntent);
                }
            }

        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            MLog.d(LOG_TAG, "screen_on");

            if(SyncServiceHelper.isServiceRunningWithRequester(context, SyncRequester.AUTO)) {
                Intent stopServiceIntent = new Intent(context, BackgroundSyncReceiver.class);
                stopServiceIntent.putExtra("stop_sync", true);
                context.sendBroadcast(stopServiceIntent);
            }

        }
    }
}
