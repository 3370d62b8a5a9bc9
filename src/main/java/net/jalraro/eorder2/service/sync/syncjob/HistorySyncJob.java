/*
 * Pulls history records from the server page by page and applies them to local documents, using
 * the same chained-job and shared-preparer scheme as the photo sync. Each page is split by its
 * deleted flag. Records not marked deleted become document details, pinned photo states, closed
 * task results and revaluation updates. Records marked deleted remove local documents by object
 * id. All of this commits with the page's highest counter in one transaction. Rejected
 * revaluations of the current user are gathered in the application's data-holder map. An empty
 * page ends the chain, removes sent documents older than 200 days and disposes the preparer.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.ClientPhotoDocumentDao;
import net.jalraro.eorder2.data.dao.DocumentDetailsDao;
import net.jalraro.eorder2.data.dao.RevaluationDocumentDao;
import net.jalraro.eorder2.data.dao.RevaluationSupervisorDao;
import net.jalraro.eorder2.data.dao.TaskResultDao;
import net.jalraro.eorder2.data.dao.TaskResultDocumentDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.tool.contentpreparer.ContentLoader;
import net.jalraro.eorder2.tool.contentpreparer.ContentPreparer;
import net.jalraro.eorder2.util.DocumentRemoveHelper;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.HistoryUtils;
import net.jalraro.eorder2.util.Utils;

public class HistorySyncJob extends BaseSyncJob {

    private final SalesApplication application;
    /**
     * Kept so every follow-up job applies the same user filter as the first.
     */
    private final HistorySyncInstructions instructions;
    private final SQLiteDatabase dbw;
    private final UpdateDao updateDao;
    private final DocumentDetailsDao documentDetailsDao;
    private final ClientPhotoDocumentDao clientPhotoDocumentDao;
    private final TaskResultDocumentDao taskResultDocumentDao;
    private final TaskResultDao taskResultDao;
    private final RevaluationDocumentDao revaluationDocumentDao;
    private final RevaluationSupervisorDao revaluationSupervisorDao;
    private final Parameters givenParameters;

    private final ContentPreparer<ContentPreparerResult> contentPreparer;

    //how many days back history is requested on the initial sync
    public static final int MAX_HISTORY_AGE_IN_DAYS = 100;
    /**
     * Chosen instead of 100 days when the settings mark the user as a manufacturer user.
     */
    public static final int MAX_HISTORY_AGE_IN_DAYS_FOR_MANUFACTURERS = 14;

    private static final int DELETE_HISTORY_OLDER_THAN_DAYS = 200;

    public HistorySyncJob(SalesApplication application, SyncJobManager syncJobManager, HistorySyncInstructions instructions) {
        // Starts a new chain: a fresh preparer is created and the stored counter is read in onRun.
        this(application, syncJobManager, null, instructions, null);
    }

    private HistorySyncJob(SalesApplication application, SyncJobManager syncJobManager, ContentPreparer<ContentPreparerResult> contentPreparer, HistorySyncInstructions instructions, Parameters givenParameters) {

        // Priority 200, grouped under the History class name for this chain.
        super(syncJobManager, new Params(200).setGroupId(History.class.getSimpleName()));

        this.application = application;

        updateDao = application.getObjectManager().getHelper().getUpdateDao();
        documentDetailsDao = application.getObjectManager().getHelper().getDocumentDetailsDao();
        clientPhotoDocumentDao = application.getObjectManager().getHelper().getClientPhotoDocumentDao();
        taskResultDocumentDao = application.getObjectManager().getHelper().getTaskResultDocumentDao();
        taskResultDao = application.getObjectManager().getHelper().getTaskResultDao();
        revaluationDocumentDao = application.getObjectManager().getHelper().getRevaluationDocumentDao();
        revaluationSupervisorDao = application.getObjectManager().getHelper().getRevaluationSupervisorDao();
        dbw = application.getObjectManager().getHelper().getWritableDatabase();

        this.contentPreparer = contentPreparer != null ? contentPreparer : new ContentPreparer<>();
        this.givenParameters = givenParameters;
        this.instructions = instructions;
    }

    @Override
    public void onRun() throws Throwable {

        MLog.d("SYNC", "History sync job started");
        SpeedLogger.getInstance().start(History.class.getSimpleName());

        //init initial params
        final Parameters params;

        if(givenParameters == null){

            params = new Parameters();
            params.updatedInc = updateDao.readUpdatedIncForEntityType(History.class);

        }else{
            params = givenParameters;
        }

        /////////////////////////////////////////////////////////////////////
        int maxAgeInDays = application.getSettingsPreferences().getSettings().isManufacturerUser ? MAX_HISTORY_AGE_IN_DAYS_FOR_MANUFACTURERS : MAX_HISTORY_AGE_IN_DAYS;
        //read data depending on update counter
        /////////////////////////////////////////////////////////////////////
        final Parameters nextParams;
        {
            // Only a fresh chain with a stored counter of zero gets a date window. A resumed chain
            // leaves fromDate null and relies on the counter; follow-ups copy whatever fromDate
            // the first page had.
            if(givenParameters == null && params.updatedInc == 0){

                //means initial
                //load maxAgeInDays old data, then paginate
                final Calendar calendar = Calendar.getInstance();
                // Example: with 100 days, fromDate becomes the current time 100 days ago.
                calendar.add(Calendar.DATE, -1 * maxAgeInDays);

                params.fromDate = calendar.getTime();
            }

            // Set again on every run, including follow-ups, even though nextParams already carries
            // the same values.
            params.syncOnlyUserHistory = instructions.syncOnlyUserHistory;
            // Concatenating with an empty string turns the id into the text form the loader sends.
            params.userId = application.getSettings().getLogInPrefs().getUserId() + "";

            final HistoryContentLoader contentLoader = new HistoryContentLoader(application.getObjectManager(), params);
            ContentPreparerResult responseData = contentPreparer.getContent(History.class.getSimpleName(), contentLoader);

            assertException(responseData.exception);

            //separate response data to deleted and non deleted histories.
            //object ids of deleted histories are used to remove their documents
            final EntityUtils.SeparatedEntitiesByDeletedValue separatedEntities = EntityUtils.separateEntitiesByDeletedValue(responseData.history);
            final List<History> nonDeletedHistory = separatedEntities.nonDeletedEntities;
            final List<String> sentDocumentIds = HistoryUtils.getObjectIds(separatedEntities.deletedEntities);

            contentPreparer.cancelAll();

            //response may have empty collection.
            //it means we have received all page sync
            if(Utils.isCollectionEmpty(responseData.history)){

                onAllPagesSyncFinished();

                contentPreparer.dispose();

                SpeedLogger.getInstance().finish(History.class.getSimpleName());

                return;
            }

            //determine new latest update
            //prepare new params
            {
                // The highest counter in this page becomes the cursor. The next loader and the
                // next job share a new params object, so this job's params still point at this page.
                final int latestUpdateInc = HistoryUtils.getHighestUpdatedInc(responseData.history);
                nextParams = new Parameters(latestUpdateInc, params.fromDate);
                nextParams.syncOnlyUserHistory = params.syncOnlyUserHistory;
                nextParams.userId = params.userId;
            }

            //prepare opened document details
            {
                //response may contain history with kind "unknown"
                //we should handle this and avoid making such DocumentDetails
                HistoryUtils.removeHistoriesWithUnknownTypes(nonDeletedHistory);
            }
            final List<IDocumentDetails> openedDocumentDetails = HistoryUtils.makeDocumentDetailsFromHistory(nonDeletedHistory);

            //prepare opened history photo document details
            final Map pinnedDocumentDetails = HistoryUtils.getPinnedMapByKind(nonDeletedHistory, "photo");

            //prepare closed task result document details
            final List<String> closedTaskResults = HistoryUtils.getClosedDocumentIdsByKind(nonDeletedHistory, "taskresult");

            //prepare opened revaluation document details
            final List<History> revaluationHistories = HistoryUtils.getHistoriesWithKind(nonDeletedHistory, "revaluation");

            //determine by documentStatus "REJECTED" rejected history
            final List<String> rejectedRevs = getDocumentIdsThatWereRejected(revaluationHistories);
            // The shared list is appended to, not replaced, so ids from earlier pages stay. This
            // happens before the transaction, so it does not depend on the commit.
            if(Utils.isCollectionEmpty(rejectedRevs) == false){

                List<String> rejectedIds = (List<String>) application.getDataHolderMap().get("rejected_rev_ids");
                if(rejectedIds == null){
                    rejectedIds = new ArrayList<>();
                }
                rejectedIds.addAll(rejectedRevs);

                application.getDataHolderMap().put("rejected_rev_ids", rejectedIds);
            }

            //insert/delete into db in transaction
            final int latestUpdatedInc = nextParams.updatedInc;
            // The counter, the inserts, the closings, the revaluation updates and the removals
            // commit together; a throw in any of them rolls all of them back and the counter stays
            // on this page.
            dbw.beginTransactionNonExclusive();

            try{

                //insert update info
                updateDao.insertUpdatedInc(History.class.getSimpleName(), latestUpdatedInc);

                //insert content
                {
                    documentDetailsDao.insertOrReplace(openedDocumentDetails, true);
                    clientPhotoDocumentDao.updatePinnedStates(pinnedDocumentDetails);
                }

                //close task results
                {
                    taskResultDocumentDao.closeTaskResultDocuments(closedTaskResults);
                    taskResultDao.closeTaskResults(closedTaskResults);
                }

                //update revaluation documents
                {
                    revaluationDocumentDao.updateRevaluationsByHistories(revaluationHistories);
                }

                //remove documents of deleted histories
                new DocumentRemoveHelper(application.getObjectManager().getHelper())
                        .removeDocumentsByObjectIds(sentDocumentIds);

                dbw.setTransactionSuccessful();

            }finally {

                dbw.endTransaction();
            }

            //load next
            {
                final HistoryContentLoader nextContentLoader = new HistoryContentLoader(application.getObjectManager(), nextParams);

                // Requests the next page after this page is written, so a failed write is
                // retried against this page.
                contentPreparer.prepareContent(History.class.getSimpleName(), nextContentLoader);
            }
        }
        /////////////////////////////////////////////////////////////////////
        //loading next page
        {
            // Enqueued only after the commit, with the shared preparer, the same instructions and
            // the advanced cursor.
            final HistorySyncJob nextJob = new HistorySyncJob(application, syncJobManager, contentPreparer, instructions, nextParams);
            syncJobManager.addJob(nextJob);
        }

        SpeedLogger.getInstance().finish(History.class.getSimpleName());
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

        if(contentPreparer != null){
            // Drops the chain's prefetched page, since no follow-up job will read it.
            contentPreparer.dispose();
        }

        SpeedLogger.getInstance().cancel(History.class.getSimpleName());
    }

    /**
     * Collects the object ids of revaluations whose status equals "REJECTED", which list at least
     * one supervisor, and whose userId equals the logged-in user's id as text. An empty input
     * gives an empty list.
     */
    private List<String> getDocumentIdsThatWereRejected(Collection<History> revaluationHistories) {

        String userId = application.getLogInPreferences().getUserId() + "";
        List<String> objectIdsOfRejected = new ArrayList<>();
        for(History history: revaluationHistories){
            if(Utils.isStringsEqual(history.header.documentStatus, "REJECTED")
                    && !Utils.isCollectionEmpty(history.header.supervisors)
                    && history.userId.equals(userId) ){

                //if added supervisor
                objectIdsOfRejected.add(history.objectId);
            }
        }

        return objectIdsOfRejected;
    }

    /**
     * History is read page by page until the server responds without history data.
     * Called when all pages are synced.
     */
    private void onAllPagesSyncFinished() {

        //remove old documents
        {
            //remove document that are sent and older than DELETE_HISTORY_OLDER_THAN_DAYS
            {
                DocumentRemoveHelper documentRemoveHelper = new DocumentRemoveHelper(application.getObjectManager().getHelper());
                // Uses the 200-day cutoff, not the request window, so documents older than the
                // window but younger than 200 days stay.
                documentRemoveHelper.removeSentDocumentsOlderThan(DELETE_HISTORY_OLDER_THAN_DAYS);
            }
        }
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

        // The timing session is cancelled on every failure; BaseSyncJob decides whether to retry.
        SpeedLogger.getInstance().cancel(History.class.getSimpleName());

        RetryConstraint rc = super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
        return rc;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /// Used to get pages
    ////////////////////////////////////////////////////////////////////////////////////
    private static class HistoryContentLoader implements ContentLoader<ContentPreparerResult>{

        public final ObjectManager objectManager;
        public final Parameters params;

        public HistoryContentLoader(ObjectManager objectManager, Parameters params) {
            this.objectManager = objectManager;
            this.params = params;
        }

        @Override
        public ContentPreparerResult loadContent() {

            ContentPreparerResult result = new ContentPreparerResult();

            try {

                //recognize userId
                final String givenUserId = params.syncOnlyUserHistory? params.userId: null;

                result.history = objectManager.getEorderREST().getHistory(
                        params.fromDate,
                        params.updatedInc,
                        null,
                        givenUserId //userId
                );

            } catch (RequestException e) {
                // Only RequestException is captured; other exceptions leave loadContent uncaught.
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
         * The raw page, deleted records included; null when the call throws.
         */
        public List<History> history;
        public Exception exception;
    }

    /**
     * The page asked for by one job and its loaders. The follow-up job gets a new instance.
     */
    private static class Parameters {

        /**
         * fromDate is null for a resumed chain, userId and syncOnlyUserHistory are copied from run
         * to run, and updatedInc is the cursor that advances with each page.
         */
        Date fromDate;
        String userId;
        boolean syncOnlyUserHistory;
        int updatedInc;

        public Parameters(){}

        public Parameters(int updatedInc, Date fromDate) {
            this.updatedInc = updatedInc;
            this.fromDate = fromDate;
        }
    }

    /**
     * Helps to configure HistorySyncJob
     */
    public static class HistorySyncInstructions {

        /**
         * False by default, which syncs all users' history.
         */
        public boolean syncOnlyUserHistory = false;

        /**
         * Returns the same object so calls can be chained while building the instructions.
         */
        public HistorySyncInstructions setSyncOnlyUserHistory(boolean value){

            this.syncOnlyUserHistory = value;
            return this;
        }
    }
}
