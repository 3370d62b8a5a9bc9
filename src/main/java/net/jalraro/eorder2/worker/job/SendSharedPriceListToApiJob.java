/*
 * Uploads a shared price list to the order API as a persistent, network-bound job. The list is
 * stored in the job as JSON and rebuilt in onRun. Local product image files are resized, rotated
 * and uploaded to S3 first, each product's image list is rewritten to URLs, and then the list is
 * posted. Failures are never rerun by the queue; some RequestException types enqueue a new delayed
 * copy built from the current in-memory list.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class SendSharedPriceListToApiJob extends Job {
    /**
     * Same shape as the revaluation job: top priority, persistent, needs network, grouped by class
     * name so price list jobs run one at a time; the retry variant waits 60,000 ms.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setGroupId(SharedPriceList.class.getSimpleName());
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setDelayMs(60 * 1000)
            .setGroupId(SharedPriceList.class.getSimpleName());
    /**
     * Not persisted; after a restore getSharedPriceList rebuilds it from jsonPriceList.
     */
    private transient SharedPriceList priceList;
    private transient SalesApplication application;

    private String jsonPriceList;

    public SendSharedPriceListToApiJob(SharedPriceList priceList) {
        this(priceList, false);
    }

    /**
     * Serializes the list at construction so the persisted job carries the data; a serialization
     * failure is only reported.
     */
    private SendSharedPriceListToApiJob(SharedPriceList priceList, boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.priceList = priceList;
        try {
            jsonPriceList = Utils.getObjectMapper().writeValueAsString(priceList);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        SharedPriceList priceList = getSharedPriceList();

        if (priceList != null && !CollectionUtils.isEmpty(priceList.productImages)) {
            for (SharedPriceList.SharedPriceListProductImage productImage : priceList.productImages) {
                if (CollectionUtils.isEmpty(productImage.getImgUrls())) {
                    continue;
                }

                // Rebuilt from scratch from the URLs returned by uploads and the entries that
                // already are URLs.
                List<String> imgUrls = new ArrayList<>(0);
                List<String> uploadedFiles = new ArrayList<>(0);
                // Each entry is either a local file path, which is uploaded, or a remote URL,
                // which is kept as is.
                for (String imageUrl : productImage.getImgUrls()) {
                    // An entry that is neither an existing file nor a parsable URL is reported and
                    // left out of the new list.
                    if (!FileUtils.isFileExists(imageUrl)) {
                        try {
                            URL url = new URL(imageUrl);
                            imgUrls.add(imageUrl);
                        } catch (MalformedURLException e) {
                            CrashReporter.sendException(e);
                            continue;
                        }
                    }
                    else {
                        ImageTransformer imageTransformer = new ImageTransformer(imageUrl);
                        String transformedImgPath = null;
                        try {
                            // Bounds the image to 1500 by 1500 and fixes orientation before
                            // upload.
                            imageTransformer.resizeImage(1500, 1500);
                            imageTransformer.rotatePhotoIfNeeded();
                            transformedImgPath = imageTransformer.getTransformedImagePath();

                            String imgUrl = application.getObjectManager().getAmazonREST().sendFileToS3(
                                    transformedImgPath,
                                    "eorder-temp",
                                    "SharedPriceListProductImg/"
                            );
                            imgUrls.add(imgUrl);
                            uploadedFiles.add(imageUrl);
                        } finally {
                            // Deletes the temporary transformed copy, but never the original, even
                            // when the upload throws.
                            if (!Utils.isStringsEqual(imageUrl, transformedImgPath)) {
                                FileUtils.removeFile(transformedImgPath);
                            }
                        }
                    }
                }
                // Originals are deleted only after every image of the product uploaded; if one
                // throws, the product keeps its old list and its files stay for the retry.
                productImage.setImgUrls(imgUrls);
                for (String uploadedFile : uploadedFiles) {
                    FileUtils.removeFile(uploadedFile);
                }
            }
        }

        // The Intercom event is sent only after the post returns without throwing.
        eorderREST.postSharedPriceList(priceList);
        IntercomUtils.Event.sharedPriceList(priceList);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (!(throwable instanceof RequestException)) {
            CrashReporter.sendException(throwable);
            return retryConstraint;
        }

        RequestException requestException = (RequestException) throwable;
        MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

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
            CrashReporter.sendException(throwable);
            int statusCode = requestException.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                return retryConstraint;
            } else if (statusCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                return retryConstraint;
            }

            retryJob();
        }

        return retryConstraint;
    }

    /**
     * Lazy: returns the cached list, or parses jsonPriceList once and keeps the result.
     */
    private SharedPriceList getSharedPriceList() {
        if (priceList == null) {
            try {
                priceList = Utils.getObjectMapper().readValue(jsonPriceList, SharedPriceList.class);
            } catch (IOException e) {
                CrashReporter.sendException(e);
            }
        }

        return priceList;
    }

    private void retryJob() {
        // The retry serializes the current list, so products already rewritten to S3 URLs are not
        // uploaded again.
        SendSharedPriceListToApiJob job = new SendSharedPriceListToApiJob(getSharedPriceList(), true);
        application.getOrdinaryJobManager().addJob(job);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onAdded() {
    }

}
