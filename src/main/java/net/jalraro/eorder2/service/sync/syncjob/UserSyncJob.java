/*
 * Refreshes the signed-in user's profile from the REST service and applies it locally. Both change
 * checks compare the fetched user with the stored login preferences. They must therefore run
 * before setUserData overwrites those preferences, or neither change would ever be seen. A changed
 * tracking frequency restarts location tracking, and otherwise tracking is just started. A changed
 * agent code clears the agent price lists and deletes their stored sync position. Finally
 * IntercomUtils.initializeUser is called and UserSynced is posted.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.SettingsPreferences;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.eventitem.UserSynced;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.LocationTrackingHelper;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class UserSyncJob extends Job {

    private final SalesApplication application;
    private final SyncJobManager syncJobManager;

    public UserSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        // User jobs get priority 1050, the highest after settings, in their own group User.
        super(new Params(SyncJobPriorities.PRIORITY_USER).setGroupId(User.class.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "User sync job started");
        OnlineUtils.assertOnline(application);

        User onlineUser = application.getObjectManager().getEorderREST().getUser();
        boolean isTrackingInstructionsChanged = isTrackingInstructionsChanged(onlineUser);
        boolean isAgentCodeChanged = isAgentCodeChanged(onlineUser);
        application.getSettings().getLogInPrefs().setUserData(onlineUser);
        saveUserPermissions(onlineUser);

        if (isTrackingInstructionsChanged) {
            new LocationTrackingHelper(application).restartTracking();
        } else {
            new LocationTrackingHelper(application).startTracking();
        }

        if (isAgentCodeChanged) {
            application.getObjectManager().getHelper().getAgentPriceListDao().clear();
            application.getObjectManager().getHelper().getUpdateDao().deleteUpdateIncForEntityType(AgentPriceList.class);
        }

        IntercomUtils.initializeUser(application);

        SmartEventBus.getDefault().post(new UserSynced());
    }

    /**
     * A RequestException of type 5 is reported to the manager at once but is still retried. Any
     * other throwable that is not a RequestException goes to CrashReporter. A run whose count is
     * below 5 is retried after 1000 ms. So failures in runs 1 to 4 are retried, and a failure in
     * run 5 is reported to the manager and dropped, for at most five runs.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        boolean reRun = false;

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            if (requestException.getType() == 5) {
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        } else {
            CrashReporter.sendException(throwable);
        }

        if (getCurrentRunCount() < 5) {
            reRun = true;
        } else {
            syncJobManager.onExceptionInJobHappened(throwable);
        }

        RetryConstraint retryConstraint = new RetryConstraint(reRun);
        if (reRun) {
            retryConstraint.setNewDelayInMs(1000L);
        }

        return retryConstraint;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Tracking counts as changed whenever the stored frequency differs from the fetched one.
     */
    private boolean isTrackingInstructionsChanged(User user) {
        SettingsPreferences settings = application.getSettingsPreferences();
        return application.getLogInPreferences().getUserLocationTrackingFrequency() != user.locationTrackingFrequency;
    }

    /**
     * The codes are compared with Utils.isStringsEqual. Any difference makes onRun clear the agent
     * price lists.
     */
    private boolean isAgentCodeChanged(User onlineUser) {
        String agentCodeOld = application.getLogInPreferences().getUserAgentCode();
        String agentCodeNew = onlineUser.agentCode;
        return !Utils.isStringsEqual(agentCodeOld, agentCodeNew);
    }

    /**
     * Copies the user's create-customer, update-customer and create-product permissions into
     * settings under fixed keys.
     */
    private void saveUserPermissions(User user) {
        SettingsPreferences settings = application.getSettingsPreferences();
        settings.setFunctionAvailability("iscreatingcustomersalowed", user.allowedToCreateClient);
        settings.setFunctionAvailability("isupdatingcustomersallowed", user.allowedToUpdateClient);
        settings.setFunctionAvailability("iscreatingproductallowed", user.allowedToCreateProduct);
    }
}
