/*
 * Uploads a task result's images to S3 and then posts the task result to the server as a
 * persistent, network-bound job. The document is stored as JSON and decoded lazily once the
 * transient copy is lost. Upload progress is kept in non-transient fields and copied into each
 * retry job, so a retry resumes rather than repeating finished steps: the next image index,
 * whether the images were sent and whether the document was posted. All instances share one group
 * id, so the job queue runs them one at a time. saveTaskResult stores the resulting state and
 * posts a DocumentSendingStateEvent.
 */
package net.jalraro.eorder2.worker.job;

import android.location.Location;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.entity.data.TaskResultDocument;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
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

public class SendTaskResultToApiJob extends Job {

    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setGroupId(TaskResult.class.getSimpleName());
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000).setGroupId(TaskResult.class.getSimpleName());

    /**
     * If serialization fails, this stays null and a crash report is sent; getTaskResultDocument
     * then throws once the transient document is gone.
     */
    private String jsonTaskResultDocument;
    /**
     * Index of the next image to upload, advanced only after each successful upload.
     */
    private int positionOfLastSentImg;
    private boolean sentImages;
    private boolean sentDocument;

    private transient TaskResultDocument document;
    private transient SalesApplication application;

    /**
     * First attempt: no delay, starting at image 0 with nothing sent.
     */
    public SendTaskResultToApiJob(TaskResultDocument document) {
        this(document, false, 0, false, false);
    }

    /**
     * A true run flag picks RETRY_PARAMS, delayed 60000 ms, and the progress values come from the
     * failed attempt.
     */
    private SendTaskResultToApiJob(TaskResultDocument document, boolean run, int positionOfLastSentImg, boolean sentImages, boolean sentDocument) {
        super(run ? RETRY_PARAMS : PARAMS);
        this.document = document;
        this.positionOfLastSentImg = positionOfLastSentImg;
        this.sentImages = sentImages;
        this.sentDocument = sentDocument;

        try {
            jsonTaskResultDocument = Utils.getObjectMapper().writeValueAsString(document);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();

        if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
            IntercomUtils.Event.startedSendingTaskResult(getTaskResultDocument());
        }

        AmazonREST amazonREST = application.getObjectManager().getAmazonREST();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();

        TaskResultDocument document = getTaskResultDocument();
        TaskResult taskResult = document.getTaskResult();

        // fill in the last known location if missing
        if (taskResult.location == null) {
            // Only fills a location when none was recorded, passing one minute in milliseconds; it
            // stays null if no location is returned.
            Location location = application.getLastLocation(TimeUnit.MINUTES.toMillis(1));
            if (location != null) {
                taskResult.location = new SmartLocation(location);
            }
        }
        // Refreshed on every run, so each retry posts a new sent date.
        taskResult.sentDate = new Date();

        // send images
        if (taskResult.imageUrls == null) {
            taskResult.imageUrls = new ArrayList<>();
        }
        // Example: with three images, if the second upload throws, positionOfLastSentImg is 1 and
        // imageUrls holds only the first URL; retryJob re-serializes that document, so the retry
        // loops from index 1.
        if (!sentImages && !Utils.isCollectionEmpty(document.getImageLocations())) {
            for (int i = positionOfLastSentImg; i < document.getImageLocations().size(); i++) {
                ImageLocation imageLocation = document.getImageLocations().get(i);
                IntercomUtils.Event.sentTaskResultPicture(taskResult, imageLocation.absoluteLocation);
                ImageTransformer imageTransformer = new ImageTransformer(imageLocation.absoluteLocation);
                String transformedImgPath = null;
                try {
                    imageTransformer.resizeImage(1500, 1500);
                    imageTransformer.rotatePhotoIfNeeded();
                    imageTransformer.setLocationToImage(taskResult.location);
                    transformedImgPath = imageTransformer.getTransformedImagePath();
                    imageLocation.urlLocation = amazonREST.sendFileToS3(transformedImgPath, "eorder-temp", "taskimgs/");
                } finally {
                    if (!Utils.isStringsEqual(imageLocation.absoluteLocation, transformedImgPath))
                        FileUtils.removeFile(transformedImgPath);
                }
                // The URL is appended and the index advanced only after the upload returns, so
                // after a failure both point at the failed image.
                taskResult.imageUrls.add(imageLocation.urlLocation);
                positionOfLastSentImg++;
            }
        }
        // Set after the loop, so it is also true when there were no images or all were already
        // sent.
        sentImages = true;

        // send task result
        if (!sentDocument) {
            eorderREST.postTaskResult(taskResult);
        }
        sentDocument = true;

        saveTaskResult(Order.State.SENT);

        application.getOrdinaryJobManager().addJob(new CreateHistoryPhotoJob(taskResult.taskResultId, DocumentType.TASK_RESULT));

        IntercomUtils.Event.sentTaskResult(getTaskResultDocument());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Never reruns this instance in place; retries are new delayed jobs from retryJob.
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
            IntercomUtils.Event.failedToSendTaskResult(document);
        }

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;

            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                IntercomUtils.Event.retrySendTaskResult(requestException, document);
            }

            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                CrashReporter.sendExceptionUnconditionally(throwable);
            }

            // Types 2 and 4 stop the job manager and mark the account unhealthy, then still queue
            // a retry; type 5 only retries.
            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
                return retryConstraint;
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
                return retryConstraint;
            } else if (requestException.getType() == 5) {
                retryJob();
                return retryConstraint;
            }

            // check server conflict exception
            if (requestException.getType() == 1) {
                // report the exception
                CrashReporter.sendException(throwable);

                int statusCode = requestException.getStatusCode();

                // 409 and 412 count as final only after all images were uploaded; a conflict
                // during image upload falls through to a retry instead.
                if (statusCode == 409 && sentImages) {
                    saveTaskResult(Order.State.SENT);
                    return retryConstraint;
                } else if (statusCode == 412 && sentImages) {
                    // 412 is stored as SENDING_ERROR with the server's user message, which is kept
                    // only if it is non-empty.
                    saveTaskResult(Order.State.SENDING_ERROR, requestException.getUserErrorMessage());
                    return retryConstraint;
                }

                // Other type 1 status codes are retried; RequestException types other than 1, 2, 4
                // and 5 end here with no retry and no state change.
                retryJob();
            }
        } else {

            CrashReporter.sendException(throwable);

            // Exceptions other than RequestException are final: SENDING_ERROR with the generic
            // message and no retry.
            saveTaskResult(Order.State.SENDING_ERROR, getApplicationContext().getString(R.string.error_unexpected_error));
        }

        return retryConstraint;
    }

    private void saveTaskResult(Order.State sendingState) {
        saveTaskResult(sendingState, null);
    }

    /**
     * A null or empty errorMessage leaves any stored error as it is. On SENT, every local image
     * file is deleted and its absoluteLocation cleared before the document is saved. The event
     * always carries a null error message.
     */
    private void saveTaskResult(Order.State sendingState, String errorMessage) {
        TaskResultDocument document = getTaskResultDocument();
        document.setState(sendingState);
        if (!Utils.isStringEmpty(errorMessage)) {
            document.setErrorMessage(errorMessage);
        }

        if (sendingState != null && sendingState == Order.State.SENT) {
            if (!CollectionUtils.isEmpty(document.getImageLocations())) {
                for (ImageLocation imageLocation: document.getImageLocations()) {
                    FileUtils.removeFile(imageLocation.absoluteLocation);
                    imageLocation.absoluteLocation = null;
                }
            }
        }
        application.getObjectManager().getHelper().getTaskResultDocumentDao().updateDocument(document);

        DocumentDetails details = application.getObjectManager().getHelper().getDocumentDetailsDao().readDocumentDetail(document.getTaskResult().taskResultId);
        DocumentSendingStateEvent event = new DocumentSendingStateEvent(DocumentType.TASK_RESULT, document.getTaskResult().taskResultId, null, document.getSalesPointId(), sendingState);
        event.documentDetails = details;
        SmartEventBus.getDefault().post(event);
    }

    /**
     * Decodes on first use after a restore; throws IllegalStateException when there is neither an
     * in-memory document nor JSON that decodes, which fails the current step.
     */
    private TaskResultDocument getTaskResultDocument() {
        if (document == null) {
            try {
                document = Utils.getObjectMapper().readValue(jsonTaskResultDocument, TaskResultDocument.class);
            } catch (IOException e) {
                CrashReporter.sendException(e);
            }
        }
        if (document == null) {
            throw new IllegalStateException("Document is null");
        }

        return document;
    }

    /**
     * Passes the in-memory document, including any image URLs added so far, to be re-serialized
     * into the new job along with the progress values.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new SendTaskResultToApiJob(document, true, positionOfLastSentImg, sentImages, sentDocument));
    }
}
