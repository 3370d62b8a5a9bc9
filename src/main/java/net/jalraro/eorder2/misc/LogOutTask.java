/*
 * Signs the user out in three stages of an AsyncTask. On the UI thread it shows a progress dialog
 * that ignores Back and cancels the background sync alarm. The worker thread stops the outbox
 * service, location tracking and sync, and clears login data and jobs. Back on the UI thread it
 * resets settings and push, marks the user as not logged in, and returns to MenuActivity with the
 * activities above it cleared. logOut is the entry point and does nothing when the user is already
 * signed out.
 */
package net.jalraro.eorder2.misc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.broadcast.BackgroundSyncReceiver;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.LocationTrackingHelper;

public class LogOutTask extends AsyncTask<Void, Void, Void>
{
    private ProgressDialog logOutProgress;
    private boolean isBackgroundSyncServiceRunning;
    private Activity activity;

    private boolean cancel = false;

    public LogOutTask(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
        logOutProgress = new ProgressDialog(activity)
        {
            @Override
            public void onBackPressed()
            {
                //do nothing
            }
        };
        logOutProgress.setIndeterminate(true);
        logOutProgress.setMessage(activity.getString(R.string.signing_out));
        logOutProgress.show();

        Intent intent = new Intent(activity, BackgroundSyncReceiver.class);
        // AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so the
        // intent and request code 0 must equal those used when the alarm was set.
        PendingIntent pintent = PendingIntent.getService(activity, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        SalesApplication application = (SalesApplication)activity.getApplicationContext();

        //stop out box service
        Intent intent0 = new Intent(activity, DocumentsOutBoxService.class);
        activity.stopService(intent0);
        //stop location tracking
        LocationTrackingHelper locationTrackingHelper = new LocationTrackingHelper(activity);
        locationTrackingHelper.stopTracking();

        // Sends the sync service a TERMINATE command with no other instructions.
        new SyncServiceHelper(application).executeCommand(new SyncServiceInstructions(null, null, SyncAction.TERMINATE));
        application.getTaskerJobManager().clear();

        application.getLogInPreferences().clear();
        application.getOrdinaryJobManager().stop();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        logOutProgress.cancel();
        logOutProgress.dismiss();

        ((SalesApplication)activity.getApplication()).getSettings().invalidateSavedLogin();
        ((SalesApplication)activity.getApplication()).getGooglePusherManager().invalidate();
        ((SalesApplication)activity.getApplication()).getSettingsPreferences().clear();
        ((SalesApplication)activity.getApplication()).getObjectManager().restart();

        // CLEAR_TOP returns to an existing MenuActivity and finishes every activity above it; the
        // EXIT extra travels with the intent.
        Intent i = new Intent(activity, MenuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);

        ((CustomActivity)activity).getSettings().setLoginStatus(Settings.LogInStatus.NOT_LOGGED);

        IntercomUtils.resetClient();

        activity.startActivity(i);
        activity.finish();

        super.onPostExecute(aVoid);
    }

    /**
     * Prevents a second sign-out once the status is NOT_LOGGED. The status is only set at the end
     * of onPostExecute, so two calls made before then can both start tasks.
     */
    public static void logOut(Activity activity)
    {
        if(((SalesApplication)activity.getApplication()).getSettings().getLoginStatus() == Settings.LogInStatus.NOT_LOGGED)
        {
            return;
        }

        new LogOutTask(activity).execute();
    }
}
