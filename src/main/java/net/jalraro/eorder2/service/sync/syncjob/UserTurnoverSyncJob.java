/*
 * Downloads user turnovers changed since the stored "userturnover" position, limited to the last
 * 40 days, one page per job. Each non-empty page is stored together with its highest updatedInc,
 * and a new job is queued for the next page. The first empty page ends the chain and prunes
 * turnovers older than the window. Every run that reaches the end, including runs for non-final
 * pages, marks the account healthy and starts the ordinary job manager.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.data.dao.UserTurnoverDao;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.UserTurnoverUtils;
import net.jalraro.eorder2.util.Utils;

public class UserTurnoverSyncJob extends Job {

    private static final Params PARAMS = new Params(SyncJobPriorities.PRIORITY_USER_TURNOVER)
            .setGroupId(UserTurnover.class.getSimpleName());

    private final SyncJobManager syncJobManager;
    private final SalesApplication application;

    public UserTurnoverSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        super(PARAMS);
        this.application = application;
        this.syncJobManager = syncJobManager;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "Kpi sync job started");
        OnlineUtils.assertOnline(application);

        UserTurnoverDao userTurnoverDao = application.getObjectManager().getHelper().getUserTurnoverDao();
        UpdateDao updateDao = application.getObjectManager().getHelper().getUpdateDao();

        // The window start is recomputed on every run, so it moves with the clock between pages of
        // one chain.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DAY_OF_MONTH, -40);
        Date startDateOfSync = startDate.getTime();

        // After UserTurnoverAdditionalSync resets the position, this reads 0 and the page starts
        // from the beginning of the window.
        int updatedInc = updateDao.readUpdatedIncForEntityType("userturnover");
        List<UserTurnover> userTurnovers = application.getObjectManager().getEorderREST()
                .getUserTurnovers(startDateOfSync, updatedInc);

        SQLiteDatabase dbw = userTurnoverDao.dbw;
        dbw.beginTransactionNonExclusive();
        try {
            // The rows and the new position commit together. An empty page writes nothing and
            // leaves the position where it was.
            if (!Utils.isCollectionEmpty(userTurnovers)) {
                userTurnoverDao.insertOrReplace(userTurnovers);
                int highestUpdateInc = UserTurnoverUtils.getHighestUpdatedInc(userTurnovers);
                updateDao.insertUpdatedInc("userturnover", highestUpdateInc);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        // The follow-up is queued after the commit, so it reads the new position. Pruning happens
        // only on the empty page that ends the chain, outside the transaction.
        if (!Utils.isCollectionEmpty(userTurnovers)) {
            syncJobManager.addJob(new UserTurnoverSyncJob(application, syncJobManager));
        } else {
            userTurnoverDao.deleteUserTurnoverOlderThan(startDateOfSync);
        }

        // Runs after every completed page, not only after the last one.
        application.getStatePreferences().setAccountHealthy(true);
        application.getOrdinaryJobManager().start();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * A RequestException of type 5 is reported to the manager at once but is still retried, and
     * other throwables go to CrashReporter. Runs counted below 5 are retried after 1000 ms, so the
     * fifth failure is reported to the manager and the job is dropped.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        boolean reRun = false;

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            if (requestException.getType() == 5) {
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        } else {
            CrashReporter.sendException(throwable);
        }

        if (getCurrentRunCount() < 5) {
            reRun = true;
        } else {
            syncJobManager.onExceptionInJobHappened(throwable);
        }

        RetryConstraint retryConstraint = new RetryConstraint(reRun);
        if (reRun) {
            retryConstraint.setNewDelayInMs(1000L);
        }

        return retryConstraint;
    }
}
