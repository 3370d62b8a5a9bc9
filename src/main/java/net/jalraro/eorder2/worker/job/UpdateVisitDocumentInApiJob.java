/*
 * Sends one visit document to the API as a background job that is persistent and waits for the
 * network, then decides from the failure what happens next. The document is stored as JSON so the
 * job can be persisted, and it is decoded only when needed. A failure never reruns this instance:
 * a retry enqueues a fresh copy delayed by one minute, and a 404 enqueues a create job instead.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.JsonUtils;

public class UpdateVisitDocumentInApiJob extends Job {

    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    /**
     * 1000 * 60 = 60000 ms, so a re-enqueued copy waits one minute before running.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true)
            .setPersistent(true).setDelayMs(1000 * 60);
    /**
     * Transient, so it is lost when the job is persisted and rebuilt from the JSON.
     */
    private transient VisitDocument visitDocument;
    /**
     * Encoded once in the constructor; this is the copy that survives persistence.
     */
    private final String visitDocumentJson;

    /**
     * Only assigned in onRun, and the failure handling and retryJob read it.
     */
    private transient SalesApplication application;

    public UpdateVisitDocumentInApiJob(VisitDocument visitDocument) {
        this(visitDocument, false);
    }

    private UpdateVisitDocumentInApiJob(VisitDocument visitDocument, boolean retry) {
        super(retry ? RETRY_PARAMS : PARAMS);
        this.visitDocument = visitDocument;
        this.visitDocumentJson = JsonUtils.encode(visitDocument);
    }

    /**
     * Decodes lazily, so a job restored from storage gets its document back on first use.
     */
    private VisitDocument getVisitDocument() {
        if (this.visitDocument == null) {
            this.visitDocument = JsonUtils.decode(this.visitDocumentJson, VisitDocument.class);
        }
        return this.visitDocument;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending visit document");

        // Must happen before the request, because failure handling uses this field.
        application = (SalesApplication) getApplicationContext();

        VisitDocument visitDocument = getVisitDocument();

        application.getObjectManager().getEorderREST().putVisitDocument(visitDocument);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every path returns this, so the queue never reruns this instance; any retry is a new
        // job.
        RetryConstraint cancel = new RetryConstraint(false);
        // Exception in worker
        throwable.printStackTrace();

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Mark the account unhealthy, stop the queue and retry later
            if (requestException.getType() == 2) {
                // Types 2 and 4 are handled the same way: stop the queue, mark the account
                // unhealthy, and enqueue a delayed copy.
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
                return cancel;
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
                return cancel;
            }

            // Retry after 60 seconds
            else if (requestException.getType() == 5) {
                retryJob();
                return cancel;
            }

            else if (requestException.getType() == 1) {
                CrashReporter.sendException(throwable);

                // Visit document does not exist in the API, create it
                if (requestException.getStatusCode() == 404) {
                    application.getOrdinaryJobManager().addJob(new CreateVisitDocumentInApiJob(getVisitDocument()));
                    return cancel;
                }
                // Precondition failed, give up
                else if (requestException.getStatusCode() == 412) {
                    return cancel;
                }
                // Any other status, retry later
                else {
                    // After enqueuing the copy, control falls through to the final cancel.
                    retryJob();
                }
            }
        }
        // Unknown problem
        else {
            // Other throwables are only reported and never retried.
            CrashReporter.sendException(throwable);
        }

        return cancel;
    }

    private void retryJob() {
        // Passing true selects RETRY_PARAMS, which adds the one-minute delay.
        application.getOrdinaryJobManager().addJob(new UpdateVisitDocumentInApiJob(getVisitDocument(), true));
    }
}
