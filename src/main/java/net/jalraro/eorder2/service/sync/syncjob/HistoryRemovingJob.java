/*
 * Removes sent documents that belong to the sales points the additional-sync state marks for
 * deletion. It is a single job, run once per enqueue, and is never retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DocumentRemoveHelper;
import net.jalraro.eorder2.util.Utils;

public class HistoryRemovingJob extends Job {

    /**
     * Priority 1. The job is not persistent, so it does not survive a queue restart, and it needs
     * no network because it only touches local data.
     */
    private static final Params PARAMS = new Params(1).setGroupId(HistoryRemovingJob.class.getSimpleName()).setRequiresNetwork(false).setPersistent(false);
    private final SalesApplication application;

    public HistoryRemovingJob(SalesApplication application) {

        super(PARAMS);

        this.application = application;
    }

    @Override
    public void onRun() throws Throwable {

        MLog.d("SYNC", "HistoryRemovingJob job stared");

        //prepare salesPoint ids
        final List<String> salesPointIds;
        {
            AdditionalSyncStateHolder stateHolder = new AdditionalSyncStateHolder(application.getObjectManager().getHelper().getMapTableDao());
            salesPointIds = stateHolder.getSalesPointIdsToDelete();

            // With no sales points to remove, the job ends without creating the remove helper.
            if(Utils.isCollectionEmpty(salesPointIds)){
                return;
            }
        }

        DocumentRemoveHelper documentRemoveHelper = new DocumentRemoveHelper(application.getObjectManager().getHelper());
        documentRemoveHelper.removeSentDocumentsBySalesPointIds(salesPointIds);
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // Every failure is reported and the job is dropped; removal happens again only when
        // another job is enqueued.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }
}
