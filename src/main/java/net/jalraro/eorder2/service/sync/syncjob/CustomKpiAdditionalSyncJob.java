/*
 * Pulls custom KPIs for the divisions marked for additional sync into the local database, one page
 * per run, and queues a new copy of itself after each page it stores. AdditionalSyncStateHolder is
 * built over the map table DAO and supplies the division ids and a per-class updatedInc. The job
 * requests KPIs from that updatedInc for those divisions, limited to the last 90 days. It then
 * writes them and records the page's highest updatedInc back in the holder. An empty page removes
 * CustomKpiModel from the holder and queues no successor, which ends the chain.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.tables.CustomKpiTable;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class CustomKpiAdditionalSyncJob extends Job {
    private static final String LOG_TAG = CustomKpiAdditionalSyncJob.class.getSimpleName();
    /**
     * Size of the date window in days, counted back from the moment the job runs.
     */
    private static final int MAX_TURNOVER_AGE_IN_DAYS = 90;

    private final SyncJobManager syncJobManager;
    private final SalesApplication application;
    private final ObjectManager objectManager;

    public CustomKpiAdditionalSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        // Priority 990 with a group id taken from the table class; jobs in the same group run one
        // after another in the job queue.
        super(new Params(990).setGroupId(CustomKpiTable.class.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
        objectManager = application.getObjectManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", CustomKpiModel.class.getSimpleName() + " additional sync started");
        // Throws when the device is offline, before any sync state is read; that failure goes
        // through shouldReRunOnThrowable like any other.
        OnlineUtils.assertOnline(application);

        final AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(application.getObjectManager().getHelper().getMapTableDao());
        List<String> divisionsToSyncAdditionally = additionalSyncStateHolder.getDivisionIdsToSyncAdditionally();
        Map<Class, Integer> classToSyncForDivisions = additionalSyncStateHolder.getUpdateIncByClassesForDivisions();

        // With no flagged divisions or no flagged classes there is nothing to fetch, so the job
        // returns without queueing a successor.
        if (divisionsToSyncAdditionally.isEmpty() || classToSyncForDivisions.isEmpty()) {
            return;
        }

        if (!classToSyncForDivisions.containsKey(CustomKpiModel.class)) {
            return;
        }

        // Stored updatedInc for CustomKpiModel, sent as the starting point of the request.
        final int updatedInc = classToSyncForDivisions.get(CustomKpiModel.class);

        Calendar cal = Calendar.getInstance();
        // A run on 1 June gives a fromDate of 3 March with the same time of day, which is 90 days
        // earlier.
        cal.add(Calendar.DAY_OF_MONTH, -MAX_TURNOVER_AGE_IN_DAYS);
        final Date fromDate;
        fromDate = cal.getTime();

        // Unlike the regular KPI job, this call passes true in the position that job uses for
        // showDeleted and restricts the request to the flagged division ids.
        final List<CustomKpiModel> customKpis = objectManager.getEorderREST().getCustomKpis(updatedInc, fromDate, true, divisionsToSyncAdditionally);

        if (Utils.isCollectionEmpty(customKpis)) {
            // An empty page means this class is caught up for the flagged divisions, so it is
            // dropped from the holder and no follow-up job is added.
            additionalSyncStateHolder.removeClassToSyncForDivisions(CustomKpiModel.class);
            return;
        }

        final SQLiteDatabase dbw = objectManager.getHelper().getReadableDatabase();
        // The rows and the new updatedInc are written inside one transaction; if either write
        // throws, setTransactionSuccessful is skipped and endTransaction rolls the transaction
        // back.
        dbw.beginTransactionNonExclusive();
        try {
            objectManager.getHelper().getCustomKpiDao().insertOrReplace(customKpis);
            // Stores the highest updatedInc of this page, which the next job reads as its starting
            // point.
            additionalSyncStateHolder.addClassUpdateIncToSyncForDivisions(CustomKpiModel.class, Entity.getHigtestUpdatedInc(customKpis));
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        // The successor starts again from the holder state and reads the updatedInc that was just
        // stored.
        syncJobManager.addJob(new CustomKpiAdditionalSyncJob(application, syncJobManager));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        boolean shouldRetry;
        if (throwable instanceof RequestException) {
            final RequestException requestException = (RequestException) throwable;
            // A request error of type 5 is passed to the manager straight away, and the retry
            // decision below still applies. Any throwable that is not a RequestException goes to
            // CrashReporter.
            if (requestException.getType() == 5) {
                syncJobManager.onExceptionInJobHappened(requestException);
            }
        } else {
            CrashReporter.sendException(throwable);
        }

        // The decision uses getCurrentRunCount, not the runCount argument. Runs 1 to 4 retry after
        // one second. When the count reaches 5 the manager is told and the job is dropped.
        if (getCurrentRunCount() < 5) {
            shouldRetry = true;
        } else {
            syncJobManager.onExceptionInJobHappened(throwable);
            shouldRetry = false;
        }

        RetryConstraint retryConstraint = new RetryConstraint(shouldRetry);
        if (shouldRetry) {
            retryConstraint.setNewDelayInMs(1000L);
        }
        return retryConstraint;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
