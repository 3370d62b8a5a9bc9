/*
 * Pushes one product edit to the server as a persistent background job that needs network. The
 * steps run in a fixed order: product fields, image removal, image upload to S3, image
 * registration, stock, then one price list entry per price list id. Each step has a done flag that
 * is set once the step finishes or has nothing to send. The flags, the S3 URL and the price list
 * counter are carried into every retry, so a rerun skips what already succeeded. The library never
 * reruns a failed instance; shouldReRunOnThrowable enqueues a copy through retryJob, sometimes
 * after switching a step between create (POST) and update (PUT) on a 409 or 404.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class UpdateProductInApi extends Job {

    private static final String LOG_TAG = UpdateProductInApi.class.getSimpleName();
    /**
     * First runs use priority 1 with no delay, and persistence keeps the queued job across
     * restarts.
     */
    private static final Params PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true);
    /**
     * Used for delayed retries: the same settings plus a 60 000 ms (60 s) wait before the copy may
     * run.
     */
    private static final Params RETRY_PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true).delayInMs(60 * 1000);
    private final String productId;
    /**
     * Transient, so it is not stored with the persisted job; onRun assigns it, and
     * shouldReRunOnThrowable and retryJob read it.
     */
    private transient SalesApplication application;
    /**
     * Read for the keys productid, isphotoremoved and photolocation; its productid, not the
     * productId field, is the id sent in every request.
     */
    private final Map<String, Object> formData;
    private final Map<String, Object> productUpdateMap;
    private final Map<String, Object> stockUpdateMap;
    private final Map<String, Object> priceListProductUpdateMap;
    private final List<String> priceListIds;
    /**
     * S3 URL from the upload step, kept so that a retried copy registers the same image without
     * uploading it again; it stays null when nothing was uploaded.
     */
    private String photoUrl;
    /**
     * Create-versus-update switches for stock, image and price list entries; the 409 and 404
     * handling flips them between attempts.
     */
    private boolean stockNeedsToBeCreated;
    private boolean productImageNeedsToBeCreated;
    private boolean isProductSent;
    private boolean isPhotoRemoved;
    private boolean isPhotoSentToS3;
    private boolean isPhotoSent;
    private boolean isStockSent;
    private boolean isPriceListProductsSent;
    /**
     * Index into priceListIds of the next price list to send, so a retry resumes mid-loop.
     */
    private int countPriceListProductsSent;
    private boolean priceListProductNeedsToBeCreated;

    /**
     * Entry point for a new edit: every progress flag starts false and the counter at 0, so the
     * first run tries all steps and uses PUT for image, stock and price list entries.
     */
    public UpdateProductInApi(String productId, Map<String, Object> formData,
                              Map<String, Object> productUpdateMap, Map<String, Object> stockUpdateMap,
                              Map<String, Object> priceListProductUpdateMap, List<String> priceListIds) {
        super(PARAMS);
        this.productId = productId;
        this.formData = formData;
        this.productUpdateMap = productUpdateMap;
        this.stockUpdateMap = stockUpdateMap;
        this.priceListProductUpdateMap = priceListProductUpdateMap;
        this.priceListIds = priceListIds;
    }

    /**
     * Used only by retryJob to carry progress into a new job; delayed picks RETRY_PARAMS over
     * PARAMS.
     */
    private UpdateProductInApi(String productId, Map<String, Object> formData,
                               Map<String, Object> productUpdateMap, Map<String, Object> stockUpdateMap,
                               Map<String, Object> priceListProductUpdateMap, List<String> priceListIds,
                               String photoUrl, boolean stockNeedsToBeCreated,
                               boolean productImageNeedsToBeCreated, boolean isProductSent, boolean isPhotoRemoved,
                               boolean isPhotoSentToS3, boolean isPhotoSent, boolean isStockSent,
                               boolean isPriceListProductsSent, int countPriceListProductsSent,
                               boolean priceListProductNeedsToBeCreated, boolean delayed
    ) {
        super(delayed ? RETRY_PARAMS : PARAMS);
        this.productId = productId;
        this.formData = formData;
        this.productUpdateMap = productUpdateMap;
        this.stockUpdateMap = stockUpdateMap;
        this.priceListProductUpdateMap = priceListProductUpdateMap;
        this.priceListIds = priceListIds;
        this.photoUrl = photoUrl;
        this.stockNeedsToBeCreated = stockNeedsToBeCreated;
        this.productImageNeedsToBeCreated = productImageNeedsToBeCreated;
        this.isProductSent = isProductSent;
        this.isPhotoRemoved = isPhotoRemoved;
        this.isPhotoSentToS3 = isPhotoSentToS3;
        this.isPhotoSent = isPhotoSent;
        this.isStockSent = isStockSent;
        this.isPriceListProductsSent = isPriceListProductsSent;
        this.countPriceListProductsSent = countPriceListProductsSent;
        this.priceListProductNeedsToBeCreated = priceListProductNeedsToBeCreated;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "started products sending to API job");
        // Set before any request, so the error handler, which reads application, finds it assigned
        // once a request fails.
        application = (SalesApplication)getApplicationContext();
        final EorderREST eorderREST = application.getObjectManager().getEorderREST();
        final AmazonREST amazonREST = application.getObjectManager().getAmazonREST();

        final String formProductId = (String) formData.get("productid");

        // updates product
        if(!isProductSent && !Utils.isMapEmpty(productUpdateMap)) eorderREST.putProduct(formProductId, productUpdateMap);
        // Set even when the map was empty; if putProduct throws, this line is not reached and the
        // retry repeats the update.
        isProductSent = true;

        // sends product image removal
        if(!isPhotoRemoved){
            // The isphotoremoved entry must hold a Boolean, because it is unboxed whenever this
            // step runs.
            if((Boolean) formData.get("isphotoremoved")) eorderREST.deleteProductImage(formProductId);
        }
        isPhotoRemoved = true;

        // sends product image to S3
        if(!isPhotoSentToS3){
            String photoLocation = (String) formData.get("photolocation");
            if (!Utils.isStringEmpty(photoLocation)) {
                if(FileUtils.isFileExists(photoLocation)){
                    photoUrl = amazonREST.sendFileToS3(photoLocation, "eorder-temp", "");
                } else {
                    // photoUrl keeps its previous value, so if it is still null the registration
                    // step below sends nothing.
                    MLog.w(LOG_TAG, "photo location given that shows into non existing file. Can be because file was removed before starting to send to S3");
                }
            }
        }
        isPhotoSentToS3 = true;

        // send product image to API
        if(!isPhotoSent){
            if (!Utils.isStringEmpty(photoUrl)) {
                // Starts as PUT; a 404 makes the retry POST instead, and a 409 on POST switches it
                // back to PUT.
                if(productImageNeedsToBeCreated) {
                    eorderREST.postProductImage(formProductId, photoUrl);
                } else {
                    eorderREST.putProductImage(formProductId, photoUrl);
                }
            }
        }
        isPhotoSent = true;

        // sends stock to API
        if(!isStockSent) {
            if (!Utils.isMapEmpty(stockUpdateMap)) {
                if (stockNeedsToBeCreated) {
                    // Copied so the stored stockUpdateMap, which retries reuse, is not modified;
                    // creation additionally needs the product id.
                    Map<String, Object> map = new HashMap<>(stockUpdateMap);
                    map.put("productid", formProductId);
                    eorderREST.postStock(map);
                } else {
                    eorderREST.putStock(formProductId, stockUpdateMap);
                }
            }
        }
        isStockSent = true;

        // sends priceListProduct to API, resuming from the last price list that was sent
        if(!isPriceListProductsSent && !Utils.isMapEmpty(priceListProductUpdateMap)) {
            // Each successful request advances the counter, so a failure leaves it at the failed
            // index. With three ids and a failure at index 1, the counter is 1 and the retry
            // starts at index 1.
            for (int i = countPriceListProductsSent; i < priceListIds.size(); i++) {
                if (priceListProductNeedsToBeCreated) {
                    Map<String, Object> map = new HashMap<>(priceListProductUpdateMap);
                    map.put("productid", formProductId);
                    map.put("pricelistid", priceListIds.get(i));
                    eorderREST.postPriceListProduct(map);
                    // A POST covers only the price list that got the 404; the remaining ones go
                    // back to PUT.
                    priceListProductNeedsToBeCreated = false;
                } else {
                    eorderREST.putPriceListProduct(formProductId, priceListIds.get(i), priceListProductUpdateMap);
                }
                countPriceListProductsSent++;
            }
        }
        isPriceListProductsSent = true;
        MLog.d(LOG_TAG, "finished products sending to API job");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returned unchanged on every path, so this instance is never rerun; retries happen only
        // through the copies that retryJob enqueues.
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException)throwable;
            MLog.d(LOG_TAG, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 also stop the job manager and mark the account unhealthy before the
            // delayed retry. A type other than 1, 2, 4 or 5 gets no retry.
            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob(true);
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob(true);
            } else if (requestException.getType() == 5) {
                retryJob(true);
            }

            // A separate if, but the types above exclude 1, so at most one branch runs per
            // failure.
            if (requestException.getType() == 1) {
                CrashReporter.sendException(throwable);

                final int statusCode = requestException.getStatusCode();
                // The failing step is inferred from which flags are already set; a conflict on a
                // POST switches that step to PUT and retries at once.
                if(statusCode == 409){
                    if (isProductSent && isPhotoSentToS3 && !isPhotoSent && productImageNeedsToBeCreated) {
                        productImageNeedsToBeCreated = false;
                        retryJob(false);
                    }else if (isProductSent && !isStockSent && stockNeedsToBeCreated) {
                        stockNeedsToBeCreated = false;
                        retryJob(false);
                    }else{
                        // Any other conflict is passed to ignoreConflict, then retried after the
                        // delay.
                        ignoreConflict();
                        retryJob(true);
                    }
                }else if(statusCode == 404){
                    // A 404 on image removal means there is nothing to remove, so the step counts
                    // as done.
                    if (isProductSent && !isPhotoRemoved) {
                        isPhotoRemoved = true;
                        retryJob(false);
                    }else if (isProductSent && isPhotoSentToS3 && !isPhotoSent && !productImageNeedsToBeCreated) {
                        productImageNeedsToBeCreated = true;
                        retryJob(false);
                    }else if (isProductSent && isPhotoSent && !isStockSent && !stockNeedsToBeCreated) {
                        stockNeedsToBeCreated = true;
                        retryJob(false);
                    }else if (isProductSent && isStockSent && !isPriceListProductsSent && !priceListProductNeedsToBeCreated) {
                        priceListProductNeedsToBeCreated = true;
                        retryJob(false);
                    }else{
                        retryJob(true);
                    }
                } else {
                    // Status codes other than 409 and 404 repeat the run after the delay.
                    retryJob(true);
                }
            }
        } else {
            // Failures other than RequestException are only reported and never retried.
            CrashReporter.sendException(throwable);
        }
        return retryConstraint;
    }


    /**
     * Marks the first unfinished step among image, stock and price lists as done, and reports it.
     * A conflict in an earlier step marks nothing.
     */
    private void ignoreConflict() {
        // Returning leaves every flag unchanged, so the delayed retry runs the conflicting step
        // again.
        if(!isPhotoSentToS3){
            return;
        }else if(!isPhotoSent){
            CrashReporter.sendException(new IllegalStateException("Sending productImage to Api that already exists. " + getLogData()));
            isPhotoSent = true;
        }else if(!isStockSent){
            CrashReporter.sendException(new IllegalStateException("Sending stock to Api that already exists. " + getLogData()));
            isStockSent = true;
        }else if(!isPriceListProductsSent){
            CrashReporter.sendException(new IllegalStateException("Sending priceListProduct to Api that already exists. " + getLogData()));
            // Skips only the current price list; clearing the create flag sends the following ones
            // by PUT.
            countPriceListProductsSent++;
            priceListProductNeedsToBeCreated = false;
        }
    }

    private String getLogData() {
        // Gives productId, then the product and stock maps as JSON, joined by " | ".
        return productId + " | " + getProductDataMapAsJson() + " | " + getStockDataMapAsJson();
    }

    private String getProductDataMapAsJson() {
        // Returns an empty string when the map is null or cannot be serialized; a serialization
        // error is reported first.
        if (productUpdateMap == null) return "";
        try {
            return Utils.getObjectMapper().writeValueAsString(productUpdateMap);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
        return "";
    }

    private String getStockDataMapAsJson() {
        if (stockUpdateMap == null) return "";
        try {
            return Utils.getObjectMapper().writeValueAsString(stockUpdateMap);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
        return "";
    }

    private void retryJob(boolean delayed) {
        // Copies every progress field into the new job, so it resumes where this one stopped.
        application.getOrdinaryJobManager().addJob(new UpdateProductInApi(productId, formData, productUpdateMap, stockUpdateMap, priceListProductUpdateMap, priceListIds, photoUrl, stockNeedsToBeCreated, productImageNeedsToBeCreated, isProductSent, isPhotoRemoved, isPhotoSentToS3, isPhotoSent, isStockSent, isPriceListProductsSent, countPriceListProductsSent, priceListProductNeedsToBeCreated, delayed));
    }
}
