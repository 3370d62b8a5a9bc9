/*
 * Downloads tasks into the local database one page per job. A run takes its start position from
 * UpdateDao, or from the Parameters handed over by the previous job. It loads active and archived
 * tasks above that position through a ContentPreparer. It then stores the tasks, the new position
 * and the removal of deleted tasks' documents in one transaction. Next it asks the preparer to
 * start loading the following page and queues a new job that shares this preparer, so that job's
 * getContent uses the same key as the prefetch. The chain stops at the first empty page.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.TaskDao;
import net.jalraro.eorder2.data.dao.TaskDocumentDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.tool.contentpreparer.ContentLoader;
import net.jalraro.eorder2.tool.contentpreparer.ContentPreparer;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.TaskModelUtils;
import net.jalraro.eorder2.util.Utils;

public class TasksSyncJob extends BaseSyncJob {

    private final UpdateDao updateDao;
    private final TaskDao taskDao;
    private final TaskDocumentDao taskDocumentDao;
    private final ContentPreparer contentPreparer;
    private final Parameters givenParameters;
    private final SQLiteDatabase dbw;
    private final SalesApplication application;

    public TasksSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        this(application, syncJobManager, null, null);
    }

    /**
     * The public constructor passes nulls here. A null preparer is replaced by a fresh
     * ContentPreparer, and null parameters mark the first job of a chain, which reads its position
     * from the database in onRun.
     */
    private TasksSyncJob(SalesApplication application, SyncJobManager syncJobManager, ContentPreparer contentPreparer, Parameters givenParameters) {
        // Tasks get priority 720 and the group TaskModel. The queue runs jobs of one group one at
        // a time, so a follow-up page never runs alongside the job that queued it.
        super(syncJobManager, new Params(SyncJobPriorities.PRIORITY_TASK).setGroupId(TaskModel.class.getSimpleName()));

        this.application = application;
        this.updateDao = application.getObjectManager().getHelper().getUpdateDao();
        this.taskDao = application.getObjectManager().getHelper().getTaskDao();
        this.taskDocumentDao = application.getObjectManager().getHelper().getTaskDocumentDao();
        this.dbw = application.getObjectManager().getHelper().getWritableDatabase();
        this.contentPreparer = contentPreparer == null ? new ContentPreparer() : contentPreparer;
        this.givenParameters = givenParameters;
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "Task sync job started");
        SpeedLogger.getInstance().start(TaskModel.class.getSimpleName());
        int updatedInc;
        boolean showDeleted;
        // Only the first job of a chain reads the stored position. Deleted tasks are requested
        // only once a sync has already happened: a stored 0 gives showDeleted false, while a
        // stored 135 gives true.
        if (givenParameters == null) {
            updatedInc = updateDao.readUpdatedIncForEntityType(TaskModel.class);
            showDeleted = updatedInc > 0;
        } else {
            updatedInc = givenParameters.updatedInc;
            showDeleted = givenParameters.showDeleted;
        }
        Parameters params = givenParameters == null ? new Parameters(updatedInc, showDeleted) : givenParameters;
        TasksContentLoader contentLoader = new TasksContentLoader(application.getObjectManager(), params);
        // The cast holds because TasksContentLoader always returns a ContentPreparerResult.
        ContentPreparerResult result = (ContentPreparerResult) contentPreparer.getContent(TaskModel.class.getSimpleName(), contentLoader);
        // A RequestException caught by the loader is rethrown here, so the run fails and the retry
        // rules apply. The position has not moved yet, so a retry loads the same page again.
        assertException(result.exception);
        contentPreparer.cancelAll();

        // An empty page ends the chain. Nothing is written and no follow-up job is queued, and the
        // preparer is disposed because no later job will use it.
        if (Utils.isCollectionEmpty(result.tasks)) {
            contentPreparer.dispose();
            SpeedLogger.getInstance().finish(TaskModel.class.getSimpleName());
            return;
        }

        // The next position is the highest updatedInc in the page. For example, items with 120,
        // 135 and 128 give 135. A new Parameters carries it to the prefetch loader and the next
        // job.
        int nextUpdatedInc = Entity.getHigtestUpdatedInc(result.tasks);
        Parameters nextParams = new Parameters(nextUpdatedInc, params.showDeleted);

        // Tasks flagged deleted in this page are still stored by insertOrReplace, but their
        // documents are removed in the same transaction.
        List<String> deletedTasksIds = TaskModelUtils.getIdsFromTasks(EntityUtils.filterEntitiesByDeletedValue(result.tasks, true));
        // The position, the tasks and the document deletions commit together. If any step throws,
        // endTransaction runs without setTransactionSuccessful and rolls all of them back, which
        // leaves the old position for the retry.
        dbw.beginTransactionNonExclusive();
        try {
            updateDao.insertUpdatedInc(TaskModel.class.getSimpleName(), nextUpdatedInc);
            taskDao.insertOrReplace(result.tasks);
            taskDocumentDao.deleteTaskDocuments(deletedTasksIds);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        // Preload the next page once the current one is stored
        TasksContentLoader prepareContentLoader = new TasksContentLoader(application.getObjectManager(), nextParams);
        // The next page starts loading only after this one is committed, so the network request
        // runs while the follow-up job is queued.
        contentPreparer.prepareContent(TaskModel.class.getSimpleName(), prepareContentLoader);

        // The follow-up gets nextParams, so it skips the database read and keeps this chain's
        // showDeleted flag. It also reuses this preparer, which holds the prefetch request.
        syncJobManager.addJob(new TasksSyncJob(application, syncJobManager, contentPreparer, nextParams));
        SpeedLogger.getInstance().finish(TaskModel.class.getSimpleName());
    }

    /**
     * Disposes the preparer and aborts the timing that onRun started.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (contentPreparer != null) {
            contentPreparer.dispose();
        }
        SpeedLogger.getInstance().cancel(TaskModel.class.getSimpleName());
    }

    /**
     * Rethrows the exception object unchanged, so its real type reaches shouldReRunOnThrowable.
     */
    private void assertException(Exception possibleException) throws Exception {
        if (possibleException != null) {
            throw possibleException;
        }
    }

    /**
     * Aborts the timing of the failed run before BaseSyncJob decides whether to retry. A retried
     * run starts a new timing in onRun.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(
            Throwable throwable,
            int runCount,
            int maxRunCount) {
        SpeedLogger.getInstance().cancel(TaskModel.class.getSimpleName());
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    /**
     * Loads one page with two requests at the same position and deleted flag: first non-archived
     * tasks, then archived ones, and the second list is appended to the first. A RequestException
     * from either request is stored in the result instead of thrown, and tasks stays null. onRun
     * then throws it through assertException.
     */
    private static class TasksContentLoader implements ContentLoader<ContentPreparerResult> {

        public final ObjectManager objectManager;
        public final Parameters params;

        public TasksContentLoader(ObjectManager objectManager, Parameters params) {
            this.objectManager = objectManager;
            this.params = params;
        }

        @Override
        public ContentPreparerResult loadContent() {
            ContentPreparerResult result = new ContentPreparerResult();
            try {
                List<TaskModel> tasks = objectManager.getEorderREST().getTasks(
                        params.updatedInc, params.showDeleted, null, null, false);
                List<TaskModel> archivedTasks = objectManager.getEorderREST().getTasks(
                        params.updatedInc, params.showDeleted, null, null, true);
                tasks.addAll(archivedTasks);
                result.tasks = tasks;
            } catch (RequestException exception) {
                result.exception = exception;
            }
            return result;
        }
    }

    /**
     * Carries either the loaded page or the caught exception out of the loader. onRun checks the
     * exception before it reads tasks.
     */
    private static class ContentPreparerResult {
        public List<TaskModel> tasks;
        public Exception exception;
    }

    /**
     * Holds the sync position and deleted flag for one page. The same instance serves the loader
     * that fetches the page and the job that stores it.
     */
    private static class Parameters {

        public int updatedInc;
        public boolean showDeleted;

        public Parameters() {
        }

        public Parameters(int updatedInc, boolean showDeleted) {
            this.updatedInc = updatedInc;
            this.showDeleted = showDeleted;
        }
    }
}
