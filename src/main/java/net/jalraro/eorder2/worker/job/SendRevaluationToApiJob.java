/*
 * Sends one locally stored revaluation document to the order API as a persistent background job
 * that runs only with network. onAdded marks the stored document as SENDING and broadcasts that.
 * onRun reloads the document and uploads a pending signature to S3. It then posts, puts or rejects
 * the document according to sendType and stores and broadcasts the state mapped from the response
 * status. Failures are never rerun by the job queue itself: shouldReRunOnThrowable always declines
 * and, for some RequestException types, enqueues a fresh delayed copy of the job instead.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.HttpURLConnection;
import java.util.UUID;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.dao.RevaluationDocumentDao;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.RevaluationDocumentRequest;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class SendRevaluationToApiJob extends Job {
    /**
     * Public send types chosen by callers; types 4 and 5 are private because onRun derives them
     * from 1 and 3 when the document was already sent to the API.
     */
    public static final int SEND_TYPE_SEND = 1;
    public static final int SEND_TYPE_REJECT = 2;
    public static final int SEND_TYPE_SEND_FOR_APPROVAL = 3;
    private static final int SEND_TYPE_UPDATE_FOR_APPROVAL = 4;

    private static final int SEND_TYPE_UPDATE_AND_SEND = 5;

    /**
     * Highest priority, kept across app restarts, held until network is available; the shared
     * group id makes the queue run revaluation jobs one after another, not in parallel.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setGroupId(RevaluationDocument.class.getSimpleName());
    /**
     * Same as PARAMS but delayed by 60 * 1000 = 60,000 ms, used only for jobs created by retryJob.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(true)
            .setDelayMs(60 * 1000)
            .setGroupId(RevaluationDocument.class.getSimpleName());
    /**
     * Transient fields are not kept when the job is persisted, so onRun reloads application, the
     * DAO and the document before using them.
     */
    private transient SalesApplication application;

    private String documentId;
    private transient RevaluationDocument document;
    private transient RevaluationDocumentDao revaluationDocumentDao;
    /**
     * Persisted with the job; onRun may rewrite it (1 to 5, 3 to 4), and retryJob copies the
     * rewritten value into the new job.
     */
    private int sendType;
    /**
     * Becomes true in onRun once the signature step has passed and the document is loaded;
     * shouldReRunOnThrowable reads it to tell whether a 409/412 came from the document request.
     */
    private boolean isPhotoSent = false;

    private SendRevaluationToApiJob(SalesApplication application, String documentId, int sendType, boolean isRetry) {
        super(isRetry ? RETRY_PARAMS : PARAMS);
        this.application = application;
        this.documentId = documentId;
        this.sendType = sendType;
    }

    public SendRevaluationToApiJob(SalesApplication application, String documentId, int sendType) {
        this(application, documentId, sendType, false);
    }

    @Override
    public void onAdded() {
        revaluationDocumentDao = application.getObjectManager().getHelper().getRevaluationDocumentDao();
        document = revaluationDocumentDao.selectRevaluationDocument(documentId);

        if (document == null) {
            throw new RuntimeException("Revaluation document in local storage not found");
        }

        // Only a plain send clears an earlier reject reason; a queued reject keeps the reason that
        // rejectRevaluationDocument will read in onRun.
        if (sendType == SEND_TYPE_SEND) {
            document.setRejectReason(null);
        }
        document.removeErrorMessagesFromProducts();
        document.setErrorMessage(null);
        document.setDocumentState(Order.State.SENDING);

        // Approval sends attach the logged-in user's supervisors, and retries of type 4 do so
        // again because retryJob passes the rewritten type.
        if (sendType == SEND_TYPE_SEND_FOR_APPROVAL || sendType == SEND_TYPE_UPDATE_FOR_APPROVAL) {
            document.setSupervisors(application.getLogInPreferences().getUser().supervisors);
        }
        revaluationDocumentDao.replaceRevaluationDocument(document);
        broadcastState();
    }

    @Override
    public void onRun() throws Throwable {
        // Taken from the job context because the transient application field is null after the job
        // is restored from storage.
        application = (SalesApplication) getApplicationContext();
        AmazonREST amazonREST = application.getObjectManager().getAmazonREST();
        EorderREST eorderREST = application.getObjectManager().getEorderREST();
        revaluationDocumentDao = application.getObjectManager().getHelper().getRevaluationDocumentDao();
        document = revaluationDocumentDao.selectRevaluationDocument(documentId);

        if (document == null) {
            throw new RuntimeException("Revaluation document in local storage not found");
        }

        document.setDocumentState(Order.State.SENDING);
        // The key is created once and saved before any request, so a retried post of the same
        // document reuses it.
        if (Utils.isStringEmpty(document.getIdempotencyKey())) {
            document.setIdempotencyKey(UUID.randomUUID().toString());
        }
        revaluationDocumentDao.replaceRevaluationDocument(document);

        // A document already accepted by the API is updated with a put rather than posted again;
        // for example, a document first sent for approval (sentToApi true) and then sent normally
        // takes the type 5 branch.
        if (sendType == SEND_TYPE_SEND && document.isSentToApi()) {
            sendType = SEND_TYPE_UPDATE_AND_SEND;
        }
        if (sendType == SEND_TYPE_SEND_FOR_APPROVAL && document.isSentToApi()) {
            sendType = SEND_TYPE_UPDATE_FOR_APPROVAL;
        }

        // Uploads only when a local signature file exists and no URL is stored yet; the file is
        // then deleted, the path cleared and the URL saved at once, so a later run skips the
        // upload.
        if (!Utils.isStringEmpty(document.getSignatureLocation()) && Utils.isStringEmpty(document.getSignatureUrl())) {
            String signatureUrl = amazonREST.sendFileToS3(document.getSignatureLocation(),
                    "eorder-temp",
                    "revaluationimgs/"
            );
            document.setSignatureUrl(signatureUrl);
            FileUtils.removeFile(document.getSignatureLocation());
            document.setSignatureLocation(null);
            revaluationDocumentDao.replacePureRevaluationDocument(document);
        }

        // Set before the request; an exception thrown from here on has a loaded document, which
        // the 409/412 branch of shouldReRunOnThrowable relies on.
        isPhotoSent = true;
        DocumentResponse response;
        // Every branch maps the response the same way: "error" copies the messages onto the
        // document and its products, "success" sets the target state and sentToApi, and any other
        // status becomes SENDING_ERROR with a generic message.
        if (sendType == SEND_TYPE_SEND) {
            response = eorderREST.postRevaluationDocument(new RevaluationDocumentRequest(document), document.getIdempotencyKey());

            if (Utils.isStringsEqual(response.status, "error")) {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage(response.getErrorMessage());
                response.setErrorMessagesForRevaluationDocumentProducts(document);
            } else if (Utils.isStringsEqual(response.status, "success")) {
                document.setErrorMessage(null);
                document.setRejectReason(null);
                document.setDocumentState(Order.State.SENT);
                document.setSentToApi(true);
            } else {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage("Unknown document status received");
            }
        } else if (sendType == SEND_TYPE_SEND_FOR_APPROVAL) {
            response = eorderREST.postRevaluationDocument(new RevaluationDocumentRequest(document), true, document.getIdempotencyKey());

            if (Utils.isStringsEqual(response.status, "error")) {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage(response.getErrorMessage());
                response.setErrorMessagesForRevaluationDocumentProducts(document);
            } else if (Utils.isStringsEqual(response.status, "success")) {
                document.setErrorMessage(null);
                document.setRejectReason(null);
                document.setDocumentState(Order.State.WAITING_FOR_APPROVAL);
                document.setSentToApi(true);
            } else {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage("Unknown document status received");
            }
        } else if (sendType == SEND_TYPE_REJECT) {
            // Rejection keeps the stored reject reason on success, unlike the send branches, which
            // clear it.
            response = eorderREST.rejectRevaluationDocument(documentId, document.getRejectReason());

            if (Utils.isStringsEqual(response.status, "error")) {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage(response.getErrorMessage());
                response.setErrorMessagesForRevaluationDocumentProducts(document);
            } else if (Utils.isStringsEqual(response.status, "success")) {
                document.setErrorMessage(null);
                document.setDocumentState(Order.State.REJECTED);
                document.setSentToApi(true);
            } else {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage("Unknown document status received");
            }
        } else if (sendType == SEND_TYPE_UPDATE_AND_SEND) {
            // Updates for type 5 and type 4 call the same put and differ only in which argument
            // receives true.
            response = eorderREST.putRevaluationDocument(new RevaluationDocumentRequest(document), true, null, null);

            if (Utils.isStringsEqual(response.status, "error")) {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage(response.getErrorMessage());
                response.setErrorMessagesForRevaluationDocumentProducts(document);
            } else if (Utils.isStringsEqual(response.status, "success")) {
                document.setErrorMessage(null);
                document.setRejectReason(null);
                document.setDocumentState(Order.State.SENT);
                document.setSentToApi(true);
            } else {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage("Unknown document status received");
            }
        } else if (sendType == SEND_TYPE_UPDATE_FOR_APPROVAL) {
            response = eorderREST.putRevaluationDocument(new RevaluationDocumentRequest(document), null, true, null);

            if (Utils.isStringsEqual(response.status, "error")) {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage(response.getErrorMessage());
                response.setErrorMessagesForRevaluationDocumentProducts(document);
            } else if (Utils.isStringsEqual(response.status, "success")) {
                document.setErrorMessage(null);
                document.setRejectReason(null);
                document.setDocumentState(Order.State.WAITING_FOR_APPROVAL);
                document.setSentToApi(true);
            } else {
                document.setDocumentState(Order.State.SENDING_ERROR);
                document.setErrorMessage("Unknown document status received");
            }
        } else {
            // Unreachable for values produced by the constructors here; any other int ends in
            // shouldReRunOnThrowable as a non-RequestException.
            throw new RuntimeException("Unknown sendType is given");
        }

        // Saved and broadcast only after a response; exceptions skip this and are handled in
        // shouldReRunOnThrowable.
        revaluationDocumentDao.replaceRevaluationDocument(document);
        broadcastState();
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);

        throwable.printStackTrace();

        if (!(throwable instanceof RequestException)) {
            // the document is missing when it was not found in local storage
            if (document != null) {
                document.setErrorMessage("Unknown Error");
                document.setDocumentState(Order.State.SENDING_ERROR);
                revaluationDocumentDao.replaceRevaluationDocument(document);
                broadcastState();
            }
            CrashReporter.sendException(throwable);
            return retryConstraint;
        }

        RequestException requestException = (RequestException) throwable;
        MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

        // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy before
        // queueing the retry, so the retry waits until that manager runs again.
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
            if ((statusCode == HttpURLConnection.HTTP_CONFLICT || statusCode == HttpURLConnection.HTTP_PRECON_FAILED) && isPhotoSent) {
                document.setDocumentState(Order.State.WARNING);
                document.setErrorMessage(requestException.getUserErrorMessage());
                revaluationDocumentDao.replaceRevaluationDocument(document);
                broadcastState();
                return retryConstraint;
            }

            retryJob();
            return retryConstraint;
        }

        // Any other RequestException type ends with no retry and no state change, so the document
        // stays in SENDING.
        return retryConstraint;
    }

    private void retryJob() {
        // A new instance with RETRY_PARAMS, so it goes through onAdded again and then waits 60
        // seconds.
        Job job = new SendRevaluationToApiJob(application, documentId, sendType, true);
        application.getOrdinaryJobManager().addJob(job);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    private void broadcastState() {
        // Needs a loaded document with a sales point, since its id and state are read from it.
        DocumentSendingStateEvent event = new DocumentSendingStateEvent(
                DocumentType.REVALUATING,
                documentId,
                document.getErrorMessage(),
                document.getSalesPoint().getSalesPointId(),
                document.getDocumentState()
        );
        SmartEventBus.getDefault().post(event);
    }

}
