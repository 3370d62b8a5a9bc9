/*
 * Registers an hourly repeating alarm that broadcasts to BackgroundSyncReceiver, but only when
 * auto update is on in the settings, the login status is LOGGED_IN and no matching PendingIntent
 * exists yet; location tracking is then started in every case. Both settings reads cast the
 * application context to SalesApplication, so the app must run with that Application class.
 */
package net.jalraro.eorder2.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.util.LocationTrackingHelper;

/**
 * Schedules the hourly background sync alarm when auto update is enabled and the user is logged in,
 * then starts location tracking.
 */
public class PersistentBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PersistentBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        //Check if autoUpdate is enabled
        if (((SalesApplication)context.getApplicationContext()).getSettingsPreferences().getSettings().isAutoUpdate) {

            //Check if user is logged in
            Settings.LogInStatus logInStatus = ((SalesApplication) context.getApplicationContext()).getSettings().getLoginStatus();
            if (logInStatus != null && logInStatus == Settings.LogInStatus.LOGGED_IN) {
                Intent autoUpdateIntent = new Intent(context, BackgroundSyncReceiver.class);
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none
                // matches this intent and request code 0; setRepeating below registers the same
                // pair, so the alarm is set only once.
                boolean alarmUp = (PendingIntent.getBroadcast(context, 0, autoUpdateIntent, PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmUp) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The first trigger is one hour (3600000 ms) of elapsed time since boot, so on
                    // a device that has been up longer it fires at once and then hourly.
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                            3600000L,
                            3600000L,
                            PendingIntent.getBroadcast(context, 0, autoUpdateIntent, 0));
                }
            }
        }

        LocationTrackingHelper locationTrackingHelper = new LocationTrackingHelper(context);
        locationTrackingHelper.startTracking();
    }
}
