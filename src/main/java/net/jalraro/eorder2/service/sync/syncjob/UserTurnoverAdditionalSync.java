/*
 * Applies division changes from AdditionalSyncStateHolder to the locally stored turnovers without
 * using the network. Turnovers of divisions marked for deletion are removed. If any division needs
 * an additional sync, the "userturnover" position is set to 0 in the same transaction. Only after
 * the commit is a UserTurnoverSyncJob queued, which then reads 0 and downloads the whole window
 * again. When both lists are empty the transaction changes nothing and no job is queued.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.data.dao.UserTurnoverDao;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class UserTurnoverAdditionalSync extends Job {

    /**
     * Shares priority and group with UserTurnoverSyncJob, so the two jobs never run at the same
     * time. requiresNetwork false lets this local-only job run offline.
     */
    private static final Params PARAMS = new Params(SyncJobPriorities.PRIORITY_USER_TURNOVER)
            .setGroupId(UserTurnover.class.getSimpleName())
            .setRequiresNetwork(false);

    private final SyncJobManager syncJobManager;
    private final SalesApplication application;

    public UserTurnoverAdditionalSync(SalesApplication application, SyncJobManager syncJobManager) {
        super(PARAMS);
        this.application = application;
        this.syncJobManager = syncJobManager;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        UserTurnoverDao userTurnoverDao = application.getObjectManager().getHelper().getUserTurnoverDao();
        UpdateDao updateDao = application.getObjectManager().getHelper().getUpdateDao();

        AdditionalSyncStateHolder stateHolder = new AdditionalSyncStateHolder(application.getObjectManager().getHelper().getMapTableDao());

        List<String> additionalSyncDivisionIds = stateHolder.getDivisionIdsToSyncAdditionally();
        List<String> deleteDivisionIds = stateHolder.getDivisionIdsToDelete();

        SQLiteDatabase dbw = userTurnoverDao.dbw;
        dbw.beginTransactionNonExclusive();
        try {
            if (!Utils.isCollectionEmpty(deleteDivisionIds)) {
                userTurnoverDao.deleteUserTurnoversForDivisionIds(deleteDivisionIds);
            }
            if (!Utils.isCollectionEmpty(additionalSyncDivisionIds)) {
                // Reset the sync position so the full turnover sync runs again
                updateDao.insertUpdatedInc("userturnover", 0);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        // Queued only after the commit, so the new job reads the reset position.
        if (!Utils.isCollectionEmpty(additionalSyncDivisionIds)) {
            syncJobManager.addJob(new UserTurnoverSyncJob(application, syncJobManager));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Never retried. Any failure is sent to CrashReporter and the job is dropped, and the rollback
     * leaves both the turnovers and the position as they were.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }
}
