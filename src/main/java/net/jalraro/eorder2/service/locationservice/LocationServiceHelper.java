/*
 * Starts LocationService with instructions or a cancel id, and reads request states the service
 * stored in preferences.
 */
package net.jalraro.eorder2.service.locationservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.Utils;

public class LocationServiceHelper {

    private final Context context;
    private final LocationServicePreferences preferences;

    public LocationServiceHelper(Context context) {
        this.context = context;
        this.preferences = new LocationServicePreferences(context);
    }

    public void requestForLocation(final LocationService.Instructions instructions) {
        // A null instructions object or empty id is rejected here with NullPointerException before
        // the service is started.
        if (instructions == null || Utils.isStringEmpty(instructions.requestId)) {
            throw new NullPointerException("RequestId must be set");
        }

        final Intent intent = new Intent(context, LocationService.class);
        intent.putExtra(LocationService.ARG_INSTRUCTIONS, instructions);

        MLog.i(this, "startService for requestForLocation");
        context.startService(intent);
    }

    /**
     * The id is not checked. A null id still makes the intent valid, then reads as empty, finds no
     * instructions, and just stops the service if it is idle.
     */
    public void cancelRequest(String requestId) {
        final Intent intent = new Intent(context, LocationService.class);
        intent.putExtra(LocationService.ARG_CANCEL_ID, requestId);

        MLog.i(this, "startService cancelRequest for LocationService");
        context.startService(intent);
    }

    /**
     * Scans running services for one whose class name matches LocationService.
     */
    public boolean isServiceRunning() {
        final ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NOT_FOUND for ids never started or cancelled, and after the service is created or
     * destroyed, since both clear the preferences.
     */
    public int getRequestState(String requestId) {
        return preferences.getRequestState(requestId);
    }
}
