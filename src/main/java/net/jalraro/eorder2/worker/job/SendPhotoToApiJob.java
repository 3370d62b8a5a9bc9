/*
 * Uploads every image of one client photo document to S3, then posts the document to the backend.
 * A failed run resumes after the last uploaded image. onRun loads the document and its metadata by
 * id, uploads the unsent images and saves progress after each one. It then posts a BasicPhoto
 * built from both and stores the final state through savePhoto. shouldReRunOnThrowable never lets
 * the queue rerun this instance: it records a final state or queues a delayed copy. It relies on
 * the transient fields that onRun fills.
 */
package net.jalraro.eorder2.worker.job;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.data.dao.ClientPhotoDocumentDao;
import net.jalraro.eorder2.data.dao.PhotoMetaDataDao;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.BasicPhoto;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.ClientPhotoDocumentUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Posts photo and it's documentDetails to our backend.
 */
public class SendPhotoToApiJob extends Job {
    /**
     * Highest priority, persisted across restarts, and held until the network is available. The
     * shared group id puts new jobs and their retries in one job queue group, so they run one at a
     * time.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setGroupId("photodoc");
    /**
     * Used only by retryJob; the same as PARAMS except for a 60000 ms (one minute) delay.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000L).setGroupId("photodoc");

    /**
     * Transient fields are rebuilt in every onRun; a persisted job keeps only photoDocumentId from
     * this class.
     */
    private transient SalesApplication application;
    private transient SQLiteDatabase dbw;
    private transient PhotosMetaData photoMetaData;
    private transient ClientPhotoDocument clientPhotoDocument;
    private transient ClientPhotoDocumentDao clientPhotoDocumentDao;
    private transient BasicPhoto photo;

    private String photoDocumentId;

    public SendPhotoToApiJob(final String photoDocumentId) {
        this(photoDocumentId, false);
    }

    /**
     * isRetry selects RETRY_PARAMS; the public constructor always passes false.
     */
    private SendPhotoToApiJob(final String photoDocumentId,final boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.photoDocumentId = photoDocumentId;
    }

    @Override
    public void onAdded() {
        // Job has been successfully added to the queue
    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();
        final AmazonREST amazonREST = application.getObjectManager().getAmazonREST();
        final EorderREST eorderREST = application.getObjectManager().getEorderREST();
        clientPhotoDocumentDao = application.getObjectManager().getHelper().getClientPhotoDocumentDao();
        final PhotoMetaDataDao photoDao = application.getObjectManager().getHelper().getPhotoMetaDataDao();
        dbw = application.getObjectManager().getHelper().getWritableDatabase();

        // If this lookup fails, the NullPointerException reaches savePhoto with a null document,
        // so nothing is stored. Later missing pieces do mark the document as a sending error.
        clientPhotoDocument = clientPhotoDocumentDao.readClientPhotoDocument(photoDocumentId);
        if (clientPhotoDocument == null) {
            throw new NullPointerException("cant find photo document to send");
        }

        photoMetaData = photoDao.readPhotoMetaData(clientPhotoDocument.getPhotoMetaDataId());
        if (photoMetaData == null) {
            throw new NullPointerException("photo meta data is null");
        }

        if (photoMetaData.getImageLocations().isEmpty()) {
            throw new NullPointerException("photo meta not contains any taken photos");
        }

        // send all photos to amazon s3
        if (!clientPhotoDocument.isAllPhotosSent()) {
            // Positions are 1-based, and the stored value is the last uploaded one. With a stored
            // 2 and three images, images 1 and 2 are skipped, only image 3 is uploaded, and 3 is
            // stored.
            int currentPosition = 1, photoPosition = clientPhotoDocument.getLastSentImagePosition();
            for (final ImageLocation imgLocation : photoMetaData.getImageLocations()) {
                if (currentPosition <= photoPosition) {
                    currentPosition++;
                    continue;
                } else {
                    photoPosition = currentPosition;
                }
                if (Utils.isStringEmpty(imgLocation.absoluteLocation)) {
                    throw new NullPointerException("Absolute Image Location is null");
                }

                // The upload uses a transformed copy, resized to fit 1500 by 1500, with its
                // rotation fixed and, when both coordinates are set, the location written into it.
                // A coordinate that is not a number makes parseDouble throw.
                final ImageTransformer imageTransformer = new ImageTransformer(imgLocation.absoluteLocation);
                String imageLocation = null;
                try {
                    imageTransformer.resizeImage(1500, 1500);
                    imageTransformer.rotatePhotoIfNeeded();
                    if (!StringUtils.isEmpty(photoMetaData.getLatitude()) && !StringUtils.isEmpty(photoMetaData.getLongitude())) {
                        imageTransformer.setLocationToImage(new SmartLocation(
                                Double.parseDouble(photoMetaData.getLatitude()),
                                Double.parseDouble(photoMetaData.getLongitude())
                        ));
                    }

                    imageLocation = imageTransformer.getTransformedImagePath();
                    // The returned URL is kept on the ImageLocation, so the metadata update below
                    // stores it.
                    imgLocation.urlLocation = amazonREST.sendFileToS3(imageLocation, "eorder-temp", "photodoc");
                } finally {
                    // The transformed copy is removed whether or not the upload worked; the
                    // original file stays until savePhoto records SENT.
                    FileUtils.removeFile(imageLocation);
                }

                // Progress is recorded only after a successful upload. The URLs and the position
                // commit in one transaction, so the stored position never gets ahead of the stored
                // URLs, and a rerun starts at the next image.
                clientPhotoDocument.setLastSentImagePosition(photoPosition);
                dbw.beginTransactionNonExclusive();
                try {
                    photoDao.updateImageLocations(photoMetaData.getImageId(), photoMetaData.getImageLocations());
                    clientPhotoDocumentDao.changeClientPhotoColumnValue(clientPhotoDocument.getDocumentId(),
                            "last_sent_img_position", String.valueOf(photoPosition));
                    dbw.setTransactionSuccessful();
                } finally {
                    dbw.endTransaction();
                }
                currentPosition++;
            }

            // Once the flag is stored, later runs skip the upload block and only post.
            clientPhotoDocument.setAllPhotosSent(true);
            clientPhotoDocumentDao.setPhotoSendState(clientPhotoDocument.getDocumentId(), clientPhotoDocument.isAllPhotosSent());
        }

        // Posting needs at least one URL; an empty list throws and the document becomes a sending
        // error.
        photo = ClientPhotoDocumentUtils.getPhotoInstanceFromDocument(clientPhotoDocument, photoMetaData);
        if (Utils.isCollectionEmpty(photo.getUrls())) {
            throw new NullPointerException("Basic photo generated with zero photo urls");
        }

        // If this post fails, the uploads are already saved, so a retry only posts again.
        eorderREST.postPhoto(photo);

        savePhoto(Order.State.SENT, null);

        application.getOrdinaryJobManager().addJob(new CreateHistoryPhotoJob(photoDocumentId, DocumentType.CLIENT_PHOTO));

        IntercomUtils.Event.sentPhoto(clientPhotoDocument, photoMetaData, photo);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has returned false.
    }

    /**
     * Always returns a no-rerun constraint, and retries are new jobs from retryJob. Types 2 and 4
     * also stop the ordinary job manager and mark the account unhealthy. Type 1 is reported: 409
     * counts as already sent, 412 stores the server's message as a sending error, and other
     * statuses retry. Other request types change nothing.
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
                    savePhoto(Order.State.SENT, null);
                } else if (statusCode == 412) {
                    savePhoto(Order.State.SENDING_ERROR, e.getUserErrorMessage());
                } else {
                    retryJob();
                }
            }
        } else {
            // Any other throwable, such as the NullPointerExceptions from onRun, ends the job as a
            // sending error with a generic message.
            savePhoto(Order.State.SENDING_ERROR, getApplicationContext().getString(R.string.error_unexpected_error));
            CrashReporter.sendException(throwable);
            return retryConstraint;
        }

        return retryConstraint;
    }

    /**
     * Stores the final state, or returns at once if onRun never loaded the document. On SENT the
     * local files are deleted and their paths cleared, so the saved metadata keeps only URLs. All
     * writes share one transaction, and the event is posted after it commits.
     */
    private void savePhoto(final Order.State state, final String errorMessage) {
        if (clientPhotoDocument == null) {
            return;
        }

        DocumentDetails details = null;

        if ((state != null) && (state == Order.State.SENT) && !CollectionUtils.isEmpty(photoMetaData.getImageLocations())) {
            for (final ImageLocation imgLocation : photoMetaData.getImageLocations()) {
                FileUtils.removeFile(imgLocation.absoluteLocation);
                imgLocation.absoluteLocation = null;
            }
        }

        clientPhotoDocument.setDocumentState(state);
        clientPhotoDocument.setErrorMessage(errorMessage);

        dbw.beginTransactionNonExclusive();
        try {
            // Null when the metadata lookup in onRun failed; that case still reaches here through
            // the generic error path.
            if (photoMetaData != null) {
                application.getObjectManager().getHelper().getPhotoMetaDataDao().updateImageLocations(
                        photoMetaData.getImageId(), photoMetaData.getImageLocations());
            }
            clientPhotoDocumentDao.changeClientPhotoDocumentState(
                    clientPhotoDocument.getDocumentId(),
                    clientPhotoDocument.getDocumentState()
            );
            // Only a non-empty message is written; with null the stored message is left untouched.
            if (!Utils.isStringEmpty(clientPhotoDocument.getErrorMessage())) {
                clientPhotoDocumentDao.updateErrorMessage(
                        clientPhotoDocument.getDocumentId(),
                        clientPhotoDocument.getErrorMessage()
                );
            }
            // On SENT, an existing details row gets the same URL-only locations and is attached to
            // the event.
            if ((state != null) && (state == Order.State.SENT)) {
                details = application.getObjectManager().getHelper().getDocumentDetailsDao()
                        .readDocumentDetail(clientPhotoDocument.getDocumentId());
                if (details != null) {
                    details.setImageLocations(photoMetaData.getImageLocations());
                    application.getObjectManager().getHelper().getDocumentDetailsDao().insertOrReplace(details);
                }
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        DocumentSendingStateEvent documentSendingStateEvent = new DocumentSendingStateEvent(
                DocumentType.CLIENT_PHOTO,
                photoDocumentId,
                null,
                clientPhotoDocument.getSalesPointId(),
                clientPhotoDocument.getDocumentState()
        );
        documentSendingStateEvent.documentDetails = details;
        SmartEventBus.getDefault().post(documentSendingStateEvent);
    }

    /**
     * The copy reloads the document by id, so the upload progress saved in the database carries
     * over.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new SendPhotoToApiJob(photoDocumentId, true));
    }
}
