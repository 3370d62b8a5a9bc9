/*
 * Background job that has the category DAO create uncategorised categories for products that have
 * none. It needs no network, is not persisted, and a failure is reported to the crash reporter
 * without any retry.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class CategoriseUncategorisedProductsJob extends Job {

    public static final String GROUP = "categories_processing_gr";
    /**
     * Priority 1 and a fixed group id, so two queued instances run one after another rather than
     * side by side.
     */
    private static final Params PARAMS =
            new Params(1).setGroupId(GROUP).setPersistent(false).setRequiresNetwork(false);

    private final SalesApplication application;

    public CategoriseUncategorisedProductsJob(SalesApplication application) {
        super(PARAMS);
        this.application = application;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "CategoriseUncategorisedProductsJob started");
        application.getObjectManager().getHelper().getCategoryDao()
                .createUncategorisedCategoriesForProductsWithoutCategories();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    /**
     * Reports the throwable once and returns false, so the job ends after its first failure.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }
}
