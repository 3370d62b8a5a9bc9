/*
 * Deletes the prices that belong to price lists whose ids are pending deletion in
 * AdditionalSyncStateHolder, then clears that pending list. It works offline, and failures are
 * reported and not retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;

public class ClearRecordsRelatedToPriceListsJob extends Job {

    private final SalesApplication application;

    public ClearRecordsRelatedToPriceListsJob(SalesApplication application) {
        super(new Params(1).setGroupId("clear_by_pricelists").setRequiresNetwork(false));
        this.application = application;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        MLog.d("SYNC", "Clear Record related to pricelists job stared");
        AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                application.getObjectManager().getHelper().getMapTableDao()
        );
        List<String> priceListIdsToDelete = additionalSyncStateHolder.getPriceListIdsToDelete();
        // An empty list skips the delete, so no empty IN clause is ever built.
        if (!priceListIdsToDelete.isEmpty()) {
            // The DAO takes the ids as one string prepared for a SQL IN clause rather than as a
            // list.
            String priceListsForQuery = DataBaseUtils.prepareListForInQuery(priceListIdsToDelete);
            application.getObjectManager().getHelper().getPriceDao()
                    .deletePricesByPriceListIds(priceListsForQuery);
        }
        // Reached only after the delete returned; a throwing delete leaves the ids stored for the
        // next run.
        additionalSyncStateHolder.removePriceListIdsToRemove();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Reports once and returns false, so the job is dropped after one failure.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }
}
