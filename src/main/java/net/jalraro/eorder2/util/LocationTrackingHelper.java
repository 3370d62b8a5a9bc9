package net.jalraro.eorder2.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.service.locationservice.LocationService;

/**
 * Schedules LocationService through AlarmManager at the logged-in user's tracking frequency.
 */
public class LocationTrackingHelper {

    private static final String LOG_TAG = LocationTrackingHelper.class.getSimpleName();

    public static final String LOCATION_TRACKING_GROUP = "location_tracking_group";

    public static final int LOCATION_ACCURACY = 40;

    /**
     * Start and stop must use the same request code to refer to the same PendingIntent.
     */
    private static final int REQUEST_CODE = 43187161;

    private final SalesApplication application;

    public LocationTrackingHelper(Context context) {
        // The context must belong to SalesApplication, or this cast throws.
        this.application = (SalesApplication) context.getApplicationContext();
    }

    /**
     * Cancels the current alarm before scheduling again, so only the settings read in
     * startTracking apply.
     */
    public void restartTracking() {
        stopTracking();
        startTracking();
    }

    public void startTracking() {
        MLog.i(LOG_TAG, "startTracking");

        Settings.LogInStatus logInStatus = application.getSettings().getLoginStatus();
        // A null status counts as not logged in, and nothing is scheduled.
        if (logInStatus == null || logInStatus != Settings.LogInStatus.LOGGED_IN) {
            MLog.w(LOG_TAG, "Not able to start Location tracking because user not logged in");
            return;
        }
        // The frequency is in seconds, for example 60 gives 60000 ms. Zero turns tracking off.
        long trackingFreq = application.getSettings().getLogInPrefs().getUserLocationTrackingFrequency();
        long intervalMillisecs = trackingFreq * 1000;
        if (intervalMillisecs == 0) {
            // tracking is turned off
            return;
        }
        LocationService.Instructions instructions = new LocationService.Instructions("loc_track", LOCATION_TRACKING_GROUP, LOCATION_ACCURACY);
        Intent taskIntent = new Intent(application, LocationService.class);
        // Sets the class loader so the instructions extra can be read back with this app's
        // classes.
        taskIntent.setExtrasClassLoader(LocationTrackingHelper.class.getClassLoader());
        taskIntent.putExtra("instructions", instructions);

        boolean isTrackingPendingIntentAlreadyCreated = PendingIntent.getBroadcast(application, REQUEST_CODE, taskIntent, PendingIntent.FLAG_NO_CREATE) != null;
        if (!isTrackingPendingIntentAlreadyCreated) {
            AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(application, REQUEST_CODE, taskIntent, 0);
            // With ELAPSED_REALTIME and trigger time 0, the first run is already due, so it fires
            // at once and then every interval. This alarm type does not wake the device.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, intervalMillisecs, pendingIntent);
        }
    }

    public void stopTracking() {
        MLog.i(LOG_TAG, "stopTracking");
        Intent taskIntent = new Intent(application, LocationService.class);
        // The intent matches the scheduled one by component and request code. Extras are not part
        // of the match, so cancel finds that alarm.
        PendingIntent sender = PendingIntent.getService(application, REQUEST_CODE, taskIntent, 0);

        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
