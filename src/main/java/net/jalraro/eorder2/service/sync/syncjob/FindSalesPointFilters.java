/*
 * Recomputes the sales point filter flags from local data. These cover points with reminders, with
 * task results, with tasks and, when the setting is enabled, with expiring tasks. The job needs no
 * network and is not persistent. Failures are reported to CrashReporter and are not retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.tool.SpeedLogger;

public class FindSalesPointFilters extends Job {

    /**
     * Integer.MAX_VALUE is the highest possible priority, so this job is taken ahead of
     * lower-priority jobs waiting in the queue.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(false).setRequiresNetwork(false);

    public FindSalesPointFilters() {
        super(PARAMS);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "FindSalesPointFilters started");

        SpeedLogger.getInstance().start("FindSalesPointFilters");

        final SalesApplication application = (SalesApplication) getApplicationContext().getApplicationContext();

        application.getObjectManager().getHelper().getDocumentDetailsDao().findAndSetSalesPointsWithReminders();

        // The user's id and admin flag scope the task lookups; the manufacturer setting is passed
        // to the tasks lookup.
        final User user = application.getLogInPreferences().getUser();
        final boolean isManufacturer = application.getSettingsPreferences().getSettings().isManufacturerUser;
        application.getObjectManager().getHelper().getSalesPointDao().findAndSetSalesPointsWithTaskResults(user.userId, user.isAdmin);
        application.getObjectManager().getHelper().getSalesPointDao().findAndSetIsSalesPointsWithTasks(null, isManufacturer, user.isAdmin);

        // The setting is a Boolean that can be null. The explicit null check treats null as
        // disabled and avoids an unboxing NullPointerException.
        if (application.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled != null && application.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled)
            application.getObjectManager().getHelper().getSalesPointDao().findAndSetSalesPointsWithExpiringTasks();

        SpeedLogger.getInstance().finish("FindSalesPointFilters");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Each failure is sent to CrashReporter, and the job is then dropped.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
