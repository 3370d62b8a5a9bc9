/*
 * Sends a customer edit to the API as a persistent job that needs the network. It diffs the old
 * and new form data, splits the changed fields into a client map and a sales point map, and PUTs
 * each one that is non-empty, client first. The clientSent and salesPointSent flags are saved with
 * the job and copied into retries, so a part already sent is not sent again. The queue never
 * reruns the job; failures enqueue a new job with a one-minute delay. A 409 conflict marks the
 * first unsent part as done before retrying.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.fragment.ClientModifyFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.Utils;

public class UpdateCustomerInApiJob extends Job {

    private static final String LOG_TAG = UpdateCustomerInApiJob.class.getSimpleName();
    /**
     * Priority 1 in the shared "editcustomer" group, so customer edits run one at a time in order.
     */
    private static final Params PARAMS = new Params(1).setRequiresNetwork(true).setGroupId("editcustomer").setPersistent(true);
    /**
     * Same as PARAMS plus a 1000 * 60 = 60,000 ms delay.
     */
    private static final Params RETRY_PARAMS = new Params(1).setRequiresNetwork(true).setGroupId("editcustomer").setPersistent(true).setDelayMs(1000 * 60);
    private static final transient TypeReference<HashMap<String, Object>> typeRef =
            new TypeReference<HashMap<String, Object>>() {};
    private transient SalesApplication application;

    private Map<String, Object> oldFormData;
    private Map<String, Object> newFormData;

    /**
     * Each flag is set only after its PUT returns or is skipped, so a retry resends only the parts
     * not yet done.
     */
    private boolean clientSent;
    private boolean salesPointSent;

    public UpdateCustomerInApiJob(Map<String, Object> oldFormData, Map<String, Object> newFormData){
        super(PARAMS);
        this.oldFormData = oldFormData;
        this.newFormData = newFormData;
    }

    /**
     * Used only by retryJob, so it always applies the retry delay.
     */
    private UpdateCustomerInApiJob(Map<String, Object> oldFormData, Map<String, Object> newFormData, boolean clientSent, boolean salesPointSent ){
        super(RETRY_PARAMS);
        this.oldFormData = oldFormData;
        this.newFormData = newFormData;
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
        application = (SalesApplication) getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        // Both ids are read from the new form data under the keys "salespointid" and "clientid".
        String salesPointId = (String) newFormData.get("salespointid");
        String clientId = (String) newFormData.get("clientid");

        // Only the changed fields are sent.
        Map<String, Object> updateFormData = Utils.getMapDifferences(oldFormData, newFormData);
        Map<String, Object> clientUpdate = ClientModifyFragment.CustomSendingHelper.makeClientUpdateMapFromFormData(updateFormData);
        Map<String, Object> salespointUpdate = ClientModifyFragment.CustomSendingHelper.makeSalesPointUpdateMapFromFormData(updateFormData);

        if(!clientSent && !Utils.isMapEmpty(clientUpdate)) {
            eorderREST.putClient(clientId, clientUpdate);
        }
        // Also set when there was nothing to send. If putClient throws, this line is not reached
        // and the retry resends the client.
        clientSent = true;

        if(!salesPointSent && !Utils.isMapEmpty(salespointUpdate)) {
            eorderREST.putSalesPoint(salesPointId, salespointUpdate);
        }
        // If putSalesPoint throws, clientSent is already true, so the retry sends only the sales
        // point.
        salesPointSent = true;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        MLog.d(LOG_TAG, "onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Always tells the queue not to rerun. Retries are enqueued as new jobs carrying the sent
        // flags.
        RetryConstraint correctVal = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException e = (RequestException) throwable;
            MLog.d(LOG_TAG, "shouldReRunOnThrowable, type: " + e.getType());
            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy before
            // queuing the retry.
            if (e.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            }else if(e.getType() == 4){
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            }else if(e.getType() == 5){
                retryJob();
            }else if(e.getType() == 1){
                CrashReporter.sendException(throwable);
                // On 409, ignoreConflict marks the pending part as sent. For example, a
                // conflicting client PUT sets clientSent, and the retry sends only the sales
                // point.
                if(e.getStatusCode() == 409){
                    ignoreConflict();
                }
                // Every type-1 error is retried, including 409.
                retryJob();
            }
        }else {
            // Non-request failures are only reported and are not retried.
            CrashReporter.sendException(throwable);
        }
        return correctVal;
    }

    /**
     * Marks only one part per call, client first, and reports the form data so the skipped update
     * can be traced.
     */
    private void ignoreConflict(){
        if(!clientSent){
            CrashReporter.sendException(new IllegalStateException("Sending client to Api error. " + getLogData()));
            clientSent = true;
            return;
        }
        if(!salesPointSent){
            CrashReporter.sendException(new IllegalStateException("Sending salespoint to error. " + getLogData()));
            salesPointSent = true;
            return;
        }
    }

    /**
     * New form data first, then old, separated by " | ".
     */
    private String getLogData(){
        return  getNewFormDataAsJson()+" | "+getOldFormDataAsJson();
    }

    /**
     * Returns an empty string when the map is null or cannot be serialized.
     */
    private String getNewFormDataAsJson(){
        if(newFormData == null){
            return "";
        }else{
            try {
                return Utils.getObjectMapper().writeValueAsString(newFormData);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
                return "";
            }
        }
    }

    private String getOldFormDataAsJson(){
        if(oldFormData == null){
            return "";
        }else{
            try {
                return Utils.getObjectMapper().writeValueAsString(oldFormData);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
                return "";
            }
        }
    }

    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new UpdateCustomerInApiJob(oldFormData, newFormData, clientSent, salesPointSent));
    }
}
