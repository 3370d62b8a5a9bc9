/*
 * Sends a product created in the app to the server in a fixed order of steps: the product, an
 * optional photo uploaded to S3 and then linked to the product, prices, stock, and price-list
 * links. Each step is guarded by a flag, and the price and price-list steps also keep a count of
 * items already posted, so a later run resumes after the last finished step. On a request failure,
 * shouldReRunOnThrowable may mark the conflicting item as done, then queue a fresh copy that
 * carries the current progress and starts after a one-minute delay. It always declines the queue's
 * own retry.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.fragment.ProductModifyFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class CreateProductInApi extends Job {

    private static final String LOG_TAG = CreateProductInApi.class.getSimpleName();

    /**
     * First runs use PARAMS. RETRY_PARAMS add a 60000 ms delay and are used only through the
     * private constructor that retryJob calls.
     */
    private static final Params PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true);
    private static final Params RETRY_PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true).delayInMs(60000);

    /**
     * Transient and assigned in onRun; shouldReRunOnThrowable and retryJob rely on onRun having
     * set it.
     */
    private transient SalesApplication application;

    /**
     * Raw form values. The ProductSendingHelper methods build every request body from this map,
     * and the "productid" and "photolocation" keys are also read from it directly.
     */
    private final Map<String, Object> formData;

    private final List<String> priceListIds;

    private final String mainPriceListId;

    /**
     * URL returned by the S3 upload. It is carried into retries so that a finished upload is not
     * repeated.
     */
    private String photoUrl;

    /**
     * Number of price maps already posted; the price loop starts at this index.
     */
    private int pricesSentCount;

    /**
     * Number of price-list-product maps already posted; the price-list loop starts at this index.
     */
    private int priceListProductsSentCount;

    /**
     * Progress flags in step order. Each becomes true only when its step's block completes without
     * throwing, so after a failure they show which steps are done.
     */
    private boolean isProductSend;
    private boolean isProductImageSentToS3;
    private boolean isProductImageSend;
    private boolean isPricesSend;
    private boolean isStockSend;
    private boolean isPriceListProductSend;

    public CreateProductInApi(Map<String, Object> formData,
                              String mainPriceListId,
                              List<String> priceListIds) {
        super(PARAMS);

        this.formData = formData;
        this.priceListIds = priceListIds;
        this.mainPriceListId = mainPriceListId;
    }

    /**
     * Restores a job together with its progress; only retryJob calls it.
     */
    private CreateProductInApi(
            Map<String, Object> formData,
            String mainPriceListId,
            List<String> priceListIds,
            String photoUrl,
            int pricesSentCount,
            int priceListProductsSentCount,
            boolean isProductSend,
            boolean isProductImageSentToS3,
            boolean isProductImageSend,
            boolean isPricesSend,
            boolean isStockSend,
            boolean isPriceListProductSend) {

        super(RETRY_PARAMS);

        this.priceListIds = priceListIds;
        this.mainPriceListId = mainPriceListId;
        this.formData = formData;
        this.photoUrl = photoUrl;
        this.pricesSentCount = pricesSentCount;
        this.priceListProductsSentCount = priceListProductsSentCount;

        this.isProductSend = isProductSend;
        this.isProductImageSentToS3 = isProductImageSentToS3;
        this.isProductImageSend = isProductImageSend;
        this.isPricesSend = isPricesSend;
        this.isStockSend = isStockSend;
        this.isPriceListProductSend = isPriceListProductSend;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "started products sending to API job");
        application = (SalesApplication) getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        AmazonREST amazonREST = application.getObjectManager().getAmazonREST();

        String productId = (String) formData.get("productid");

        if (!isProductSend) {
            Map<String, Object> productSendMap = ProductModifyFragment.ProductSendingHelper
                    .makeProductCreateMapFromFormData(formData);

            eorderREST.postProduct(productSendMap);
        }
        // Reached only if postProduct returned, so an exception leaves this flag false and the
        // retry posts the product again.
        isProductSend = true;

        if (!isProductImageSentToS3) {
            String locationOfPhoto = (String) formData.get("photolocation");
            // An empty or absent "photolocation" means there is no upload, and a path to a missing
            // file is only logged. In both cases the step is still marked done and photoUrl keeps
            // its value.
            if (!Utils.isStringEmpty(locationOfPhoto)) {
                if (FileUtils.isFileExists(locationOfPhoto)) {
                    photoUrl = amazonREST.sendFileToS3(locationOfPhoto, "eorder-temp", "");
                } else {
                    MLog.w(LOG_TAG, "photo location given that shows into non existing file. Can be because file was removed before starting to send to S3");
                }
            }
        }
        isProductImageSentToS3 = true;

        // The image is linked only when an upload produced a URL; otherwise the step is just
        // marked done.
        if (!isProductImageSend && !Utils.isStringEmpty(photoUrl)) {
            eorderREST.postProductImage(productId, photoUrl);
        }
        isProductImageSend = true;

        if (!isPricesSend) {
            List<Map<String, Object>> pricesMaps = ProductModifyFragment.ProductSendingHelper
                    .makePricesMapsFromFormData(formData, priceListIds);

            // Resumes from pricesSentCount. The count rises only after a post returns: with three
            // price maps and a failure on the third, the count is 2 and the retry posts only index
            // 2.
            for (int i = pricesSentCount; i < pricesMaps.size(); i++) {
                eorderREST.postPrice(pricesMaps.get(i));
                pricesSentCount++;
            }
        }
        isPricesSend = true;

        if (!isStockSend) {
            String warehouseId = application.getObjectManager()
                    .getHelper()
                    .getStockDao()
                    .readProductWarehouseId(mainPriceListId, productId);

            // The warehouse id comes from local stock for the main price list. When the helper
            // returns null, no stock request is made.
            Map<String, Object> stockMap = ProductModifyFragment.ProductSendingHelper
                    .makeStockMapFromFormData(formData, warehouseId);

            if (stockMap != null) {
                eorderREST.postStock(stockMap);
            }
        }
        isStockSend = true;

        if (!isPriceListProductSend) {
            List<Map<String, Object>> priceListProducts = ProductModifyFragment.ProductSendingHelper
                    .makePriceListProductsMapsFromFormData(formData, priceListIds);

            // Resumes the same way as the price loop, using priceListProductsSentCount.
            for (int i = priceListProductsSentCount; i < priceListProducts.size(); i++) {
                eorderREST.postPriceListProduct(priceListProducts.get(i));
                priceListProductsSentCount++;
            }
        }
        isPriceListProductSend = true;
        MLog.d(LOG_TAG, "finished products sending to API job");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // This object is always returned, so the queue never re-runs this instance; any retry is a
        // new job added by retryJob.
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;

            MLog.d(LOG_TAG, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy before
            // queueing the retry; type 5 only queues it.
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
            } else if (requestException.getType() == 1) {
                // Type 1 is reported. On status 409, ignoreConflict runs before retryJob copies
                // the fields, so the new job skips the conflicting item. Other RequestException
                // types end the job with no report and no retry, and any other throwable is
                // reported and dropped.
                CrashReporter.sendException(throwable);

                if (requestException.getStatusCode() == 409) {
                    ignoreConflict();
                }

                retryJob();
            }
            return retryConstraint;
        }
        CrashReporter.sendException(throwable);
        return retryConstraint;
    }

    /**
     * Advances exactly one step: the first one whose flag is false, after reporting an
     * IllegalStateException that includes getLogData. For prices and price-list links it skips one
     * item; for example, a conflict on the second price (count 1) raises the count to 2, so the
     * retry starts at index 2.
     */
    private void ignoreConflict() {

        if (!isProductSend) {
            CrashReporter.sendException(new IllegalStateException("Sending product to Api that already exists. " + getLogData()));
            isProductSend = true;
            return;
        }

        if (!isProductImageSend) {
            CrashReporter.sendException(new IllegalStateException("Sending productImage to Api that already exists. " + getLogData()));
            isProductImageSend = true;
            return;
        }

        if (!isPricesSend) {
            CrashReporter.sendException(new IllegalStateException("Sending price to Api that already exists. " + getLogData()));
            pricesSentCount++;
            return;
        }

        if (!isStockSend) {
            CrashReporter.sendException(new IllegalStateException("Sending stock to Api that already exists. " + getLogData()));
            isStockSend = true;
            return;
        }

        if (!isPriceListProductSend) {
            CrashReporter.sendException(new IllegalStateException("Sending pricelistproduct to Api that already exists. " + getLogData()));
            priceListProductsSentCount++;
        }
    }

    /**
     * Form data and price-list ids as JSON, joined by " | ", for use in the conflict reports.
     */
    private String getLogData() {
        return getFormDataAsJson() + " | " + getPriceListIdsAsJson();
    }

    private String getFormDataAsJson() {
        try {
            // A serialization failure is reported and yields an empty string, so building a report
            // never throws.
            return Utils.getObjectMapper().writeValueAsString(formData);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            return "";
        }
    }

    private String getPriceListIdsAsJson() {
        try {
            return Utils.getObjectMapper().writeValueAsString(priceListIds);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            return "";
        }
    }


    /**
     * Copies every field, including the counters and flags, into a new job with RETRY_PARAMS, so
     * it starts a minute later from where this run stopped.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new CreateProductInApi(
                formData,
                mainPriceListId,
                priceListIds,
                photoUrl,
                pricesSentCount,
                priceListProductsSentCount,
                isProductSend,
                isProductImageSentToS3,
                isProductImageSend,
                isPricesSend,
                isStockSend,
                isPriceListProductSend));
    }
}
