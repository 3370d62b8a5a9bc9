/*
 * Collects the documents of one sales point and the logged-in user that are in the NEW state, and
 * hands each one to the sending path for its document type. onRun reads the document details list
 * once and then switches on the type. Orders go to the tasker job manager. Surveys, revaluations,
 * cash receipts and OOS documents become jobs on the ordinary job manager. Return documents are
 * passed to DocumentSendService through an Intent. Except for orders and revaluations, the stored
 * record is first switched to SENDING and written back before its send is queued, and the job
 * itself is never rerun after a failure.
 */
package net.jalraro.eorder2.worker.job;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.CashReceiptDocument;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.ReturnDocumentRequest;
import net.jalraro.eorder2.onlinedata.misc.AmazonUtils;
import net.jalraro.eorder2.service.DocumentSendService;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldResultUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Finds not sent documents, connected to the given sales point and sends them to the api.
 */
public class SendAllDocumentsJob extends Job {

    private static final String LOG_TAG = SendAllDocumentsJob.class.getSimpleName();
    /**
     * The only instance state written with the persistent job; the application reference is
     * transient and is looked up again on each run.
     */
    private final String salesPointId;
    private transient SalesApplication application;
    /**
     * Priority 1; persistent so the queued job survives a process restart; not run until a network
     * is available.
     */
    private static final Params PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true);
    /**
     * Same as PARAMS with a start delay of 1000 * 60 = 60000 ms, one minute.
     */
    private static final Params RETRY_PARAMS = new Params(1).setPersistent(true).setRequiresNetwork(true).delayInMs(1000 * 60);

    public SendAllDocumentsJob(String salesPointId) {
        super(PARAMS);
        this.salesPointId = salesPointId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(LOG_TAG, "Start. Send all documents");
        // Taken here rather than in the constructor, because a transient field is not restored
        // when a persisted job is loaded back.
        application = (SalesApplication) getApplicationContext();
        boolean isManufacturerMember = application.getSettingsPreferences().getSettings().isManufacturerUser;
        // The int user id becomes a string by concatenation, and the state filter is a one-element
        // list holding NEW.
        List<DocumentDetails> detailses = application.getObjectManager().getHelper().getDocumentDetailsDao().readDocumentDetails(
                salesPointId,
                "" + application.getLogInPreferences().getUserId(),
                0,
                Integer.MAX_VALUE,
                null,
                CollectionUtils.getList(new Order.State[]{Order.State.NEW}),
                null,
                isManufacturerMember
        );

        for (DocumentDetails documentDetails : detailses) {
            switch (documentDetails.getDocumentType()) {
                case ORDER:
                    // Orders are the only type queued on the tasker job manager; every other job
                    // below goes to the ordinary job manager.
                    SendOrderToApiJob job = new SendOrderToApiJob(documentDetails.getDocumentId());
                    application.getTaskerJobManager().addJob(job);
                    break;
                case SURVEY:
                    // A survey is sent either as a FormFilling or, when no FormFilling exists for
                    // the id, as a SurveyDocument.
                    FormFilling formFilling = application.getObjectManager().getHelper().getFormFillingDao().getFormFilling(documentDetails.getDocumentId());
                    if (formFilling == null) {
                        SurveyDocument document = application.getObjectManager().getHelper().getSurveyDocumentDao().readSurveyDocument(documentDetails.getDocumentId());
                        if (document == null) {
                            break;
                        }
                        Form form = application.getObjectManager().getHelper().getFormDao().readForm(document.getForm().getId());
                        // The SurveyDocument is sent only if its form still exists and
                        // isSurveyFilledCorrectly accepts it. Otherwise it is left untouched and
                        // nothing is queued.
                        if (form != null && isSurveyFilledCorrectly(document, form.getFields())) {
                            document.setState(Order.State.SENDING);
                            application.getObjectManager().getHelper().getSurveyDocumentDao().replaceDocument(document);
                            // The outbox service is told to start before the send job is queued.
                            DocumentsOutBoxService.notifyToStartImmediately(application);
                            application.getOrdinaryJobManager().addJob(new SendSurveyDocumentJob(document.getDocumentId()));
                        }
                    } else {
                        // State, cleared error and sent date are saved before the job is built.
                        // The SendFormFillingJob constructor snapshots the filling to JSON, so
                        // these changes are in the persisted job.
                        formFilling.setState(Order.State.SENDING);
                        formFilling.setErrorMessage(null);
                        formFilling.setSentDate(new Date());
                        application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
                        SendFormFillingJob sendFormFillingJob = new SendFormFillingJob(formFilling);
                        application.getOrdinaryJobManager().addJob(sendFormFillingJob);
                    }
                    break;
                case REVALUATING:
                    SendRevaluationToApiJob sendRevaluationToApiJob = new SendRevaluationToApiJob(
                            application,
                            documentDetails.getDocumentId(),
                            1
                    );
                    application.getOrdinaryJobManager().addJob(sendRevaluationToApiJob);
                    break;
                case RETURN:
                    // A missing return document is skipped without any state change.
                    ReturnDocument document = application.getObjectManager().getHelper().getReturnDocumentDao().readReturnDocument(documentDetails.getDocumentId());
                    if (document == null) {
                        break;
                    }
                    // The service receives the request body as JSON, the API path returns.json and
                    // the document type as a string.
                    Intent startIntent = new Intent(application, DocumentSendService.class);
                    startIntent.putExtra("document_json_object", JsonUtils.encode(new ReturnDocumentRequest(document)));
                    startIntent.putExtra("api_local_part", "returns.json");
                    startIntent.putExtra("document_type", DocumentType.RETURN.toString());
                    DocumentSendService.ImageToSend imageToSend;
                    // The signature is uploaded only when a local file path is set and no URL is
                    // stored yet. For example, a path with an empty URL adds an image entry, and a
                    // path together with a URL adds none.
                    if (!Utils.isStringEmpty(document.getSignatureLocation()) && Utils.isStringEmpty(document.getSignatureUrl())) {
                        imageToSend = new DocumentSendService.ImageToSend();
                        imageToSend.id = "signature_img";
                        imageToSend.bucket = "eorder-temp";
                        imageToSend.locationInBucket = AmazonUtils.getPhotoDirectory(application);
                        imageToSend.imgAbsoluteLocation = document.getSignatureLocation();
                        List<DocumentSendService.ImageToSend> imagesToSend = new ArrayList<>(1);
                        imagesToSend.add(imageToSend);
                        // If the image list cannot be turned into JSON, the error is reported and
                        // the Intent still goes out without the images_to_send extra.
                        try {
                            String image = Utils.getObjectMapper().writeValueAsString(imagesToSend);
                            startIntent.putExtra("images_to_send", image);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                            CrashReporter.sendException(e);
                        }
                    }
                    // The SENDING state is saved before the service starts, so the stored record
                    // already shows the send as in progress.
                    document.setDocumentState(Order.State.SENDING);
                    application.getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(document);
                    application.startService(startIntent);
                    break;
                case CASH_RECEIPT:
                    CashReceiptDocument cashReceiptDocument = application.getObjectManager().getHelper().getCashReceiptDocumentDao().readCashReceiptDocument(documentDetails.getDocumentId());
                    if (cashReceiptDocument == null) {
                        break;
                    }
                    // The state is changed only in memory here. It reaches the database at the
                    // insert below, and only if both the sales point and the client are found.
                    cashReceiptDocument.setState(Order.State.SENDING);
                    SalesPoint salesPoint = application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(cashReceiptDocument.getCashReceipt().salesPointId);
                    if (salesPoint == null) {
                        break;
                    }
                    Client client = application.getObjectManager().getHelper().getClientDao().readClientBySalesPointId(cashReceiptDocument.getCashReceipt().salesPointId);
                    if (client == null) {
                        break;
                    }
                    int userId = application.getLogInPreferences().getUserId();
                    SQLiteDatabase readableDatabase = application.getObjectManager().getHelper().getWritableDatabase();
                    // The save and the job enqueue share one transaction. If either throws,
                    // setTransactionSuccessful is skipped, endTransaction rolls the save back, and
                    // the exception leaves onRun.
                    readableDatabase.beginTransactionNonExclusive();
                    try {
                        application.getObjectManager().getHelper().getCashReceiptDocumentDao().insertOrReplaceFullCashReceiptDocument(cashReceiptDocument, salesPoint, client, userId);
                        application.getOrdinaryJobManager().addJob(new CreateCashReceiptInApiJob(cashReceiptDocument));
                        readableDatabase.setTransactionSuccessful();
                    } finally {
                        readableDatabase.endTransaction();
                    }
                    break;
                case OOS_DOCUMENT:
                    OOSDocument oosDocument = application.getObjectManager().getHelper().getOOSDocumentDao().readOOSDocument(documentDetails.getDocumentId());
                    if (oosDocument == null) {
                        break;
                    }
                    oosDocument.setState(Order.State.SENDING);
                    // A missing finish time is set to now before saving, so the sent document
                    // always carries one.
                    if (oosDocument.getOOSDocumentModel().finish == null) {
                        oosDocument.getOOSDocumentModel().finish = new Date();
                    }
                    application.getObjectManager().getHelper().getOOSDocumentDao().insertOrReplaceFull(oosDocument);
                    SendOOSDocumentJob sendOOSDocumentJob = new SendOOSDocumentJob(oosDocument);
                    application.getOrdinaryJobManager().addJob(sendOOSDocumentJob);
                    break;
                // Any other document type is ignored by this job.
                default:
                    break;
            }
        }
        MLog.d(LOG_TAG, "Finish. Send all documents");
    }

    /**
     * Returns false as soon as a required field fails FieldResultUtils; a required field with no
     * entry in the map is checked with a null result. If all required fields pass, there must also
     * be at least one non-null result. So a form with no required fields and only null results is
     * rejected.
     */
    private boolean isSurveyFilledCorrectly(SurveyDocument document, Collection<Form.Field> fields) {
        for (Form.Field field : fields) {
            if (field.isRequired()) {
                FieldResult fieldResult = document.getFieldResults().get(field.getId());
                if (!FieldResultUtils.isFieldFilledCorrectly(field, fieldResult)) {
                    return false;
                }
            }
        }

        return !isFieldResultsEmpty(document.getFieldResults());
    }

    /**
     * True for an empty map or when every stored result is null. One non-null result makes it
     * false.
     */
    private boolean isFieldResultsEmpty(Map<Integer, FieldResult> fieldResults) {
        if (fieldResults.isEmpty()) {
            return true;
        }

        for (FieldResult result : fieldResults.values()) {
            if (result.getResult() != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Reports the throwable and never asks the queue to run this job again. Documents already
     * queued keep their own jobs.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        CrashReporter.sendException(throwable);
        RetryConstraint retryConstraint = new RetryConstraint(false);
        return retryConstraint;
    }
}
