/*
 * Posts one notification for revaluation documents that were rejected, using a list of document
 * header ids that other code stores in the application's shared data map under "rejected_rev_ids".
 * The title shows how many ids there are, and tapping the notification opens MenuActivity on tab
 * 2. After posting, the job removes the map entry, so a later run stays silent until new ids are
 * stored. The job is not persisted, needs no network and is never retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.util.Utils;

public class ShowNotificationOfRejectedRevaluationsJob extends Job {

    /**
     * Not persistent, so a queued run is lost if the process ends before it runs.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(false).setRequiresNetwork(false);
    /**
     * A fixed id makes each new notification replace the one already shown instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 9153;

    public ShowNotificationOfRejectedRevaluationsJob() {
        super(PARAMS);
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        SalesApplication salesApplication = (SalesApplication) getApplicationContext().getApplicationContext();

        @SuppressWarnings("unchecked")
        List<Integer> rejectedRevaluationDocumentHeaderIds = (List<Integer>) salesApplication.getDataHolderMap().get("rejected_rev_ids");
        // With no ids, nothing is posted and the map entry is left as it is.
        if (Utils.isCollectionEmpty(rejectedRevaluationDocumentHeaderIds)) {
            return;
        }

        Intent intent = new Intent(salesApplication, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", 2);
        intent.putExtra("EXIT", true);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later post reuses the same pending intent
        // and overwrites its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                salesApplication,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(salesApplication)
                .setSmallIcon(R.drawable.ic_eorder_logo_without_letters)
                .setContentTitle(salesApplication.getString(R.string.new_rejected_document, rejectedRevaluationDocumentHeaderIds.size()))
                .setContentText(salesApplication.getString(R.string.click_to_open))
                .setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) salesApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        // Plain assignment replaces every flag the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
        notificationManager.notify(NOTIFICATION_ID, notification);

        // Runs only after notify returns, and because the job is not retried, ids from a failed
        // run stay in the map until the next run.
        salesApplication.getDataHolderMap().remove("rejected_rev_ids");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return new RetryConstraint(false);

    }
}
