/*
 * Pulls history photos from the server into the local database one page per job run, and chains
 * follow-up jobs until the server returns an empty page. The first job of a chain builds its
 * request from the stored update counter and a date window. Each run takes its page from the
 * ContentPreparer, writes the photos and the page's highest counter in one transaction, starts
 * prefetching the next page, and enqueues a follow-up job. The follow-up reuses the same preparer
 * and gets a new Parameters object. An empty page ends the chain: the preparer is disposed and
 * local photos older than 200 days are deleted.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.HistoryPhotoDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.tool.contentpreparer.ContentLoader;
import net.jalraro.eorder2.tool.contentpreparer.ContentPreparer;
import net.jalraro.eorder2.util.Utils;

public class HistoryPhotoSyncJob extends BaseSyncJob {

    private final SalesApplication application;
    private final SQLiteDatabase dbw;
    private final UpdateDao updateDao;
    private final HistoryPhotoDao historyPhotoDao;
    /**
     * Null for a job built through the public constructor, which marks the start of a chain;
     * follow-up jobs receive the Parameters of the page they must fetch.
     */
    private final Parameters givenParameters;

    /**
     * Shared by every job of one chain, so the page prefetched by one run is read by the next;
     * only the run that ends the chain or a cancel disposes it.
     */
    private final ContentPreparer<ContentPreparerResult> contentPreparer;

    //how many days back history photos are requested on the first page
    private static final int MAX_HISTORY_PHOTOS_AGE_IN_DAYS = 30;
    /**
     * Chosen instead of the 30-day window when the settings mark the user as a manufacturer user.
     */
    private static final int MAX_HISTORY_PHOTOS_AGE_IN_DAYS_FOR_MANUFACTURERS = 7;

    /**
     * Age cutoff for local deletion when the chain ends; it is independent of the request window
     * above.
     */
    private static final int DELETE_HISTORY_OLDER_THAN_DAYS = 200;

    public HistoryPhotoSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        // Starts a new chain: the null preparer makes the private constructor create a fresh one,
        // and the null parameters make onRun read the stored counter.
        this(application, syncJobManager, null, null);
    }

    private HistoryPhotoSyncJob(SalesApplication application, SyncJobManager syncJobManager, ContentPreparer<ContentPreparerResult> contentPreparer, Parameters givenParameters) {

        // Priority 180, grouped under the HistoryPhoto class name, so jobs of this chain share one
        // job-queue group.
        super(syncJobManager, new Params(180).setGroupId(HistoryPhoto.class.getSimpleName()));

        this.application = application;

        updateDao = application.getObjectManager().getHelper().getUpdateDao();
        historyPhotoDao = application.getObjectManager().getHelper().getHistoryPhotoDao();
        dbw = application.getObjectManager().getHelper().getWritableDatabase();

        // Follow-up jobs pass in the preparer of the previous run so its prefetched page is not
        // lost.
        this.contentPreparer = contentPreparer != null ? contentPreparer : new ContentPreparer<>();
        this.givenParameters = givenParameters;
    }

    @Override
    public void onRun() throws Throwable {

        MLog.d("SYNC", "HistoryPhoto sync job started");
        SpeedLogger.getInstance().start(HistoryPhoto.class.getSimpleName());

        //init initial params
        final Parameters params;

        if(givenParameters == null){

            params = new Parameters();
            // A value above zero is treated below as a resumed sync rather than an initial one.
            params.updatedInc = updateDao.readUpdatedIncForEntityType(HistoryPhoto.class);

        }else{
            params = givenParameters;
        }

        /////////////////////////////////////////////////////////////////////
        int maxAgeInDays = application.getSettingsPreferences().getSettings().isManufacturerUser ? MAX_HISTORY_PHOTOS_AGE_IN_DAYS_FOR_MANUFACTURERS : MAX_HISTORY_PHOTOS_AGE_IN_DAYS;
        //read data depending on update counter
        /////////////////////////////////////////////////////////////////////
        final Parameters nextParams;
        {
            final Calendar calendar = Calendar.getInstance();
            // Example: with the 30-day window, fromDate becomes the current time 30 days ago.
            // Follow-up pages keep the fromDate of the first page.
            calendar.add(Calendar.DATE, -1 * maxAgeInDays);

            //parameters of following pages are kept as they were
            if(givenParameters == null){

                params.fromDate = calendar.getTime();

                // Only a stored counter of zero or less counts as the initial call, where
                // showDeleted is false; otherwise null is sent.
                if(params.updatedInc > 0){
                    //means not the initial call
                    params.showDeleted = null;

                }else{
                    //it is initial call
                    //so we shouldn't get deleted elements
                    params.showDeleted = false;
                }
            }

            final HistoryPhotoContentLoader contentLoader = new HistoryPhotoContentLoader(application.getObjectManager(), params);
            // The same key is passed to prepareContent at the end of the run, which ties this read
            // to the previous run's prefetch.
            ContentPreparerResult responseData = contentPreparer.getContent(HistoryPhoto.class.getSimpleName(), contentLoader);

            // A RequestException caught by the loader is rethrown here. The job then fails before
            // anything is written and goes through shouldReRunOnThrowable.
            assertException(responseData.exception);

            List<HistoryPhoto> historyPhotos = responseData.historyPhotos;

            contentPreparer.cancelAll();

            // An empty page means nothing newer than the counter remains. The run returns without
            // enqueuing a follow-up, which ends the chain.
            if(Utils.isCollectionEmpty(historyPhotos)){

                contentPreparer.dispose();

                //also remove history photos that are older than DELETE_HISTORY_OLDER_THAN_DAYS days
                {
                    final Calendar deletedBeforeDate = Calendar.getInstance();
                    // Example: with 200 days, photos dated before the current time minus 200 days
                    // are removed.
                    deletedBeforeDate.add(Calendar.DATE, -1 * DELETE_HISTORY_OLDER_THAN_DAYS);
                    final Date deletedBeforeDateObj = deletedBeforeDate.getTime();

                    historyPhotoDao.deleteHistoryPhotosOlderThanDate(deletedBeforeDateObj);
                }

                SpeedLogger.getInstance().finish(HistoryPhoto.class.getSimpleName());

                return;
            }

            // The highest counter in this page becomes the cursor for the next request. The next
            // loader and the next job get a new params object, so this job's params still point at
            // this page.
            final int latestUpdateInc = Entity.getHigtestUpdatedInc(historyPhotos);
            nextParams = new Parameters(latestUpdateInc, params.fromDate, params.showDeleted);

            // The page is still written and the chain continues with this counter; the unexpected
            // value is only reported.
            if(latestUpdateInc <= 0){
                CrashReporter.sendException(new IllegalStateException("Asking Second Page Of historyPhotos with updatedInc: " + latestUpdateInc));
            }

            // The counter and the photos commit together, so the counter never advances past
            // photos that were not stored. A throw skips setTransactionSuccessful, and
            // endTransaction rolls both back.
            dbw.beginTransactionNonExclusive();

            try{

                //insert update info
                updateDao.insertUpdatedInc(HistoryPhoto.class.getSimpleName(), latestUpdateInc);

                //insert content
                historyPhotoDao.insertOrReplace(historyPhotos);

                dbw.setTransactionSuccessful();

            }finally {

                dbw.endTransaction();
            }

            final HistoryPhotoContentLoader nextContentLoader = new HistoryPhotoContentLoader(application.getObjectManager(), nextParams);

            // The next page is requested after this page is written, so a failed write is retried
            // against this page.
            contentPreparer.prepareContent(HistoryPhoto.class.getSimpleName(), nextContentLoader);
        }
        /////////////////////////////////////////////////////////////////////
        //loading next page
        {
            // Enqueued only after the commit. Because its parameters are non-null, the follow-up
            // skips the counter read and the date set-up.
            final HistoryPhotoSyncJob nextJob = new HistoryPhotoSyncJob(application, syncJobManager, contentPreparer, nextParams);
            syncJobManager.addJob(nextJob);
        }

        SpeedLogger.getInstance().finish(HistoryPhoto.class.getSimpleName());
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

        // Disposing drops the chain's prefetched page, since no follow-up job will read it.
        if(contentPreparer != null){
            contentPreparer.dispose();
        }

        SpeedLogger.getInstance().cancel(HistoryPhoto.class.getSimpleName());
    }

    /**
     * Rethrows the loader's exception unchanged; a null exception means the page loaded.
     */
    private void assertException(Exception e) throws Exception {

        if(e != null){
            throw e;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // The timing session is cancelled on every failure; the retry decision itself is left to
        // BaseSyncJob.
        SpeedLogger.getInstance().cancel(HistoryPhoto.class.getSimpleName());

        RetryConstraint rc = super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
        return rc;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /// Used to get pages
    ////////////////////////////////////////////////////////////////////////////////////
    private static class HistoryPhotoContentLoader
        implements ContentLoader<ContentPreparerResult>
    {
        public final ObjectManager objectManager;
        public final Parameters params;

        public HistoryPhotoContentLoader(ObjectManager objectManager, Parameters params) {
            this.objectManager = objectManager;
            this.params = params;
        }

        @Override
        public ContentPreparerResult loadContent() {

            ContentPreparerResult result = new ContentPreparerResult();

            try {
                result.historyPhotos = objectManager.getEorderREST().getHistoryPhotos(
                        params.fromDate,
                        params.updatedInc,
                        params.showDeleted);

            } catch (RequestException e) {
                result.exception = e;
            }

            return result;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /// Inner classes
    ////////////////////////////////////////////////////////////////////////////////////
    private static class ContentPreparerResult{

        /**
         * Set by a successful REST call; left null when the call throws.
         */
        public List<HistoryPhoto> historyPhotos;
        /**
         * Holds the caught RequestException; null on success.
         */
        public Exception exception;
    }

    /**
     * The page asked for by one job and its loaders. The follow-up job gets a new instance.
     */
    private static class Parameters {

        /**
         * fromDate is fixed for the whole chain, updatedInc advances with each page, and
         * showDeleted is false for a chain that started from zero and null otherwise.
         */
        Date fromDate;
        Boolean showDeleted;
        int updatedInc;

        public Parameters(){}

        public Parameters(int updatedInc, Date fromDate, Boolean showDeleted) {
            this.updatedInc = updatedInc;
            this.fromDate = fromDate;
            this.showDeleted = showDeleted;
        }
    }
}
