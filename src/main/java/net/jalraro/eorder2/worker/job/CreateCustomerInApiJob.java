/*
 * Sends customer form data to the API, posting a client (only when createClient is set) and then a
 * sales point, both built from the same formData and priceListIds on every run. The flags
 * clientSent and salesPointSent mark finished steps; retryJob copies them into a delayed new job,
 * so a retry skips whatever already succeeded. On a 409, ignoreConflict marks the first unfinished
 * step as done and reports it before retrying. shouldReRunOnThrowable uses the application field
 * that onRun sets, so onRun must have run first.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.fragment.ClientModifyFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.Utils;

public class CreateCustomerInApiJob extends Job {

    private static final String LOG_TAG = CreateCustomerInApiJob.class.getSimpleName();

    /**
     * Priority 1, persistent and in the "editcustomer" group, so jobs of this group run one after
     * another; RETRY_PARAMS adds a 60000 ms (one minute) delay.
     */
    private static final Params PARAMS = new Params(1).setRequiresNetwork(true).setGroupId("editcustomer").setPersistent(true);
    private static final Params RETRY_PARAMS = new Params(1).setRequiresNetwork(true).setGroupId("editcustomer").setPersistent(true).setDelayMs(60000);

    private transient SalesApplication application;
    private Map<String, Object> formData;
    private List<String> priceListIds;
    private boolean createClient;
    private boolean clientSent;
    private boolean salesPointSent;

    public CreateCustomerInApiJob(Map<String, Object> formData, List<String> priceListIds, boolean createClient) {
        super(PARAMS);
        this.formData = formData;
        this.priceListIds = priceListIds;
        this.createClient = createClient;
    }

    /**
     * The retry constructor always uses RETRY_PARAMS and carries the step flags, while the public
     * constructor leaves both flags false.
     */
    private CreateCustomerInApiJob(Map<String, Object> formData, List<String> priceListIds,
                                   boolean createClient, boolean clientSent, boolean salesPointSent) {
        super(RETRY_PARAMS);
        this.formData = formData;
        this.priceListIds = priceListIds;
        this.createClient = createClient;
        this.clientSent = clientSent;
        this.salesPointSent = salesPointSent;
    }

    @Override
    public void onAdded() {
        MLog.d(LOG_TAG, "onAdded");
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "onRun");

        application = (SalesApplication)getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();

        SalesPoint salesPoint = ClientModifyFragment.CustomSendingHelper.makeSalesPointFromFormData(formData, priceListIds);
        Client client = ClientModifyFragment.CustomSendingHelper.makeClientFromFormData(formData);

        if (createClient && !clientSent) {
            eorderREST.postClient(client);
        }
        // clientSent becomes true even when createClient is false, so a later 409 is always
        // charged to the sales point.
        clientSent = true;

        // If postSalesPoint throws, salesPointSent stays false and the retry copy posts the sales
        // point again while skipping the client.
        if (!salesPointSent) {
            eorderREST.postSalesPoint(salesPoint);
        }
        salesPointSent = true;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        MLog.d(LOG_TAG, "onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning false stops the queue from rerunning this instance; retries are new jobs
        // queued by retryJob.
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {

            final RequestException e = (RequestException)throwable;

            MLog.d(LOG_TAG, "shouldReRunOnThrowable, type: " + e.getType());

            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy, yet
            // still queue a retry; type 5 just retries; a type outside 1, 2, 4 and 5 ends the job.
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
                // Every type 1 error is reported and retried whatever its status; a 409 first
                // marks a step as done, so for example a 409 on the sales point leaves a retry
                // that posts nothing.
                CrashReporter.sendException(throwable);

                if (e.getStatusCode() == 409) {
                    ignoreConflict();
                }
                retryJob();
            }

        } else {
            // Failures other than RequestException are only reported and never retried.
            CrashReporter.sendException(throwable);
        }

        return retryConstraint;
    }

    /**
     * Marks the first step still pending as done: the client when clientSent is false, otherwise
     * the sales point. A report with the form data and price list ids goes to CrashReporter.
     */
    private void ignoreConflict() {
        if (!clientSent) {
            CrashReporter.sendException(new IllegalStateException("Sending client to Api that already exists. " + getLogData()));
            clientSent = true;
            return;
        }
        if (!salesPointSent) {
            CrashReporter.sendException(new IllegalStateException("Sending salesPoint to Api that already exists. " + getLogData()));
            salesPointSent = true;
        }
    }

    /**
     * The log text joins the formData JSON and the priceListIds JSON with " | "; a part that fails
     * to serialize is reported and left empty.
     */
    private String getLogData() {
        return getFormDataAsJson() + " | " + getPriceListIdsAsJson();
    }

    private String getFormDataAsJson() {
        try {
            return Utils.getObjectMapper().writeValueAsString(formData);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            return "";
        }
    }

    private String getPriceListIdsAsJson() {
        try {
            return Utils.getObjectMapper().writeValueAsString(priceListIds);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            return "";
        }
    }

    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new CreateCustomerInApiJob(formData, priceListIds, createClient, clientSent, salesPointSent));
    }

}
