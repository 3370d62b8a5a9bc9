/*
 * Recomputes the task-related flags on sales points in the local database, then posts the
 * TASK_FLAGS_CHANGED string on the event bus so listeners can refresh. The job is persistent,
 * needs no network, and uses its own "_register" group, so runs of this job execute one after
 * another. The "has tasks" flags are always updated. The "task results" flags are updated only
 * when isTaskResult is set, and the "expiring tasks" flags only when that setting is enabled.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.misc.SmartEventBus;

public class TaskFlagChangeJob extends Job {

    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(false)
            .setGroupId(TaskModel.class.getSimpleName() + "_register");

    /**
     * The event posted is this string itself, so subscribers match on this constant.
     */
    public static final String TASK_FLAGS_CHANGED = "TASK_FLAGS_CHANGED";

    private final List<String> salespointIds;
    private final boolean isManufacturer;
    private final boolean isAdmin;
    private final int userId;
    private final boolean isTaskResult;

    public TaskFlagChangeJob(List<String> salesPointIds, boolean isManufacturer, boolean isAdmin, int userId, boolean isTaskResult) {
        super(PARAMS);
        this.salespointIds = salesPointIds;
        this.isManufacturer = isManufacturer;
        this.isAdmin = isAdmin;
        this.userId = userId;
        this.isTaskResult = isTaskResult;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        SalesApplication application = (SalesApplication) getApplicationContext();
        application.getObjectManager().getHelper().getSalesPointDao().findAndSetIsSalesPointsWithTasks(salespointIds, isManufacturer, isAdmin);
        // The results flags depend on userId, which the plain task flags do not use.
        if (isTaskResult) {
            application.getObjectManager().getHelper().getSalesPointDao().findAndSetIsSalesPointsWithTaskResults(salespointIds, userId, isAdmin);
        }
        // The Boolean setting is null-checked before unboxing. A null value counts as disabled.
        if (application.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled != null &&
                application.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled) {
            application.getObjectManager().getHelper().getSalesPointDao().findAndSetSalesPointsWithExpiringTasks();
        }
        SmartEventBus.getDefault().post(TASK_FLAGS_CHANGED);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
