/*
 * Deletes custom KPI records older than a cutoff set 100 days before the moment the job runs,
 * using CustomKpiDao on the main database. The job needs no network, is not persisted, and reports
 * any failure without retrying.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.misc.CrashReporter;

public class OldCustomKpiRemoverJob extends Job
{
    /**
     * Age limit in days used to compute the KPI cutoff.
     */
    private static final int MAX_TURNOVER_AGE_IN_DAYS = 100;

    public OldCustomKpiRemoverJob()
    {
        super(PARAMS);
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun()
        throws Throwable
    {
        SalesApplication application = (SalesApplication) getApplicationContext().getApplicationContext();
        CustomKpiDao customKpiDao = application.getObjectManager().getHelper().getCustomKpiDao();
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls across month and year boundaries, so the cutoff is exactly 100 days
        // earlier, at the same time of day.
        calendar.add(Calendar.DAY_OF_MONTH, -MAX_TURNOVER_AGE_IN_DAYS);
        customKpiDao.deleteKpisOlderThan(calendar.getTime());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // Failures go to the crash reporter, and no retry is requested.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }

    private static final Params PARAMS = new Params(1)
        .setRequiresNetwork(false)
        .setPersistent(false);
}
