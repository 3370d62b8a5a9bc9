/*
 * Deletes custom KPIs for the division ids pending deletion in AdditionalSyncStateHolder, then
 * clears that pending list. It runs without network, and a failure is reported and not retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class ClearRecordsRelatedToDivisionsJob extends Job {

    private final SalesApplication application;

    public ClearRecordsRelatedToDivisionsJob(SalesApplication application) {
        // The fixed group keeps two instances of this job from running at the same time.
        super(new Params(1).setGroupId("clear_by_divisions").setRequiresNetwork(false));
        this.application = application;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "Clear Record related to divisions job stared");
        AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                application.getObjectManager().getHelper().getMapTableDao()
        );
        // With no pending ids the delete is skipped, but the clear below still runs.
        List<String> divisionIdsToDelete = additionalSyncStateHolder.getDivisionIdsToDelete();
        if (!divisionIdsToDelete.isEmpty()) {
            application.getObjectManager().getHelper().getCustomKpiDao().
                deleteKpisByDivisionIds(divisionIdsToDelete);
        }
        // Clearing comes after the delete, so if the delete throws, the ids stay stored for a
        // later run.
        additionalSyncStateHolder.removeDivisionIdsToRemove();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning false drops the job after one failure; nothing is retried.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }
}
