/*
 * Sends instructions to SyncService as intents and reports whether the service is running, paused,
 * or running for a given requester. It combines ActivityManager's list of running services with
 * SyncService's static flags.
 */
package net.jalraro.eorder2.service.sync;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.jalraro.eorder2.misc.MLog;

public class SyncServiceHelper {

    private final Context context;

    public SyncServiceHelper(Context context) {
        this.context = context;
    }

    public void executeCommand(SyncServiceInstructions syncServiceInstructions) {
        final Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(SyncService.ARG_SYNC_INSTRUCTIONS, syncServiceInstructions);

        // From O onward the foreground start is used, which is why SyncService.onCreate calls
        // startForeground on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MLog.i(this, "startService for SyncServiceInstructions");

            context.startService(intent);
        }
        else {
            MLog.i(this, "startService for SyncServiceInstructions else branch");

            context.startForegroundService(intent);
        }
    }


    /**
     * Counts as running only if the service is listed and not paused, so a paused sync returns
     * false.
     */
    public static boolean isServiceRunning(Context context) {
        if (isSyncServiceRunning(context)) {
            return !SyncService.isSyncPaused();
        }

        return false;
    }

    /**
     * Reads only the static flag and does not check whether the service is listed.
     */
    public static boolean isServicePaused() {
        return SyncService.isSyncPaused();
    }

    public static boolean isServiceRunningWithRequester(Context context, SyncRequester syncRequester) {
        boolean isServiceRunning = isServiceRunning(context);
        if (!isServiceRunning) return false;

        SyncRequester serviceRequester = SyncService.getSyncRequester();
        // Example: if an AUTO sync is running, asking with USER returns false. It is also false
        // while that sync is paused.
        return serviceRequester != null && serviceRequester == syncRequester;
    }

    private static boolean isSyncServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on class name across all running services the ActivityManager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SyncService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

}
