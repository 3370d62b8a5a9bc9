/*
 * Sends one out-of-stock document to the server as a persistent job that waits for network. onRun
 * adds a recent device location if the document has none. It then resizes, rotates and geotags
 * each local product photo, uploads it to S3, and replaces its path with the returned URL. Finally
 * it posts the document and stores it as SENT. shouldReRunOnThrowable always cancels the current
 * run; depending on the error, it may add a copy delayed by one minute or store the document as
 * SENT or SENDING_ERROR. Each stored state is announced with a DocumentSendingStateEvent.
 */
package net.jalraro.eorder2.worker.job;

import android.location.Location;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class SendOOSDocumentJob extends Job {

    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    private static final Params RETRY_PARAMS =
            new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true).setDelayMs(60_000);

    /**
     * oosDocument is transient and is rebuilt from oosDocumentJson after a restore. application is
     * set in onRun, and both the retry handler and updateOOSDocument use it.
     */
    private transient OOSDocument oosDocument;
    private transient SalesApplication application;
    private final String oosDocumentJson;

    public SendOOSDocumentJob(OOSDocument oosDocument) {
        this(oosDocument, false);
    }

    private SendOOSDocumentJob(OOSDocument oosDocument, boolean afterDelay) {
        super(afterDelay ? RETRY_PARAMS : PARAMS);

        this.oosDocument = oosDocument;
        oosDocumentJson = JsonUtils.encode(oosDocument);
    }

    private OOSDocument getOosDocument() {
        if (oosDocument == null) {
            oosDocument = JsonUtils.decode(oosDocumentJson, OOSDocument.class);
        }

        return oosDocument;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending oosDocument");

        application = (SalesApplication) getApplicationContext();

        OOSDocument oosDocument = getOosDocument();
        if (oosDocument.getOOSDocumentModel().location == null) {
            // The location is filled in only when the document has none. If no location comes
            // back, it stays null and that null is what gets written into the images.
            Location location = application.getLastLocation(TimeUnit.MINUTES.toMillis(1));
            if (location != null) {
                oosDocument.getOOSDocumentModel().location = new SmartLocation(location);
            }
        }


        for (OOSDocumentProductModel product : oosDocument.getOOSDocumentModel().lines) {
            if (CollectionUtils.isEmpty(product.imgUrls)) {
                continue;
            }

            // Bad entries are collected and removed after the loop, because removing them during
            // the indexed loop would shift the entries that follow.
            List<String> errorUrls = new ArrayList<>();
            for (int i = 0; i < product.imgUrls.size(); i++) {
                String imgUrl = product.imgUrls.get(i);
                // Entries that exist as local files are uploaded. Any other entry, such as an S3
                // URL saved by an earlier run of this document, is only checked as a URL.
                if (FileUtils.isFileExists(imgUrl)) {
                    ImageTransformer imageTransformer = new ImageTransformer(imgUrl);
                    String transformedImagePath = null;
                    try {
                        // The resize, rotation and location steps run in this order before the
                        // upload.
                        imageTransformer.resizeImage(1500, 1500);
                        imageTransformer.rotatePhotoIfNeeded();
                        imageTransformer.setLocationToImage(oosDocument.getOOSDocumentModel().location);

                        transformedImagePath = imageTransformer.getTransformedImagePath();

                        String s3Url = application.getObjectManager().getAmazonREST()
                                .sendFileToS3(transformedImagePath, "eorder-temp", "OOSProductImg/");
                        // The entry is replaced in place. A retry copy built from this same object
                        // therefore encodes the S3 URL and does not upload that image again.
                        product.imgUrls.set(i, s3Url);
                        // The original is deleted only once it is uploaded, so a retry can send it.
                        FileUtils.removeFile(imgUrl);
                    } finally {
                        // Runs whether the upload succeeded or threw. It removes the transformed
                        // copy, except when the transformed path is the same as the original path.
                        if (!Utils.isStringsEqual(imgUrl, transformedImagePath)) {
                            FileUtils.removeFile(transformedImagePath);
                        }
                    }
                } else {
                    try {
                        // Constructing the URL is used only as a syntax check. Any entry that
                        // parses stays in the list.
                        new URL(imgUrl);
                    } catch (MalformedURLException e) {
                        CrashReporter.sendException(e);
                        errorUrls.add(imgUrl);
                    }
                }
            }

            if (!errorUrls.isEmpty()) {
                product.imgUrls.removeAll(errorUrls);
            }
        }

        // The document is posted only after every image has been handled. If this call throws, the
        // URLs already replaced remain in the cached object.
        application.getObjectManager().getEorderREST().postOOSDocument(oosDocument.getOOSDocumentModel());

        // A null message clears any error stored by an earlier attempt.
        updateOOSDocument(null, Order.State.SENT);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Always CANCEL; any further attempt comes only from retryJob. RequestException types not
        // matched below leave the stored document unchanged.
        RetryConstraint retryConstraint = RetryConstraint.CANCEL;

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 stop the ordinary job manager, mark the account unhealthy and add a
            // delayed copy. Type 5 only adds the copy.
            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (requestException.getType() == 5) {
                retryJob();
            } else if (requestException.getType() == 1) {
                CrashReporter.sendException(throwable);
                int statusCode = requestException.getStatusCode();
                // Status 409 is treated as already sent and stored as SENT with no error.
                if (statusCode == 409) {
                    updateOOSDocument(null, Order.State.SENT);
                } else if (statusCode == 500 || statusCode == 412) {
                    // For statuses 500 and 412, the user message from the exception is stored.
                    // When it is empty, the generic unexpected-error text is used instead.
                    String message = requestException.getUserErrorMessage();
                    if (Utils.isStringEmpty(message)) {
                        message = getApplicationContext().getString(R.string.error_unexpected_error);
                    }
                    updateOOSDocument(message, Order.State.SENDING_ERROR);
                } else {
                    retryJob();
                }
            }
        } else {
            // Errors that are not request errors are reported and stored as SENDING_ERROR with the
            // generic message.
            CrashReporter.sendException(throwable);
            updateOOSDocument(getApplicationContext().getString(R.string.error_unexpected_error), Order.State.SENDING_ERROR);
        }

        return retryConstraint;
    }

    /**
     * Sets the message and state on the cached object and saves it fully with insertOrReplaceFull.
     * It then posts an event carrying the document id, the sales point, the message and the state.
     */
    private void updateOOSDocument(String errorMessage, Order.State state) {
        OOSDocument output = getOosDocument();
        output.setErrorMessage(errorMessage);
        output.setState(state);
        application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplaceFull(output);
        DocumentSendingStateEvent event = new DocumentSendingStateEvent(DocumentType.OOS_DOCUMENT,
                output.getOOSDocumentModel().oosDocumentId, errorMessage, output.getOOSDocumentModel().salesPointId, output.getState());
        SmartEventBus.getDefault().post(event);
    }

    private void retryJob() {
        // The copy uses RETRY_PARAMS and encodes the current object, including the uploaded URLs
        // and any location filled in.
        SendOOSDocumentJob orderDocumentJob = new SendOOSDocumentJob(getOosDocument(), true);
        application.getOrdinaryJobManager().addJob(orderDocumentJob);
    }
}
