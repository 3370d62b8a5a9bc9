/*
 * Posts one price list template to the backend, then fires an event through IntercomUtils. The
 * template is written to JSON with the shared ObjectMapper in the constructor and read back by
 * getTemplate when the transient object is gone. On failure the same instance never reruns; a
 * delayed copy is queued or the job is dropped, and nothing is stored locally.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class SendPriceListTemplateToApiJob extends Job {
    /**
     * The group id is the template class's simple name, so template jobs and their retries share a
     * group; retry copies wait 60000 ms.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setGroupId(PriceListTemplate.class.getSimpleName());
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000L).setGroupId(PriceListTemplate.class.getSimpleName());

    private transient PriceListTemplate template;
    private transient SalesApplication application;

    /**
     * Stays null if serialization fails in the constructor, where the error is only reported.
     */
    private String jsonTemplate;

    public SendPriceListTemplateToApiJob(final PriceListTemplate template) {
        this(template, false);
    }

    private SendPriceListTemplateToApiJob(final PriceListTemplate template, final boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.template = template;
        try {
            this.jsonTemplate = Utils.getObjectMapper().writeValueAsString(template);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();
        application.getObjectManager().getEorderREST().postPriceListTemplate(getTemplate());
        // Fired only after the post returns without throwing.
        IntercomUtils.Event.deletedPriceListSharingTemplate();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * For type 1, 409 and 412 end the job with no retry, and other statuses retry. Types 2, 4 and
     * 5 retry; 2 and 4 also stop the ordinary job manager and mark the account unhealthy. Any
     * other throwable is only reported.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException e = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + e.getType());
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
                CrashReporter.sendException(throwable);
                final int statusCode = e.getStatusCode();
                if (statusCode == 409) {
                    // duplicate
                } else if (statusCode == 412) {
                    // rejected by the server, not retried
                } else {
                    retryJob();
                }
            }
        } else {
            CrashReporter.sendException(throwable);
        }
        return retryConstraint;
    }

    /**
     * Decodes only when the object is missing; a read failure is reported and null is returned.
     */
    private PriceListTemplate getTemplate() {
        if (template == null) {
            try {
                template = Utils.getObjectMapper().readValue(jsonTemplate, PriceListTemplate.class);
            } catch (IOException e) {
                CrashReporter.sendException(e);
            }
        }

        return template;
    }

    /**
     * The copy's constructor writes its own JSON from the template returned here.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new SendPriceListTemplateToApiJob(getTemplate(), true));
    }
}
