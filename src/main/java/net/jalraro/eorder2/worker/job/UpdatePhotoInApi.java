/*
 * Updates the "pinned" flag of a photo in the API by PUTting a one-field map whose value is the
 * boolean converted to an int. The job is persistent and needs the network. On failure it never
 * asks the queue to rerun; it enqueues a new job instead. Error types 2, 4, 5 and unlisted
 * RequestException types get a delayed retry. Type-1 errors get an immediate retry, except 404,
 * which gives up. Other throwables are reported without a retry.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.ObjectConverter;

public class UpdatePhotoInApi extends Job{

    private static final String LOG_TAG = UpdatePhotoInApi.class.getSimpleName();
    private static final Params PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true);
    /**
     * Adds a 1000 * 60 = 60,000 ms delay before the retry runs.
     */
    private static final Params RETRY_PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true).delayInMs(1000 * 60);
    private transient SalesApplication application;

    private final String documentId;
    private final boolean pinned;

    public UpdatePhotoInApi(String documentId, boolean pinned) {
        super(PARAMS);
        this.documentId = documentId;
        this.pinned = pinned;
    }

    /**
     * retry selects the delayed params. false gives the immediate PARAMS.
     */
    private UpdatePhotoInApi(String documentId, boolean pinned, boolean retry) {
        super(retry ? RETRY_PARAMS:PARAMS);
        this.documentId = documentId;
        this.pinned = pinned;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "started photo updating to API job");
        application = (SalesApplication) getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        Map<String, Object> photo = new HashMap<>(1);
        // The photo's pinned field is sent as an int, not as a JSON boolean.
        photo.put("pinned", ObjectConverter.booleanToInt(pinned));
        eorderREST.putPhoto(documentId, photo);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint correctVal = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            MLog.d(LOG_TAG, "shouldReRunOnThrowable, type: " + requestException.getType());
            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy before a
            // delayed retry.
            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob(true);
                return correctVal;
            }else if(requestException.getType() == 4){
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob(true);
                return correctVal;
            }else if(requestException.getType() == 5){
                retryJob(true);
                return correctVal;
            }else if(requestException.getType() == 1) {
                CrashReporter.sendException(throwable);
                // A 404 (HTTP Not Found) ends the job without a retry.
                if (requestException.getStatusCode() == 404){
                    return correctVal;
                }
                // Other type-1 errors are retried with no delay.
                retryJob(false);
                return correctVal;
            }else{
                // Unlisted types retry with a delay and then fall through to the crash report
                // below.
                retryJob(true);
            }
        }
        // Reached for non-request throwables and for unlisted request types.
        CrashReporter.sendException(throwable);
        return correctVal;
    }

    private void retryJob(boolean retryAgain) {
        application.getOrdinaryJobManager().addJob(new UpdatePhotoInApi(documentId, pinned, retryAgain));
    }
}
