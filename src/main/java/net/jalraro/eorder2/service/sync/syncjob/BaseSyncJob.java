/*
 * Shared retry policy for sync jobs: each failure is logged and reported, and the job is retried
 * after two seconds until its run count reaches 10. At that point the SyncJobManager is told and
 * retrying stops.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;

public abstract class BaseSyncJob extends Job {

    protected final SyncJobManager syncJobManager;

    protected BaseSyncJob(SyncJobManager syncJobManager, Params params) {
        super(params);
        this.syncJobManager = syncJobManager;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        throwable.printStackTrace();
        // Only a RequestException of type 5 reaches the manager on an early failure. Other
        // RequestExceptions are not reported here until the run-count limit, while any non-request
        // throwable goes to the crash reporter.
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            if (requestException.getType() == 5) {
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        } else {
            CrashReporter.sendException(throwable);
        }
        boolean shouldRerun = true;
        // Uses the library's current run count, so the tenth failed run ends the job instead of
        // scheduling another.
        if (getCurrentRunCount() >= 10) {
            shouldRerun = false;
            syncJobManager.onExceptionInJobHappened(throwable);
        }
        RetryConstraint constraint = new RetryConstraint(shouldRerun);
        if (shouldRerun) {
            constraint.setNewDelayInMs(2000L);
        }
        return constraint;
    }
}
