/*
 * Fetches one task result from the server in the background, also fetches its task when that task
 * is not stored locally, saves both through the DAOs, and hands the outcome to a listener on the
 * UI thread. doInBackground fills a TaskResultDownloaderResult, and on a RequestException it
 * returns early with the exception set and nothing saved. onPostExecute keeps the result and calls
 * notifyIfDownloaded, so a listener attached after the download finished can still get the result
 * by calling notifyIfDownloaded itself.
 */
package net.jalraro.eorder2.misc;

import android.os.AsyncTask;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.TaskDao;
import net.jalraro.eorder2.data.dao.TaskResultDao;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.CollectionUtils;

public class TaskResultDownloader extends AsyncTask<Void, Void, TaskResultDownloader.TaskResultDownloaderResult> {

    private final String taskResultId;
    private final SalesApplication application;
    /**
     * Stays null until onPostExecute runs, which is how notifyIfDownloaded tells a finished
     * download from a pending one.
     */
    private TaskResultDownloaderResult loadedResult;
    private OnTaskResultDownloadedListener onTaskResultDownloadedListener;

    public interface OnTaskResultDownloadedListener  {
        public void onTaskResultDownloaded(TaskResultDownloaderResult result);
    }

    public TaskResultDownloader(String taskResultId, SalesApplication application) {
        this.taskResultId = taskResultId;
        this.application = application;
    }

    public void setOnTaskResultDownloadedListener(OnTaskResultDownloadedListener onTaskResultDownloadedListener) {
        this.onTaskResultDownloadedListener = onTaskResultDownloadedListener;
    }

    @Override
    protected TaskResultDownloaderResult doInBackground(Void... params) {
        TaskResultDownloaderResult result = new TaskResultDownloaderResult();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        TaskResultDao taskResultDao = application.getObjectManager().getHelper().getTaskResultDao();
        TaskDao taskDao = application.getObjectManager().getHelper().getTaskDao();
        try {
            result.taskResult = eorderREST.getTaskResult(taskResultId);
        } catch (RequestException e) {
            result.exception = e;
            return result;
        }
        // The task is requested only when it is missing locally; otherwise result.task stays null
        // and no task is written below.
        if (!taskDao.isTaskExists(result.taskResult.taskId)) {
            try {
                result.task = eorderREST.getTask(result.taskResult.taskId);
            } catch (RequestException e) {
                result.exception = e;
                return result;
            }
        }
        // Saving happens only after both requests succeeded, so a failed task request also leaves
        // the task result unsaved.
        taskResultDao.createTaskResult(result.taskResult);
        if (result.task != null) {
            taskDao.insertOrReplace(CollectionUtils.getList(new TaskModel[]{result.task}));
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResultDownloaderResult result) {
        this.loadedResult = result;
        notifyIfDownloaded();
    }

    /**
     * Each call with both fields set fires the listener again, so repeated calls deliver the same
     * result more than once.
     */
    public void notifyIfDownloaded() {
        if (loadedResult != null && onTaskResultDownloadedListener != null) {
            onTaskResultDownloadedListener.onTaskResultDownloaded(loadedResult);
        }
    }

    /**
     * A non-null exception means failure; taskResult can still be filled when only the task
     * request failed.
     */
    public static class TaskResultDownloaderResult {
        public TaskResult taskResult;
        public TaskModel task;
        public RequestException exception;
    }
}
