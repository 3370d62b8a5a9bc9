/*
 * Sends a stored survey document to the server as a background job that is persistent and needs
 * the network. onRun reads the document by id and builds or reuses its form filling. It uploads
 * each photo and signature file to S3, replacing local paths with the returned URLs, then posts
 * the form filling, marks the document SENT and queues a history-photo job. On failure,
 * shouldReRunOnThrowable never lets the queue rerun this instance: it either records a final state
 * through updateFormFilling or enqueues a fresh delayed copy through retryJob. updateFormFilling
 * saves the document in one transaction and then posts a DocumentSendingStateEvent.
 */
package net.jalraro.eorder2.worker.job;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class SendSurveyDocumentJob extends Job {

    /**
     * Both param sets use priority Integer.MAX_VALUE, survive app restarts because they are
     * persistent, and run only with network; RETRY_PARAMS also waits 60000 ms (one minute) before
     * the job may run.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true).setDelayMs(60000);

    private final String surveyDocumentId;
    /**
     * Only non-transient fields are kept when the persistent job is stored, so the form filling
     * travels as JSON and the transient fields below must be rebuilt when the job runs.
     */
    private final String formFillingJson;

    private transient FormFilling formFilling;
    private transient SurveyDocument document;
    private transient SalesApplication application;

    /**
     * First attempt: PARAMS with no delay and no prebuilt form filling, so onRun builds one from
     * the stored document.
     */
    public SendSurveyDocumentJob(String surveyDocumentId) {
        this(surveyDocumentId, false, null);
    }

    /**
     * A true run flag selects the delayed RETRY_PARAMS; retries pass the form filling from the
     * failed attempt, whose photo entries may already hold uploaded URLs in place of local paths.
     */
    private SendSurveyDocumentJob(String surveyDocumentId, boolean run, FormFilling formFilling) {
        super(run ? RETRY_PARAMS : PARAMS);
        this.surveyDocumentId = surveyDocumentId;
        this.formFilling = formFilling;

        this.formFillingJson = JsonUtils.encode(formFilling);
    }

    @Override
    public void onAdded() {

    }

    /**
     * Lazily decodes formFillingJson when the transient field is null, for example after the job
     * was restored from storage; used by sendImage for the photo location and by retryJob.
     */
    private FormFilling getFormFilling() {
        if (formFilling == null) {
            formFilling = JsonUtils.decode(formFillingJson, FormFilling.class);
        }
        return formFilling;
    }

    @Override
    public void onRun() throws Throwable {
        application = (SalesApplication) getApplicationContext();

        document = application.getObjectManager().getHelper().getSurveyDocumentDao().readSurveyDocument(surveyDocumentId);
        // A document that can no longer be read ends the job normally, with nothing sent and no
        // state change.
        if (document == null) {
            return;
        }
        // When the transient field is null it is rebuilt from the stored document, not from
        // formFillingJson.
        if (formFilling == null) {
            formFilling = FormFillingUtils.makeFormFillingFromSurveyDocument(document);
        }

        // Maps field id to field definition so each value's type can be checked; values whose id
        // has no field are skipped.
        final Map<Integer, Form.Field> fieldsMap = FieldUtils.generateMapOfFields(document.getForm().getFields());

        // upload photo and signature files before posting the form filling
        for (FormFilling.FormFillingValue value : formFilling.getValues()) {
            Form.Field field = fieldsMap.get(value.id);
            if (field == null) {
                continue;
            }
            if (field.getType().equals("photo")) {
                @SuppressWarnings("unchecked")
                List<String> fileList = (List<String>) value.value;
                for (int i = 0; i < fileList.size(); i++) {
                    String filename = fileList.get(i);
                    if (FileUtils.isFileExists(filename)) {
                        String url = sendImage(filename);
                        fileList.set(i, url);
                    }
                }
                // Mirrors the uploaded URLs into the document's field results so updateFormFilling
                // stores them.
                document.getFieldResults().put(value.id, new BasicFieldResult<>(fileList));
            } else if (field.getType().equals("signature")) {
                // A signature is a single path; if the file is missing, the value is left
                // unchanged and not copied into the field results.
                String filename = (String) value.value;
                if (!FileUtils.isFileExists(filename)) {
                    continue;
                }
                // Signatures are uploaded as they are, without the resize, rotation and location
                // stamping that sendImage applies to photos.
                value.value = application.getObjectManager().getAmazonREST().sendFileToS3(filename, "eorder-temp", "formfillingimg/");
                document.getFieldResults().put(value.id, new BasicFieldResult<>(value.value));
            }
        }

        // Set on every run, so a retried job posts a fresh sent date.
        formFilling.setSentDate(new Date());
        application.getObjectManager().getEorderREST().postFormFilling(formFilling);
        // Reached only when every upload and the post returned; any exception above goes to
        // shouldReRunOnThrowable without the document being marked SENT.
        updateFormFilling(null, Order.State.SENT);

        application.getOrdinaryJobManager().addJob(new CreateHistoryPhotoJob(surveyDocumentId, DocumentType.SURVEY));
    }

    /**
     * Resizes to fit 1500 by 1500, rotates and stamps the form filling's location, then uploads
     * the transformed file. The finally block deletes that temporary file whether or not the
     * upload succeeded, except when the transformer returned the original path, which is kept.
     */
    private String sendImage(String filename) throws IOException, RequestException {
        String transformedImgPath = null;
        ImageTransformer imageTransformer = new ImageTransformer(filename);
        try {
            imageTransformer.resizeImage(1500, 1500);
            imageTransformer.rotatePhotoIfNeeded();
            imageTransformer.setLocationToImage(getFormFilling().getLocation());
            transformedImgPath = imageTransformer.getTransformedImagePath();
            return application.getObjectManager().getAmazonREST().sendFileToS3(transformedImgPath, "eorder-temp", "formfillingimg/");
        } catch (Exception e) {
            throw e;
        } finally {
            if (!Utils.isStringsEqual(filename, transformedImgPath))
                FileUtils.removeFile(transformedImgPath);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The false constraint means the queue never reruns this instance; every retry is a new
        // job added by retryJob.
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;

            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy, yet
            // still enqueue a delayed retry; type 5 only enqueues the retry.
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

                // HTTP 409 Conflict is treated as already received: the document is marked SENT
                // with no error, but no history-photo job is queued.
                if (statusCode == 409) {
                    updateFormFilling(null, Order.State.SENT);
                    return retryConstraint;
                } else if (statusCode == 500 || statusCode == 412) {
                    String errorMessage = requestException.getUserErrorMessage();
                    if (Utils.isStringEmpty(errorMessage)) {
                        errorMessage = getApplicationContext().getString(R.string.error_unexpected_error);
                    }

                    if (statusCode == 412) {
                        updateFormFilling(errorMessage, Order.State.WARNING);
                    } else {
                        updateFormFilling(errorMessage, Order.State.SENDING_ERROR);
                    }
                    return retryConstraint;
                }
            }

            // Any other RequestException, including type 1 with other status codes, becomes a
            // delayed retry.
            retryJob();
        } else {

            // Exceptions other than RequestException are final: the document is stored as
            // SENDING_ERROR with the generic message and not retried.
            CrashReporter.sendException(throwable);

            updateFormFilling(getApplicationContext().getString(R.string.error_unexpected_error), Order.State.SENDING_ERROR);
        }

        return retryConstraint;
    }

    /**
     * A null errorMessage clears any earlier error. The record write and the state change share
     * one transaction, so both apply or neither does; if either throws, the rollback happens and
     * no event is posted.
     */
    private void updateFormFilling(String errorMessage, Order.State sendingState) {
        document.setErrorMessage(errorMessage);
        document.setState(sendingState);

        SQLiteDatabase db = application.getObjectManager().getHelper().getSurveyDocumentDao().dbw;
        db.beginTransactionNonExclusive();
        try {
            application.getObjectManager().getHelper().getSurveyDocumentDao().insertOrReplaceDocumentRecord(document);
            application.getObjectManager().getHelper().getSurveyDocumentDao().changeDocumentState(document.getDocumentId(), sendingState);

            // Only for SENT: marks today's survey for the sales point, then deletes local image
            // files referenced by a form filling rebuilt from the saved document.
            if (sendingState != null && sendingState == Order.State.SENT) {
                application.getObjectManager().getHelper().getSalesPointSurveyStateDao().checkTodaysCreatedSurvey(document.getSalesPointId(), document.getForm().getId());
                FormFilling formFilling = FormFillingUtils.makeFormFillingFromSurveyDocument(document);
                FormFillingUtils.removeImageFilesByFormFillings(FieldUtils.generateMapOfFields(document.getForm().getFields()), formFilling.getValues());

                // For forms flagged once per sales point, appends this sales point to the stored
                // form's completed list and saves the form inside the same transaction.
                if (document.getForm().oncePersaleSpoint){
                    Form form = application.getObjectManager().getHelper().getFormDao().readForm(document.getForm().id);
                    if (form != null){
                        if (form.completedForSalesPointIds == null){
                            form.completedForSalesPointIds = new ArrayList<>(1);
                        }
                        form.completedForSalesPointIds.add(document.getSalesPointId());
                        application.getObjectManager().getHelper().getFormDao().insertOrReplace(CollectionUtils.getList(form));
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The event carries the document's updated state and, under the key "form", the form,
        // posted only after the commit.
        DocumentSendingStateEvent event = new DocumentSendingStateEvent(DocumentType.SURVEY, document.getDocumentId(), errorMessage, document.getSalesPointId(), document.getState());
        event.additional = new HashMap<>(1);
        event.additional.put("form", document.getForm());
        SmartEventBus.getDefault().post(event);
    }

    /**
     * Needs the document read in onRun; queues a delayed copy carrying the current form filling,
     * decoding it from JSON if the transient field is null.
     */
    private void retryJob() {
        application.getOrdinaryJobManager().addJob(new SendSurveyDocumentJob(document.getDocumentId(), true, getFormFilling()));
    }

}
