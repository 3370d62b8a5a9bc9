/*
 * Sends the location pinned for one sales point to the server and reports the outcome. On success
 * onRun records the pinning state as FINISHED_SUCCESS, posts a SalesPointLocationPinStatus event
 * with true, and shows a short toast. checkAsFailed does the reverse: it resets the state to
 * NOT_STARTED and posts false. On failure, shouldReRunOnThrowable either fails at once, enqueues a
 * delayed copy, or lets the queue rerun the same job after 1 s until the run count reaches 15. All
 * these jobs share the group sp_loc_reg, so location updates run one at a time.
 */
package net.jalraro.eorder2.worker.job;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.SalesPointLocationPinStatus;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.helper.SalesPointLocationPinState;
import net.jalraro.eorder2.helper.SalesPointLocationPinningStatePreferences;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;

public class UpdateSalesPointLocationInApi extends Job {

    private final static String LOG_TAG = UpdateSalesPointLocationInApi.class.getSimpleName();
    private final SmartLocation location;
    private final String salesPointId;
    /**
     * 60 000 ms, the wait before a re-enqueued copy may run.
     */
    private static final long DEFAULT_DELAY = 60*1000;
    /**
     * Assigned in onRun and read when the error handler enqueues a delayed copy.
     */
    private SalesApplication application;

    /**
     * Entry point with no delay, at priority 550.
     */
    protected UpdateSalesPointLocationInApi(String salesPointId, SmartLocation location) {
        super(new Params(550).setGroupId("sp_loc_reg").setRequiresNetwork(true).setPersistent(true));
        this.salesPointId = salesPointId;
        this.location = location;
    }

    /**
     * Used only for re-enqueued copies; delay is always DEFAULT_DELAY here.
     */
    private UpdateSalesPointLocationInApi(String salesPointId, SmartLocation location, long delay) {
        super(new Params(550).setGroupId("sp_loc_reg").setRequiresNetwork(true).setPersistent(true).setDelayMs(delay));
        this.salesPointId = salesPointId;
        this.location = location;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "UpdateSalesPointLocationInApi onRun");
        EorderREST eorderREST = ((SalesApplication) getApplicationContext()).getObjectManager().getEorderREST();
        application = (SalesApplication) getApplicationContext();
        Map<String, Object> locationMap = new HashMap<>(1);
        locationMap.put("location", location);

        eorderREST.putSalesPoint(salesPointId, locationMap);

        // Recorded only after putSalesPoint returns; if it throws, the error handler sets the
        // state instead.
        new SalesPointLocationPinningStatePreferences(getApplicationContext()).setSalesPointPinningState(salesPointId, SalesPointLocationPinState.FINISHED_SUCCESS);

        SmartEventBus.getDefault().post(new SalesPointLocationPinStatus(salesPointId, true));

        // Toast needs a thread with a Looper, and onRun runs off the main thread, so the toast
        // is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.gps_pinned), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if(throwable instanceof RequestException){
            RequestException exception = (RequestException) throwable;

            // Types 4 and 2 and a 404 end the pinning as failed with no retry. For 4 and 2 the job
            // manager is also stopped and the account marked unhealthy.
            if(exception.getType() == 4
                    || exception.getType() == 2
                    || exception.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {

                if(exception.getType() == 4 || exception.getType() == 2) {
                    SalesApplication application = (SalesApplication) getApplicationContext();
                    application.getOrdinaryJobManager().stop();
                    application.getStatePreferences().setAccountHealthy(false);
                }
                checkAsFailed();
            }else{
                CrashReporter.sendException(throwable);

                // A 500 is retried as a new job after DEFAULT_DELAY, and this instance is dropped.
                if(exception.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    application.getOrdinaryJobManager().addJob(new UpdateSalesPointLocationInApi(salesPointId, location, DEFAULT_DELAY));
                }else if (exception.getCause() != null && exception.getCause().getCause() != null && exception.getCause().getCause() instanceof  UnknownHostException) {
                    application.getOrdinaryJobManager().addJob(new UpdateSalesPointLocationInApi(salesPointId, location, DEFAULT_DELAY));
                } else {
                    // Any other request error is rerun by the queue itself after 1 s. Once the run
                    // count reaches 15, the pinning is marked failed instead.
                    if (getCurrentRunCount() < 15) {
                        RetryConstraint retryConstraintDelayed = new RetryConstraint(true);
                        retryConstraintDelayed.setNewDelayInMs(1000L);
                        return retryConstraintDelayed;
                    }
                    checkAsFailed();
                }
            }
        }else{
            CrashReporter.sendException(throwable);
            // Errors other than RequestException follow the same rule: 1 s reruns, capped at a run
            // count of 15.
            if(getCurrentRunCount()<15) {
                RetryConstraint retryConstraintDelayed = new RetryConstraint(true);
                retryConstraintDelayed.setNewDelayInMs(1000L);
                return retryConstraintDelayed;
            }
            checkAsFailed();
        }

        return retryConstraint;
    }

    private void checkAsFailed() {
        // Resets the stored state and posts false, so listeners learn this attempt ended without
        // success.
        new SalesPointLocationPinningStatePreferences(getApplicationContext()).setSalesPointPinningState(salesPointId, SalesPointLocationPinState.NOT_STARTED);
        SmartEventBus.getDefault().post(new SalesPointLocationPinStatus(salesPointId, false));
    }
}
