/*
 * Sends one survey filling to the server, after preparing its values and uploading its images. The
 * job persists only a JSON snapshot of the filling and the defaultFillingsAdded flag, and the
 * transient object is rebuilt lazily from that snapshot. onRun fills in a missing location and
 * stops with an error if the form is gone. It then turns date values into text, adds default
 * values for hidden fields once, uploads local photo and signature files in place of their paths,
 * drops duplicate values, posts the filling, marks it SENT and queues CreateHistoryPhotoJob. When
 * onRun throws, shouldReRunOnThrowable either stores a final state or queues a fresh delayed copy
 * through retryJob; the queue itself never reruns the job.
 */
package net.jalraro.eorder2.worker.job;

import android.location.Location;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.ImageTransformer;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.FormListItemUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class SendFormFillingJob extends Job {

    /**
     * Highest possible priority; persistent and waiting for a network.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    /**
     * As PARAMS, but started 60000 ms (one minute) after being queued; only retry copies use it.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true).setDelayMs(60000);
    /**
     * Snapshot taken in the constructor. A job loaded back from persistence starts from this text,
     * not from later changes made in memory.
     */
    private final String formFillingJson;
    private transient SalesApplication application;
    private transient FormFilling formFilling;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Not transient, so it is persisted. It is passed on to retry copies so the default values are
     * not appended a second time.
     */
    private boolean defaultFillingsAdded;

    public SendFormFillingJob(FormFilling formFilling) {
        this(formFilling, false, false);
    }

    /**
     * Retry copies take the delayed parameters; the public constructor always passes false for
     * both flags.
     */
    private SendFormFillingJob(FormFilling formFilling, boolean isRetryJob, boolean defaultFillingsAdded) {
        super(isRetryJob ? RETRY_PARAMS : PARAMS);
        this.formFilling = formFilling;
        formFillingJson = JsonUtils.encode(formFilling);
        this.defaultFillingsAdded = defaultFillingsAdded;
    }

    /**
     * Decodes the snapshot on first use when the transient object is absent, for example after the
     * job was restored from persistence.
     */
    private FormFilling getFormFilling() {
        if (formFilling == null) {
            formFilling = JsonUtils.decode(formFillingJson, FormFilling.class);
        }
        return formFilling;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending formFilling");
        application = (SalesApplication) getApplicationContext();

        if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
            IntercomUtils.Event.startedSendingFormfilling(formFilling);
        }

        FormFilling formFilling = getFormFilling();

        // A filling without a location takes the application's last location, asked for with one
        // minute (60000 ms). If none is returned, the filling is sent without one.
        if (formFilling.getLocation() == null) {
            Location lastLocation = application.getLastLocation(TimeUnit.MINUTES.toMillis(1));
            if (lastLocation != null) {
                formFilling.setLocation(new SmartLocation(lastLocation));
            }
        }

        Form form = application.getObjectManager().getHelper().getFormDao().readForm(formFilling.getFormId());
        // A missing form ends the run as SENDING_ERROR without throwing, so no retry is queued.
        if (form == null) {
            String errorMess = application.getString(R.string.survey_not_available) + ": '" + formFilling.getFormId() + "'";
            updateFormFilling(errorMess, Order.State.SENDING_ERROR);
            return;
        }

        boolean dateFieldFound = false;
        Map<Integer, Form.Field> mapOfFields = FieldUtils.generateMapOfFields(form.getFields());
        for (FormFilling.FormFillingValue formFillingValue : formFilling.getValues()) {
            Form.Field field = mapOfFields.get(formFillingValue.id);
            if (field == null) {
                continue;
            }
            // Date values stored as epoch milliseconds become yyyy-MM-dd text in the default time
            // zone. A value that is not a number, such as text already converted by an earlier
            // run, throws and is silently left as it is.
            if (field.getType().equals("date")) {
                try {
                    Long time = Long.valueOf(formFillingValue.value.toString());
                    if (time == null) {
                        continue;
                    }
                    String formattedDate = new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
                    formFillingValue.value = formattedDate;
                    dateFieldFound = true;
                } catch (Exception e) {
                }
            }
        }

        // The filling is saved only if at least one date was converted.
        if (dateFieldFound) {
            application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
        }

        if (!defaultFillingsAdded) {
            // Keys take the form "formListItemId-fieldId", for example item 7 and field 3 give
            // "7-3". They record which values the user already supplied.
            Set<String> formFillingListItemId = new HashSet<>(formFilling.getValues().size());
            for (FormFilling.FormFillingValue fillingValue : formFilling.getValues()) {
                formFillingListItemId.add("" + fillingValue.formListItemId + "-" + fillingValue.id);
            }

            List<String> formListItemsIds = FormFillingUtils.getFormListItemIdsFromFormFillingValues(formFilling.getValues());
            List<FormListItem> formListItems = application.getObjectManager().getHelper().getFormListItemDao().readFormListItems(formFilling.getFormId(), formListItemsIds);
            Map<String, FormListItem> map = FormListItemUtils.generateMap(formListItems);

            for (String formListItemId : formListItemsIds) {
                FormListItem formListItem = map.get(formListItemId);
                // Any referenced list item that cannot be read aborts the whole send with
                // SENDING_ERROR.
                if (formListItem == null) {
                    String errorMess = "FormListItem with id `" + formListItemId + "` not found";
                    updateFormFilling(errorMess, Order.State.SENDING_ERROR);
                    return;
                }

                Map<Integer, Object> defaultValuesIds = FormListItem.FormListItemDefaultValue.generateMap(formListItem.defaultValues);

                List<FormFilling.FormFillingValue> valuesFromServer = FormFillingUtils.createFormFillingValuesForHiddenFields(
                        form.getFields(),
                        defaultValuesIds,
                        formListItemId
                );

                // Generated hidden-field values whose key the user already filled are dropped, so
                // the user's value wins. Only the rest are appended.
                Iterator<FormFilling.FormFillingValue> fillingValueIterator = valuesFromServer.iterator();
                while (fillingValueIterator.hasNext()) {
                    FormFilling.FormFillingValue fillingValue = fillingValueIterator.next();
                    String key = fillingValue.formListItemId + "-" + fillingValue.id;
                    if (formFillingListItemId.contains(key)) {
                        fillingValueIterator.remove();
                    }
                }
                this.formFilling.getValues().addAll(valuesFromServer);
            }
            defaultFillingsAdded = true;
        }

        // Rebuilt from the same form fields, so lookups by id also cover the appended hidden-field
        // values.
        mapOfFields = FieldUtils.generateMapOfFields(form.getFields());
        for (FormFilling.FormFillingValue formFillingValue : formFilling.getValues()) {
            Form.Field field = mapOfFields.get(formFillingValue.id);
            if (field == null) {
                continue;
            }
            // Photo values are a list of strings holding local paths or already uploaded URLs. A
            // string that is not an existing file is kept if it parses as a URL and dropped if it
            // does not. An existing file is uploaded and replaced by the returned string.
            if (field.getType().equals("photo")) {
                List<String> values = (List<String>) formFillingValue.value;
                List<String> remove = new ArrayList<>();
                for (int i = 0; i < values.size(); ++i) {
                    String value = values.get(i);
                    IntercomUtils.Event.sentFormFilingPicture(formFilling, value);

                    if (!FileUtils.isFileExists(value)) {
                        try {
                            URL url = new URL(value);
                        } catch (MalformedURLException e) {
                            CrashReporter.sendException(e);
                            remove.add(value);
                        }
                        continue;
                    }
                    value = sendImage(value);
                    values.set(i, value);
                    // Saved after every upload, so if a later upload throws, the stored filling
                    // already holds the finished URLs and a retry does not send those images
                    // again.
                    application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
                }
                if (!remove.isEmpty()) {
                    // Drops are applied after the indexed loop, because removing entries inside it
                    // would shift the indexes.
                    values.removeAll(remove);
                    application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
                }
                continue;
            }
            // A signature is a single string. It is uploaded only when it names an existing file,
            // and is otherwise kept unchanged.
            if (field.getType().equals("signature")) {
                String value = (String) formFillingValue.value;
                if (!FileUtils.isFileExists(value)) {
                    continue;
                }
                value = sendImage(value);
                formFillingValue.value = value;
                application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
            }
        }

        // Removes repeated values with the same key; the first value for each key stays, in list
        // order.
        Set<String> formFillingListItemId = new HashSet<>(formFilling.getValues().size());
        Iterator<FormFilling.FormFillingValue> fillingValueIterator = formFilling.getValues().iterator();
        while (fillingValueIterator.hasNext()) {
            FormFilling.FormFillingValue fillingValue = fillingValueIterator.next();
            String key = fillingValue.formListItemId + "-" + fillingValue.id;
            if (formFillingListItemId.contains(key)) {
                fillingValueIterator.remove();
            } else {
                formFillingListItemId.add(key);
            }
        }

        // Any exception from the post skips the SENT update and goes to shouldReRunOnThrowable.
        application.getObjectManager().getEorderREST().postFormFilling(formFilling);

        updateFormFilling(null, Order.State.SENT);
        application.getOrdinaryJobManager().addJob(new CreateHistoryPhotoJob(formFilling.getFormFillingId(), DocumentType.SURVEY));

        IntercomUtils.Event.sentFormFilling(formFilling);
    }

    private String sendImage(String value) throws IOException, RequestException {
        // Resizes within 1500 by 1500, corrects the rotation and writes the filling location into
        // the image. It then uploads the transformed file to the eorder-temp bucket under
        // formfillingimg/ and returns the result of the upload call.
        ImageTransformer imageTransformer = new ImageTransformer(value);
        // On an ordinary failure the files are kept so that a retry can send them again
        boolean needRemove = true;
        String photoToSend = null;
        try {
            imageTransformer.resizeImage(1500, 1500);
            imageTransformer.rotatePhotoIfNeeded();
            imageTransformer.setLocationToImage(getFormFilling().getLocation());
            photoToSend = imageTransformer.getTransformedImagePath();
            return application.getObjectManager().getAmazonREST().sendFileToS3(photoToSend, "eorder-temp", "formfillingimg/");
        } catch (Exception e) {
            needRemove = false;
            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                IntercomUtils.Event.failedToSendFormFilling(e, formFilling);
            }
            throw e;
        } finally {
            // On success both the original and the transformed file are deleted. When the
            // transformer returned the original path itself, that file is deleted only once.
            if (needRemove) {
                FileUtils.removeFile(value);
                if (!Utils.isStringsEqual(value, photoToSend)) {
                    FileUtils.removeFile(photoToSend);
                }
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * Always returns a constraint that stops the queue from running this job again; any retry is a
     * new job queued by retryJob. The outcome depends on the RequestException type. Types 2 and 4
     * stop the ordinary job manager, mark the account unhealthy and retry. Type 5 only retries.
     * For type 1 the HTTP status decides. A RequestException of any other type gets no state
     * update. Any other throwable marks the filling SENDING_ERROR with a generic message.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
            IntercomUtils.Event.failedToSendFormFilling(formFilling);
        }
        if (throwable instanceof RequestException) {
            RequestException exception = (RequestException) throwable;
            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                IntercomUtils.Event.retrySendFormFilling(exception, formFilling);
            }

            MLog.d(this, "shouldReRunOnThrowable, type: " + exception.getType());

            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                CrashReporter.sendExceptionUnconditionally(throwable);
            }

            if (exception.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);

                retryJob();
                return retryConstraint;
            }

            if (exception.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);

                retryJob();
                return retryConstraint;
            }

            if (exception.getType() == 5) {
                retryJob();
                return retryConstraint;
            }

            if (exception.getType() == 1) {

                CrashReporter.sendException(throwable);

                switch (exception.getStatusCode()) {
                    // A 409 is recorded as SENT, and no retry is queued.
                    case 409: // formfilling was already sent
                        updateFormFilling(null, Order.State.SENT);
                        break;

                    case 500: // exception on server side
                    case 412: // validation exception
                        String errorMessage = exception.getUserErrorMessage();
                        if (Utils.isStringEmpty(errorMessage)) {
                            errorMessage = getApplicationContext().getString(R.string.error_unexpected_error);
                        }
                        updateFormFilling(errorMessage, Order.State.SENDING_ERROR);
                        break;

                    // Other status codes of a type 1 error queue a delayed retry copy.
                    default:
                        retryJob();
                        break;
                }
            }
        } else {
            CrashReporter.sendException(throwable);
            String errorMessage = getApplicationContext().getString(R.string.error_unexpected_error);
            updateFormFilling(errorMessage, Order.State.SENDING_ERROR);
        }
        return retryConstraint;
    }

    /**
     * Stores the message and state, saves the whole filling and posts a SURVEY
     * DocumentSendingStateEvent with the new state. A null message clears any earlier error.
     */
    private void updateFormFilling(String errorMessage, Order.State state) {
        FormFilling formFilling = getFormFilling();
        formFilling.setErrorMessage(errorMessage);
        formFilling.setState(state);
        application.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(formFilling);
        DocumentSendingStateEvent documentSendingStateEvent = new DocumentSendingStateEvent(
                DocumentType.SURVEY,
                formFilling.getFormFillingId(),
                errorMessage,
                formFilling.getSalesPointId(),
                formFilling.getState()
        );
        SmartEventBus.getDefault().post(documentSendingStateEvent);
    }

    /**
     * The copy snapshots the current filling, including converted dates, added defaults and
     * uploaded URLs. It carries the flag forward and uses RETRY_PARAMS, so it starts one minute
     * later.
     */
    private void retryJob() {
        SendFormFillingJob sendFormFillingJob = new SendFormFillingJob(getFormFilling(), true, defaultFillingsAdded);
        application.getOrdinaryJobManager().addJob(sendFormFillingJob);
    }
}
