/*
 * Posts one visit document to the server. The document is also held as a JSON string, which is
 * what survives when the persistent job is stored, and it is decoded back on first use after the
 * job is restored. shouldReRunOnThrowable always declines the queue's retry. For some request
 * errors it queues a new copy of the job that starts after a one-minute delay.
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

public class CreateVisitDocumentInApiJob extends Job {

    /**
     * First attempt with no delay; copies made by retryJob use RETRY_PARAMS with a 60000 ms delay.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setRequiresNetwork(true)
            .setPersistent(true);

    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setRequiresNetwork(true)
            .setPersistent(true)
            .setDelayMs(60000);

    private transient SalesApplication application;
    private final String visitDocumentJson;
    /**
     * Transient: it holds the object while the job was created in this process and is null after a
     * restore. getVisitDocument fills it from visitDocumentJson.
     */
    private transient VisitDocument visitDocument;

    public CreateVisitDocumentInApiJob(VisitDocument visitDocument) {
        this(visitDocument, false);
    }

    private CreateVisitDocumentInApiJob(VisitDocument visitDocument, boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.visitDocument = visitDocument;
        this.visitDocumentJson = JsonUtils.encode(visitDocument);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending visit document");
        application = (SalesApplication) getApplicationContext();
        VisitDocument document = getVisitDocument();
        application.getObjectManager().getEorderREST().postVisitDocument(document);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;

            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 stop the ordinary job manager, mark the account unhealthy and queue a
            // retry. Type 5 only queues a retry. Type 1 is reported and retried, except for status
            // 409 or 412, which drop the job.
            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();

                return retryConstraint;
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();

                return retryConstraint;
            } else if (requestException.getType() == 5) {
                retryJob();
                return retryConstraint;
            } else if (requestException.getType() == 1) {
                CrashReporter.sendException(throwable);

                int statusCode = requestException.getStatusCode();
                if (statusCode == 409) {
                    return retryConstraint;
                }
                if (statusCode == 412) {
                    return retryConstraint;
                }
                retryJob();
            }
            return retryConstraint;
        }
        CrashReporter.sendException(throwable);
        return retryConstraint;
    }

    /**
     * Decodes lazily and caches the result. Both onRun and retryJob go through here, so they work
     * whether or not the instance was restored from storage.
     */
    private VisitDocument getVisitDocument() {
        if (visitDocument == null) {
            visitDocument = JsonUtils.decode(visitDocumentJson, VisitDocument.class);
        }

        return visitDocument;
    }

    private void retryJob() {
        // The copy receives the decoded document and encodes it again in its constructor.
        application.getOrdinaryJobManager().addJob(new CreateVisitDocumentInApiJob(getVisitDocument(), true));
    }
}
