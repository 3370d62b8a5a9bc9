/*
 * Downloads one batch of tasks for the stored sales point IDs, starting from the TaskModel update
 * increment saved in AdditionalSyncStateHolder. Each saved batch advances the stored increment and
 * queues a fresh job of the same kind, so runs chain until the server returns no tasks; then the
 * TaskModel entry is removed and the chain stops.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;

import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.TaskDao;
import net.jalraro.eorder2.data.dao.TaskDocumentDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.TaskModelUtils;
import net.jalraro.eorder2.util.Utils;

public class AdditionalTasksBySpSyncJob extends BaseSyncJob {
    private final EorderREST eorderREST;
    private final SQLiteDatabase dbw;
    private final SalesApplication application;
    private final UpdateDao updateDao;
    private final TaskDao taskDao;
    private final TaskDocumentDao taskDocumentDao;

    public AdditionalTasksBySpSyncJob(SalesApplication application, SyncJobManager jobManager) {
        // Jobs sharing a group id are run one at a time by the job queue library, so this job does
        // not overlap other jobs grouped under TaskModel.
        super(jobManager, new Params(720).setGroupId(TaskModel.class.getSimpleName()));
        this.application = application;
        updateDao = application.getObjectManager().getHelper().getUpdateDao();
        taskDao = application.getObjectManager().getHelper().getTaskDao();
        eorderREST = application.getObjectManager().getEorderREST();
        taskDocumentDao = application.getObjectManager().getHelper().getTaskDocumentDao();
        dbw = application.getObjectManager().getHelper().getWritableDatabase();
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "Additional Task by SP sync job started");
        // Checked before any state is read or any request is made.
        OnlineUtils.assertOnline(application);

        final AdditionalSyncStateHolder holder = new AdditionalSyncStateHolder(application.getObjectManager().getHelper().getMapTableDao());

        final List<String> spIds = holder.getSalesPointIdsToSyncAdditionally();
        final Map<Class, Integer> upIncs = holder.getUpdateIncByClassesForSalesPoints();

        // With no sales point IDs or no stored increments there is nothing to request, so the run
        // ends without queuing a follow-up.
        if (spIds.isEmpty() || upIncs.isEmpty()) {
            return;
        }
        if (!upIncs.containsKey(TaskModel.class)) {
            return;
        }

        // The stored increment is passed to the request; after a batch whose highest increment was
        // 150, the next run passes 150.
        final int upInc = upIncs.get(TaskModel.class);

        final List<TaskModel> tasks = eorderREST.getTasks(upInc,
                false,
                spIds,
                null,
                false);

        if (Utils.isCollectionEmpty(tasks)) {
            // An empty batch ends the chain: dropping the TaskModel entry makes later runs return
            // at the containsKey check.
            holder.removeClassToSyncForSalesPoint(TaskModel.class);
            return;
        }

        // Taken over the whole batch, deleted tasks included, and stored as the increment the next
        // run passes to getTasks.
        final int highestUpdatedInc = Entity.getHigtestUpdatedInc(tasks);

        // IDs of the fetched tasks selected by a deleted value of true; their task documents are
        // removed before the batch is written.
        final List<String> taskIds = TaskModelUtils.getIdsFromTasks(EntityUtils.filterEntitiesByDeletedValue(tasks, true));
        // If any step throws, endTransaction runs without setTransactionSuccessful so the writes
        // on dbw roll back, and the exception leaves onRun before a follow-up job is queued.
        dbw.beginTransactionNonExclusive();
        try {
            holder.addClassUpdateIncToSyncForSalesPoint(TaskModel.class, highestUpdatedInc);
            taskDocumentDao.deleteTaskDocuments(taskIds);
            taskDao.insertOrReplace(tasks);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        // Queue another run to fetch the next batch
        syncJobManager.addJob(new AdditionalTasksBySpSyncJob(application, syncJobManager));
    }

    private void assertException(Exception e) throws Exception {
        if (e != null)
            throw e;
    }
}
