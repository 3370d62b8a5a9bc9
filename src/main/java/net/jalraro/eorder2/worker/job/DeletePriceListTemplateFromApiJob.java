/*
 * Deletes a price list template in the local database and on the server, then records the deletion
 * with IntercomUtils. These steps run in that order inside onRun. All jobs of this class share a
 * queue group, so the queue runs them one at a time. On failure, the queue's retry is declined and
 * a delayed copy may be queued, depending on the request error.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.IntercomUtils;

public class DeletePriceListTemplateFromApiJob extends Job {

    /**
     * The group named after PriceListTemplate makes the queue run this job serially with other
     * jobs in the same group.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setGroupId(PriceListTemplate.class.getSimpleName());

    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setDelayMs(60000)
            .setGroupId(PriceListTemplate.class.getSimpleName());

    private transient SalesApplication application;

    /**
     * The only data the job keeps, so it is all the stored job needs to run again.
     */
    private String templateId;

    public DeletePriceListTemplateFromApiJob(String templateId) {
        this(templateId, false);
    }

    private DeletePriceListTemplateFromApiJob(String templateId, boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.templateId = templateId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();

        // Local rows are removed first, so the template is gone locally even if the server call
        // fails. A retry runs this delete again before repeating the request.
        application.getObjectManager().getHelper().getPriceListTemplateDao()
                .deleteTemplates(CollectionUtils.getList(new String[]{templateId}));

        eorderREST.deletePriceListTemplate(templateId);

        // Reached only when the server delete has returned.
        IntercomUtils.Event.deletedPriceListSharingTemplate();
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
            // retry. Type 5 only queues a retry. Type 1 is reported and retried unless the status
            // is 404.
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

                if (requestException.getStatusCode() == 404) {
                    return retryConstraint;
                }

                retryJob();
            }
            return retryConstraint;
        }
        CrashReporter.sendException(throwable);
        return retryConstraint;
    }

    private void retryJob() {
        // The copy keeps the same template id and uses RETRY_PARAMS, so it stays in the same group
        // and waits a minute.
        application.getOrdinaryJobManager().addJob(new DeletePriceListTemplateFromApiJob(templateId, true));
    }
}
