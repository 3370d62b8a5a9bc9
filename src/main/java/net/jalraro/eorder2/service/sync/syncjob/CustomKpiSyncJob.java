/*
 * Downloads every custom KPI page by page into the local database as a chain of jobs, and starts
 * loading the next page before the next job runs. The first job reads the stored updatedInc from
 * UpdateDao. Each later job receives a Parameters object and the shared ContentPreparer from the
 * job before it. A job fetches its page through the preparer with a CustomKpiContentLoader. It
 * writes the KPIs and the page's highest updatedInc in one transaction, hands the next page's
 * loader to the preparer and queues the successor. An empty page disposes of the preparer and
 * queues an OldCustomKpiRemoverJob.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.tool.contentpreparer.ContentLoader;
import net.jalraro.eorder2.tool.contentpreparer.ContentPreparer;
import net.jalraro.eorder2.util.Utils;

/**
 * Downloads custom KPIs as a chain of jobs. Each job hands its ContentPreparer and Parameters to
 * the next. The next page is requested once the current one is written.
 */
public class CustomKpiSyncJob extends BaseSyncJob {
    private static final int MAX_TURNOVER_AGE_IN_DAYS = 90;

    /**
     * Shared by every job of the chain; because they share a group id, the jobs run one after
     * another.
     */
    private final static Params PARAMS = new Params(990).setGroupId(CustomKpiModel.class.getSimpleName());
    private final ContentPreparer contentPreparer;
    private final UpdateDao updateDao;
    private final CustomKpiDao customKpiDao;
    private final Parameters givenParameters;
    private final SQLiteDatabase dbw;
    private final SalesApplication application;
    /**
     * A counter value for each job, so SpeedLogger entries from different jobs in the chain do not
     * mix.
     */
    private final long atomicId = Utils.getLongCounter();

    /**
     * Each job of the chain hands a new instance to the next, with updatedInc advanced after each page.
     */
    private static class Parameters {
        public int updatedInc = 0;
        public Date fromDate = null;
        public boolean showDeleted = false;

        public Parameters() {
        }

        public Parameters(int updatedInc, Date fromDate, boolean showDeleted) {
            this.updatedInc = updatedInc;
            this.fromDate = fromDate;
            this.showDeleted = showDeleted;
        }
    }

    public CustomKpiSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        this(application, syncJobManager, null, null);
    }

    /**
     * The public constructor passes nulls here, which marks the first job of the chain; successors
     * are built with the shared preparer and their own parameters.
     */
    private CustomKpiSyncJob(SalesApplication application, SyncJobManager syncJobManager, ContentPreparer contentPreparer, Parameters givenParameters) {
        super(syncJobManager, PARAMS);
        this.application = application;
        updateDao = application.getObjectManager().getHelper().getUpdateDao();
        customKpiDao = application.getObjectManager().getHelper().getCustomKpiDao();
        dbw = application.getObjectManager().getHelper().getWritableDatabase();
        // Only the first job creates a preparer; later jobs reuse it so they can read the page
        // prepared for them under the class-name key.
        this.contentPreparer = contentPreparer != null ? contentPreparer : new ContentPreparer<ContentPreparerResult>();
        this.givenParameters = givenParameters;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // givenParameters == null means this is the first call, otherwise it is a recurrent call
        MLog.d("SYNC", "CustomKpi sync job started");
        SpeedLogger.getInstance().start(atomicId + ", job, " + CustomKpiModel.class.getSimpleName());
        int updatedInc;
        boolean showDeleted;

        if (givenParameters == null) {
            // The first job resumes from the stored updatedInc and asks for deleted records only
            // when an earlier sync exists; for example, a stored 0 gives showDeleted false.
            updatedInc = updateDao.readUpdatedIncForEntityType(CustomKpiModel.class);
            showDeleted = updatedInc != 0;
        } else {
            updatedInc = givenParameters.updatedInc;
            showDeleted = false;
        }

        Date fromDate = null;
        // A date limit applies only when updatedInc is 0, which is a fresh sync with nothing
        // stored; for example, a run on 1 June gives 3 March.
        if (updatedInc == 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -MAX_TURNOVER_AGE_IN_DAYS);
            fromDate = cal.getTime();
        }

        // Later jobs use the parameters they were given unchanged, so the first job's fromDate and
        // showDeleted carry through the whole chain.
        Parameters params = givenParameters;
        if (params == null) {
            params = new Parameters(updatedInc, fromDate, showDeleted);
        }

        final CustomKpiContentLoader contentLoader = new CustomKpiContentLoader(application.getObjectManager(), params);

        // Request failures inside the loader are returned in result.exception instead of being
        // thrown, so they are rethrown on the next line.
        final ContentPreparerResult result = (ContentPreparerResult) contentPreparer.getContent(CustomKpiModel.class.getSimpleName(), contentLoader);

        // Rethrowing sends the RequestException through the base class retry handling.
        assertException(result.exception);

        final List<CustomKpiModel> customKpis = result.customKpis;

        // Called before prepareContent below queues the next page's loader on the same preparer.
        contentPreparer.cancelAll();

        // An empty page ends the chain. The preparer is disposed because no successor will use it,
        // and removal of old KPIs is queued.
        if (Utils.isCollectionEmpty(customKpis)) {
            contentPreparer.dispose();
            SpeedLogger.getInstance().finish(atomicId + ", job, " + CustomKpiModel.class.getSimpleName());
            syncJobManager.addJob(new OldCustomKpiRemoverJob());
            return;
        }

        // The updatedInc returned for this page becomes the starting point of the next request and
        // the value stored below.
        updatedInc = Entity.getHigtestUpdatedInc(customKpis);
        // The next page gets its own params, so a retry of this job still asks for this page.
        Parameters nextParams = new Parameters(updatedInc, params.fromDate, params.showDeleted);

        SpeedLogger.getInstance().start(atomicId + ", db, " + CustomKpiModel.class.getSimpleName());
        // Storing the new updatedInc together with the rows means a chain that stops here resumes
        // after this page, when a new first job reads the stored value.
        dbw.beginTransactionNonExclusive();
        try {
            updateDao.insertUpdatedInc(CustomKpiModel.class.getSimpleName(), updatedInc);
            customKpiDao.insertOrReplace(customKpis);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
            SpeedLogger.getInstance().finish(atomicId + ", db, " + CustomKpiModel.class.getSimpleName());
        }

        // Preload the next page once the current one is written to the database
        CustomKpiContentLoader contentLoader2 = new CustomKpiContentLoader(application.getObjectManager(), nextParams);
        // Queued under the same key that the successor's getContent reads.
        contentPreparer.prepareContent(CustomKpiModel.class.getSimpleName(), contentLoader2);

        // The successor receives the shared preparer and nextParams, and with them this page's
        // highest updatedInc.
        syncJobManager.addJob(new CustomKpiSyncJob(application, syncJobManager, contentPreparer, nextParams));

        SpeedLogger.getInstance().finish(atomicId + ", job, " + CustomKpiModel.class.getSimpleName());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // The preparer is shared along the chain, so a cancelled job releases it.
        if (contentPreparer != null) {
            contentPreparer.dispose();
        }

        SpeedLogger.getInstance().cancel(atomicId + ", job, " + CustomKpiModel.class.getSimpleName());
    }

    /**
     * Turns the exception captured by the loader back into a thrown exception; a null value means
     * the request succeeded.
     */
    private void assertException(Exception exception) throws Exception {
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Closes this job's timing entry; the base class decides whether to retry.
        SpeedLogger.getInstance().cancel(atomicId + ", job, " + CustomKpiModel.class.getSimpleName());
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    /**
     * Holds either the fetched list or the RequestException caught while fetching.
     */
    private static class ContentPreparerResult {
        public List<CustomKpiModel> customKpis;
        public Exception exception;
    }

    private static class CustomKpiContentLoader implements ContentLoader<ContentPreparerResult> {
        public final ObjectManager objectManager;
        public final Parameters params;
        /**
         * Separate counter value for timing the request and JSON step.
         */
        private final long atomicId = Utils.getLongCounter();

        public CustomKpiContentLoader(ObjectManager objectManager, Parameters params) {
            this.objectManager = objectManager;
            this.params = params;
        }

        @Override
        public ContentPreparerResult loadContent() {
            final ContentPreparerResult result = new ContentPreparerResult();

            try {
                SpeedLogger.getInstance().start(atomicId + ", req/json, " + CustomKpiModel.class.getSimpleName());
                // The last argument is null, so the request is not limited to divisions, unlike
                // the additional sync job.
                result.customKpis = objectManager.getEorderREST().getCustomKpis(params.updatedInc, params.fromDate, params.showDeleted, null);
                SpeedLogger.getInstance().finish(atomicId + ", req/json, " + CustomKpiModel.class.getSimpleName());
            } catch (RequestException e) {
                result.exception = e;
            }
            return result;
        }
    }
}
