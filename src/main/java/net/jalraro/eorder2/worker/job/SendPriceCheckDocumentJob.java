/*
 * Sends one price check document to the backend after uploading each local product image to S3 and
 * replacing its path with the returned URL. The document is stored as JSON, and
 * getPriceCheckDocument decodes it when the transient object is gone. shouldReRunOnThrowable never
 * reruns this instance: it stores a final state through updatePriceCheckDocument or queues a
 * delayed copy built from the current object. Both of those use the application field set in
 * onRun.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;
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

public class SendPriceCheckDocumentJob extends Job {
    /**
     * Retry copies wait 60000 ms; both parameter sets persist the job and require network, and
     * neither sets a group id.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setRequiresNetwork(true)
            .setPersistent(true)
            .setDelayMs(1000 * 60);

    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setRequiresNetwork(true)
            .setPersistent(true);

    private transient SalesApplication application;
    private transient PriceCheckDocument priceCheckDocument;

    /**
     * Written once in the constructor; this is what a reloaded persisted job decodes.
     */
    private final String priceCheckDocumentJson;

    public SendPriceCheckDocumentJob(final PriceCheckDocument priceCheckDocument) {
        this(priceCheckDocument, false);
    }

    private SendPriceCheckDocumentJob(final PriceCheckDocument priceCheckDocument, final boolean isRetryJob) {
        super(isRetryJob ? RETRY_PARAMS : PARAMS);
        this.priceCheckDocument = priceCheckDocument;
        this.priceCheckDocumentJson = JsonUtils.encode(priceCheckDocument);
    }

    /**
     * In the instance that was constructed, the object passed in is used directly, so the URL
     * swaps made in onRun are seen by later calls here.
     */
    private PriceCheckDocument getPriceCheckDocument() {
        if (priceCheckDocument == null) {
            priceCheckDocument = JsonUtils.decode(priceCheckDocumentJson, PriceCheckDocument.class);
        }

        return priceCheckDocument;
    }

    @Override
    public void onAdded() {
        // Job has been successfully added to the queue
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending priceCheckDocument");
        application = (SalesApplication) getApplicationContext();

        final PriceCheckDocument checkDocument = getPriceCheckDocument();
        // Each entry in imgUrls is either a local file path or an already uploaded URL; products
        // without images are skipped.
        for (final PriceCheckDocumentProductModel product : checkDocument.getPriceCheckDocumentModel().lines) {
            if (CollectionUtils.isEmpty(product.imgUrls)) {
                continue;
            }

            final List<String> invalidUrls = new ArrayList<>();
            for (int i = 0; i < product.imgUrls.size(); i++) {
                final String imgPath = product.imgUrls.get(i);
                // An existing file is uploaded, and its entry is replaced at the same index. An
                // entry that is already a URL fails this check and is kept.
                if (FileUtils.isFileExists(imgPath)) {
                    final ImageTransformer imageTransformer = new ImageTransformer(imgPath);
                    String imageLocation = null;
                    try {
                        imageTransformer.resizeImage(1500, 1500);
                        imageTransformer.rotatePhotoIfNeeded();
                        imageTransformer.setLocationToImage(checkDocument.getPriceCheckDocumentModel().location);

                        imageLocation = imageTransformer.getTransformedImagePath();

                        final String url = application.getObjectManager().getAmazonREST().sendFileToS3(imageLocation,
                                "eorder-temp", "PriceCheckProductImg/");

                        product.imgUrls.set(i, url);
                        // The original is deleted only once it is uploaded, so a retry can send it.
                        FileUtils.removeFile(imgPath);
                    } finally {
                        // If the transformer returned the original path, that file was either
                        // deleted after the upload or must stay for a retry, so it is not removed
                        // here.
                        if (!Utils.isStringsEqual(imgPath, imageLocation)) {
                            FileUtils.removeFile(imageLocation);
                        }
                    }
                } else {
                    // An entry that is neither an existing file nor a valid URL, such as a path
                    // whose file is gone, is reported and dropped.
                    try {
                        new URL(imgPath);
                    } catch (MalformedURLException e) {
                        CrashReporter.sendException(e);
                        invalidUrls.add(imgPath);
                    }
                }
            }

            // Removal waits until after the loop, so the indexes used by set stay valid.
            if (!invalidUrls.isEmpty()) {
                product.imgUrls.removeAll(invalidUrls);
            }
        }

        // If this post fails, a retry copy is encoded from the object that already holds the new
        // URLs, so those images are not uploaded again.
        application.getObjectManager().getEorderREST().postPriceCheckDocument(checkDocument.getPriceCheckDocumentModel());

        updatePriceCheckDocument(null, Order.State.SENT);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has returned false.
    }

    /**
     * Never reruns this instance. For type 1, 409 is stored as SENT, and 500 or 412 store a
     * sending error with the server's message, or a generic one when it is empty. Other statuses
     * and types 2, 4 and 5 queue a delayed copy; 2 and 4 also stop the ordinary job manager and
     * mark the account unhealthy.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            final RequestException e = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + e.getType());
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
                final int statusCode = e.getStatusCode();
                if (statusCode == 409) {
                    // duplicate
                    updatePriceCheckDocument(null, Order.State.SENT);
                } else if (statusCode == 500 || statusCode == 412) {
                    String errorMessage = e.getUserErrorMessage();
                    if (Utils.isStringEmpty(errorMessage)) {
                        errorMessage = getApplicationContext().getString(R.string.error_unexpected_error);
                    }
                    updatePriceCheckDocument(errorMessage, Order.State.SENDING_ERROR);
                } else {
                    retryJob();
                }
            }
        } else {
            CrashReporter.sendException(throwable);
            updatePriceCheckDocument(
                    getApplicationContext().getString(R.string.error_unexpected_error),
                    Order.State.SENDING_ERROR
            );
        }

        return retryConstraint;
    }

    /**
     * The error message is always set, to null on SENT, and is passed on in the event.
     */
    private void updatePriceCheckDocument(final String errorMessage, final Order.State state) {
        final PriceCheckDocument checkDocument = getPriceCheckDocument();
        checkDocument.setErrorMessage(errorMessage);
        checkDocument.setState(state);
        application.getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplaceFull(checkDocument);

        DocumentSendingStateEvent documentSendingStateEvent = new DocumentSendingStateEvent(
                DocumentType.PRICE_CHECK_DOCUMENT,
                checkDocument.getPriceCheckDocumentModel().priceCheckDocumentId,
                errorMessage,
                checkDocument.getPriceCheckDocumentModel().salesPointId,
                checkDocument.getState()
        );

        SmartEventBus.getDefault().post(documentSendingStateEvent);
    }

    /**
     * The copy encodes the current object, including any URLs uploaded so far.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new SendPriceCheckDocumentJob(getPriceCheckDocument(), true));
    }
}
