/*
 * Uploads a task document to the API as a persistent background job that needs the network. Each
 * local image is resized, rotated, tagged with the task location and uploaded to S3, and its URL
 * is appended to the task before the task itself is posted. The document is kept as a JSON string
 * because the TaskDocument and application fields are transient, so getTask can rebuild it after
 * the job is restored from storage. The upload progress (positionOfLastSentImg, sentImages) is
 * carried into retry jobs, so a retry resumes after the last uploaded image. The queue never
 * reruns a failed job itself: shouldReRunOnThrowable either enqueues a fresh delayed copy or
 * records the result through saveTask, which stores the state and posts a TaskSentEvent.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.eventitem.TaskSentEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class SendTaskToApiJob extends Job {
    /**
     * Top priority. The group id is shared with RETRY_PARAMS, so the queue runs task sends one at
     * a time within that group.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true).setRequiresNetwork(true)
            .setGroupId(TaskModel.class.getSimpleName());

    /**
     * Same as PARAMS but delayed by 1000 * 60 = 60,000 ms, so a retry waits one minute.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true).setRequiresNetwork(true).setDelayMs(1000 * 60L)
            .setGroupId(TaskModel.class.getSimpleName());

    /**
     * Not persisted with the job. After a restore it is rebuilt from jsonTask by getTask.
     */
    private transient TaskDocument task;
    private String jsonTask;
    private transient SalesApplication application;
    /**
     * Index of the next image to upload. It is incremented only after that image's URL has been
     * added, so a failed upload is retried starting from that same image.
     */
    private int positionOfLastSentImg;
    private boolean sentImages;


    public SendTaskToApiJob(TaskDocument task) {
        this(task, false, 0, false);
    }

    /**
     * isRetry only selects the one-minute-delay params. The progress values come from the job
     * being retried.
     */
    private SendTaskToApiJob(TaskDocument task, boolean isRetry, int positionOfLastSentImg, boolean sentImages) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.task = task;
        this.positionOfLastSentImg = positionOfLastSentImg;
        this.sentImages = sentImages;
        try {
            // A serialization failure is only reported and jsonTask stays null, so the job then
            // depends on the in-memory task.
            this.jsonTask = Utils.getObjectMapper().writeValueAsString(task);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    @Override
    public void onAdded() {
        // nothing
    }

    @Override
    public void onRun() throws Throwable {
        // Assigned here because shouldReRunOnThrowable, saveTask and retryJob use it after a
        // failure in onRun.
        application = (SalesApplication) getApplicationContext();
        AmazonREST amazonREST = application.getObjectManager().getAmazonREST();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        TaskDocument taskDocument = getTask();
        TaskModel taskModel = taskDocument.getTask();
        // Ensures the list exists so uploaded URLs can be appended below.
        if (taskModel.imageUrls == null) {
            taskModel.imageUrls = new ArrayList<>();
        }

        // Skipped when an earlier run has already finished the uploads.
        if (!sentImages && !Utils.isCollectionEmpty(taskDocument.getImageLocations())) {
            // Resumes from saved progress. For example, with 3 images and 2 uploaded before a
            // failure, the retry starts at i = 2 and uploads only the third.
            for (int i = positionOfLastSentImg; i < taskDocument.getImageLocations().size(); i++) {
                ImageLocation imageLocation = taskDocument.getImageLocations().get(i);
                ImageTransformer imageTransformer = new ImageTransformer(imageLocation.absoluteLocation);
                String hiResImagePath = null;
                try {
                    // Scales the copy to fit within 1500 x 1500 before rotation and location
                    // tagging.
                    imageTransformer.resizeImage(1500, 1500);
                    imageTransformer.rotatePhotoIfNeeded();
                    imageTransformer.setLocationToImage(taskModel.location);
                    hiResImagePath = imageTransformer.getTransformedImagePath();
                    imageLocation.urlLocation = amazonREST.sendFileToS3(hiResImagePath, "eorder-temp", "taskimgs/");
                } finally {
                    // Deletes the transformed file only when it differs from the original, so the
                    // original stays on disk until saveTask removes it after a successful send.
                    if (!Utils.isStringsEqual(imageLocation.absoluteLocation, hiResImagePath)) {
                        FileUtils.removeFile(hiResImagePath);
                    }
                }
                // URLs are appended in image order, matching the upload order.
                taskModel.imageUrls.add(imageLocation.urlLocation);
                positionOfLastSentImg++;
            }
        }
        // Set before posting, so a retry after a failed post goes straight to postTask without
        // uploading images again.
        sentImages = true; // will send images only once

        eorderREST.postTask(taskModel);
        // Reached only if postTask returns without throwing.
        saveTask(Order.State.SENT, null);

        // create picture variant 'history photo' in api
        application.getOrdinaryJobManager().addJob(new CreateHistoryPhotoJob(taskModel.taskId, DocumentType.TASK));
        IntercomUtils.Event.sentTask(getTask());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // nothing
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Always tells the queue not to rerun. Retries happen by enqueuing a new job with
        // RETRY_PARAMS and the current progress.
        RetryConstraint correctVal = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException e = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + e.getType());
            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy before
            // queuing the retry.
            if (e.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            }else if(e.getType() == 4){
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            }else if(e.getType() == 5){
                retryJob();
            }else if(e.getType() == 1){
                CrashReporter.sendException(throwable);
                // A 409 (HTTP Conflict) after the images were uploaded is recorded as SENT. Any
                // other type-1 error is retried. RequestException types not listed here get no
                // retry and no state change.
                if(e.getStatusCode() == 409 && sentImages == true){
                    saveTask(Order.State.SENT, null);
                }else{
                    retryJob();
                }
            }
        } else {
            // Any other throwable marks the task SENDING_ERROR with a localized message and does
            // not retry.
            saveTask(Order.State.SENDING_ERROR, getApplicationContext().getString(R.string.error_unexpected_error));
            CrashReporter.sendException(throwable);
        }

        return correctVal;
    }

    /**
     * Stores the state and error message, persists the document, then posts an event with the task
     * id, sales point id and new state.
     */
    private void saveTask(Order.State stateSuccess, String errorMessage) {
        TaskDocument taskDocument = getTask();
        taskDocument.setState(stateSuccess);
        taskDocument.setErrorMessage(errorMessage);

        // Only on SENT are the local image files deleted and their paths cleared.
        if (stateSuccess != null && stateSuccess == Order.State.SENT && !CollectionUtils.isEmpty(taskDocument.getImageLocations())) {
            for (ImageLocation imageLocation : taskDocument.getImageLocations()) {
                FileUtils.removeFile(imageLocation.absoluteLocation);
                imageLocation.absoluteLocation = null;
            }
        }
        application.getObjectManager().getHelper().getTaskDocumentDao().updateDocument(taskDocument);
        SmartEventBus.getDefault().post(new TaskSentEvent(taskDocument.getTask().taskId,
                taskDocument.getSalesPointId(),
                taskDocument.getState()));
    }

    /**
     * Lazily deserializes jsonTask when the transient task is missing. It throws
     * IllegalStateException if neither source yields a document.
     */
    private TaskDocument getTask(){
        if(task == null){
            try {
                task = Utils.getObjectMapper().readValue(jsonTask,TaskDocument.class);
            } catch (IOException e) {
                CrashReporter.sendException(e);
            }
        }

        if(task == null){
            throw new IllegalStateException("Task is null");
        }

        return task;
    }

    private void retryJob() {
        // Passes the current upload progress so the new job resumes where this one stopped.
        application.getOrdinaryJobManager().addJob(new SendTaskToApiJob(task, true, positionOfLastSentImg, sentImages));
    }
}
