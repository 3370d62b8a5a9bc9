/*
 * Asks the API, through the application's EorderREST, to close one task result by its id. When the
 * call fails, the queue is told not to rerun the job; for some error types shouldReRunOnThrowable
 * instead adds a fresh copy with a one-minute delay to the ordinary job manager.
 * shouldReRunOnThrowable relies on the application reference that onRun stores, so onRun must have
 * run first.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;

public class CloseTaskResultInApiJob extends Job {

    /**
     * Highest priority, kept across restarts, and grouped under the TaskResult class name so jobs
     * in this group run one after another; RETRY_PARAMS differs only by the 60000 ms (one minute)
     * delay used for re-enqueued copies.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setGroupId(TaskResult.class.getSimpleName());
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000).setGroupId(TaskResult.class.getSimpleName());

    private final String taskResultId;
    private SalesApplication application;

    public CloseTaskResultInApiJob(String taskResultId) {
        this(taskResultId, false);
    }

    /**
     * The retry flag only chooses which Params the copy gets; the task result id is carried over
     * unchanged.
     */
    private CloseTaskResultInApiJob(String taskResultId, boolean retry) {
        super(retry ? RETRY_PARAMS : PARAMS);
        this.taskResultId = taskResultId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication)getApplicationContext();

        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        eorderREST.closeTaskResult(taskResultId);

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A constraint built with false stops the queue from rerunning this instance, so every
        // retry is a new job created by retryJob.
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {

            final RequestException e = (RequestException)throwable;

            MLog.d(this, "shouldReRunOnThrowable, type: " + e.getType());

            // Types 2 and 4 both stop the ordinary job manager and mark the account unhealthy, yet
            // still queue the retry on that manager; type 5 only retries, and a type outside 1, 2,
            // 4 and 5 ends the job with nothing else done.
            if (e.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (e.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (e.getType() == 5) {
                retryJob();
            } else if (e.getType() == 1) {
                // Type 1 errors are reported to CrashReporter whatever their status; a 500, for
                // example, is then retried, while a 404 ends here.
                CrashReporter.sendException(throwable);

                // A missing task result is not retried
                if (e.getStatusCode() != 404) {
                    retryJob();
                }
            }

        } else {

            // Failures that are not RequestException are only reported and never retried.
            CrashReporter.sendException(throwable);

        }

        return retryConstraint;
    }

    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new CloseTaskResultInApiJob(taskResultId, true));
    }
}
