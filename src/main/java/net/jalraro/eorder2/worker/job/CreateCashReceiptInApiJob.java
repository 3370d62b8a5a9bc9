/*
 * Uploads a cash receipt's images and then posts the receipt to the API, recording the outcome in
 * the local database and on the event bus. Each image is resized to at most 1500x1500, rotated if
 * needed, sent to S3, and its URL added to the receipt. Progress is kept in sentImages and
 * positionOfLastSentImg and handed to the delayed copy that retryJob queues, so a retry resumes
 * where the failed run stopped. updateCashReceipt is the one place where the final state is
 * stored: the local images are removed on SENT, the document is written in one transaction, and a
 * CashReceiptSentEvent is posted. shouldReRunOnThrowable maps each failure to a retry, a SENT
 * state or a SENDING_ERROR state.
 */
package net.jalraro.eorder2.worker.job;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.CashReceiptDocument;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.eventitem.CashReceiptSentEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class CreateCashReceiptInApiJob extends Job {

    /**
     * Highest priority and persistent; the retry variant waits 60000 ms (one minute) before it can
     * run.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true).setDelayMs(60000);

    /**
     * The document is kept as JSON because transient fields are not serialized when the persistent
     * job is stored, so the transient copy below can be null after a reload.
     */
    private final String cashReceiptDocumentJson;
    private transient CashReceiptDocument cashReceiptDocument;
    /**
     * Set once the image loop finishes, so a retry that failed only at postCashReceipt skips every
     * upload.
     */
    private boolean sentImages;
    /**
     * Count of images already uploaded, which is also the index the loop resumes from: with three
     * images and a failure on the second, it is 1 and the retry starts at index 1.
     */
    private int positionOfLastSentImg;
    private transient SalesApplication application;

    public CreateCashReceiptInApiJob(CashReceiptDocument cashReceiptDocument) {
        this(cashReceiptDocument, false, 0, false);
    }

    /**
     * The JSON is written here from the document as it is at this moment, so a retry copy also
     * keeps the image URLs already added to imageUrls and each urlLocation.
     */
    private CreateCashReceiptInApiJob(CashReceiptDocument cashReceiptDocument,
                                      boolean retry, int positionOfLastSentImg, boolean sentImages) {
        super(retry ? RETRY_PARAMS : PARAMS);
        this.cashReceiptDocument = cashReceiptDocument;
        this.positionOfLastSentImg = positionOfLastSentImg;
        this.sentImages = sentImages;

        try {
            this.cashReceiptDocumentJson = Utils.getObjectMapper().writeValueAsString(cashReceiptDocument);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily rebuilds the document from the JSON when the transient field is null, for example
     * after the job was restored from storage; a parse failure becomes a RuntimeException.
     */
    private CashReceiptDocument getCashReceiptDocument() {
        if (cashReceiptDocument == null) {
            try {
                cashReceiptDocument = Utils.getObjectMapper().readValue(cashReceiptDocumentJson, CashReceiptDocument.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return cashReceiptDocument;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending cashReceipt document");

        application = (SalesApplication)getApplicationContext().getApplicationContext();

        AmazonREST amazonREST = application.getObjectManager().getAmazonREST();

        CashReceiptDocument cashReceiptDocument = getCashReceiptDocument();
        CashReceiptModel cashReceipt = cashReceiptDocument.getCashReceipt();

        // sentDate is set again on every run, so a retried receipt carries the time of its latest
        // attempt.
        cashReceipt.sentDate = new Date();

        if (cashReceipt.imageUrls == null)
            cashReceipt.imageUrls = new ArrayList<String>();

        // The upload is skipped when a previous run already finished it or when there are no image
        // locations.
        if (!sentImages && !Utils.isCollectionEmpty(cashReceiptDocument.getImageLocations())) {
            for (int i = positionOfLastSentImg; i < cashReceiptDocument.getImageLocations().size(); i++) {
                ImageLocation imageLocation = cashReceiptDocument.getImageLocations().get(i);

                ImageTransformer imageTransformer = new ImageTransformer(imageLocation.absoluteLocation);

                String resizedImage = null;

                try {
                    imageTransformer.resizeImage(1500, 1500);
                    imageTransformer.rotatePhotoIfNeeded();

                    resizedImage = imageTransformer.getTransformedImagePath();

                    // If resizing, rotating or uploading throws, the exception leaves onRun here,
                    // after the finally block, before positionOfLastSentImg is incremented, so
                    // that image is tried again on retry.
                    imageLocation.urlLocation = amazonREST.sendFileToS3(resizedImage, "eorder-temp", "taskimgs/");

                } finally {

                    // The transformed file is deleted only when its path differs from the
                    // original, which keeps the user's photo when no separate copy was made.
                    if (!Utils.isStringsEqual(imageLocation.absoluteLocation, resizedImage)) {
                        FileUtils.removeFile(resizedImage);
                    }

                }

                cashReceipt.imageUrls.add(imageLocation.urlLocation);
                positionOfLastSentImg++;
            }
        }

        // Set only after all images are done; any throw in the loop leaves it false.
        sentImages = true;

        //send cash receipt to server
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        eorderREST.postCashReceipt(cashReceipt);

        // Reached only when the post succeeds, so the document is marked SENT with no error
        // message.
        updateCashReceipt(null, Order.State.SENT);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning false stops the queue from rerunning this instance; retries are new jobs from
        // retryJob, and final outcomes are stored through updateCashReceipt.
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {

            final RequestException e = (RequestException)throwable;

            MLog.d(this, "shouldReRunOnThrowable, type: " + e.getType());

            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy, then
            // still queue the retry; type 5 just retries; a type outside 1, 2, 4 and 5 leaves the
            // stored state unchanged and ends the job.
            if (e.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (e.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (e.getType() == 5) {
                retryJob();
            } else if (e.getType() == 1) {
                CrashReporter.sendException(throwable);

                int statusCode = e.getStatusCode();

                switch (statusCode) {

                    // A 409 is stored as SENT, the same outcome as a successful post, which also
                    // deletes the local images.
                    case 409:
                        updateCashReceipt(null, Order.State.SENT);
                        break;

                    // A 412 or 500 is stored as SENDING_ERROR with the server's user message, or
                    // the generic unexpected-error text when that message is empty.
                    case 412:
                    case 500:
                        String errorMessage = e.getUserErrorMessage();
                        if (Utils.isStringEmpty(errorMessage)) {
                            errorMessage = getApplicationContext().getString(R.string.error_unexpected_error);
                        }
                        updateCashReceipt(errorMessage, Order.State.SENDING_ERROR);
                        break;

                    // Any other type 1 status, for example 503, is retried with the saved upload
                    // progress.
                    default:
                        retryJob();
                        break;
                }
            }

        } else {

            // Failures other than RequestException are reported and stored as SENDING_ERROR with
            // the generic message, with no retry.
            CrashReporter.sendException(throwable);

            updateCashReceipt(getApplicationContext().getString(R.string.error_unexpected_error), Order.State.SENDING_ERROR);

        }

        return retryConstraint;
    }

    /**
     * Stores the document's state and error message, deletes the local image files on SENT, and
     * posts a CashReceiptSentEvent. It uses the application field set in onRun, so it must not be
     * called before onRun.
     */
    private void updateCashReceipt(String errorMessage, Order.State state) {
        CashReceiptDocument cashReceiptDocument  = getCashReceiptDocument();

        cashReceiptDocument.setState(state);
        cashReceiptDocument.setErrorMessage(errorMessage);

        // On SENT each local image file is removed and its absoluteLocation cleared, so the saved
        // document no longer points at deleted files.
        if (state != null && state == Order.State.SENT) {
            if (!CollectionUtils.isEmpty(cashReceiptDocument.getImageLocations())) {
                for (ImageLocation imageLocation : cashReceiptDocument.getImageLocations()) {
                    FileUtils.removeFile(imageLocation.absoluteLocation);
                    imageLocation.absoluteLocation = null;
                }
            }
        }

        SQLiteDatabase db = application.getObjectManager().getHelper().getCashReceiptDocumentDao().dbw;

        // The insert-or-replace, the state update and the optional error message are written
        // together: without setTransactionSuccessful, endTransaction rolls them all back.
        db.beginTransactionNonExclusive();

        try {
            application.getObjectManager().getHelper().getCashReceiptDocumentDao().insertOrReplace(cashReceiptDocument);
            application.getObjectManager().getHelper().getCashReceiptDocumentDao().updateFullState(cashReceiptDocument.getCashReceipt().cashReceiptId, state);
            if (!Utils.isStringEmpty(errorMessage)) {
                application.getObjectManager().getHelper().getCashReceiptDocumentDao().updateErrorMessage(cashReceiptDocument.getCashReceipt().cashReceiptId, errorMessage);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        application.getObjectManager().getHelper().getCashReceiptDocumentDao().readCashReceiptDocument(cashReceiptDocument.getCashReceipt().cashReceiptId);
        // The event carries the receipt id, its sales point id and the new state, and is posted
        // after the transaction has ended.
        SmartEventBus.getDefault().post(new CashReceiptSentEvent(cashReceiptDocument.getCashReceipt().cashReceiptId, cashReceiptDocument.getCashReceipt().salesPointId, state));
    }

    private void retryJob() {
        // The copy gets RETRY_PARAMS and the current progress counters, and is queued on the
        // ordinary job manager.
        application.getOrdinaryJobManager().addJob(new CreateCashReceiptInApiJob(getCashReceiptDocument(), true, positionOfLastSentImg, sentImages));
    }
}
