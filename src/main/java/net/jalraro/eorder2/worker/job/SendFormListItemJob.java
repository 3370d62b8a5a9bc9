/*
 * Uploads one form list item to the server as a persistent background job that waits for network.
 * The item is kept as JSON so that the job can be restored after a restart. onRun rebuilds the
 * item, loads its form, converts each default value to the type of its matching form field, and
 * posts it. The queue never reruns a failed job itself: shouldReRunOnThrowable either adds a fresh
 * copy that starts a minute later, or shows a toast and stores the item marked deleted.
 */
package net.jalraro.eorder2.worker.job;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class SendFormListItemJob extends Job {

    /**
     * Priority is Integer.MAX_VALUE. The job is persistent, so the queue serializes it and keeps
     * it across restarts, and it waits until a network is available.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true);
    /**
     * Used only for copies added by retryJob, which start 60 000 ms (one minute) after they are
     * added.
     */
    private static final Params RETRY_PARAMS =
            new Params(Integer.MAX_VALUE).setRequiresNetwork(true).setPersistent(true).setDelayMs(60_000);
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Transient fields are not serialized with the job. In a restored job formListItem starts as
     * null and is rebuilt from formListItemJson. application is set only in onRun, and the retry
     * handler reads it.
     */
    private transient FormListItem formListItem;
    private transient SalesApplication application;
    private final String formListItemJson;

    public SendFormListItemJob(FormListItem formListItem) {
        this(formListItem, false);
    }

    /**
     * The JSON snapshot is taken here. A retry copy built from the live object therefore encodes
     * whatever onRun has already changed in that object.
     */
    private SendFormListItemJob(FormListItem formListItem, boolean afterDelay) {
        super(afterDelay ? RETRY_PARAMS : PARAMS);

        this.formListItem = formListItem;
        formListItemJson = JsonUtils.encode(formListItem);
    }

    /**
     * A freshly created job returns the object it was given. A restored job decodes the object
     * once from JSON and caches it for later calls.
     */
    private FormListItem getFormListItem() {
        if (formListItem == null) {
            formListItem = JsonUtils.decode(formListItemJson, FormListItem.class);
        }

        return formListItem;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d(this, "Started sending FormListItem");

        application = (SalesApplication) getApplicationContext();

        FormListItem formListItem = getFormListItem();
        // A missing form throws IllegalStateException. That is not a RequestException, so the
        // handler reports it, shows the toast and marks the item deleted.
        Form form = application.getObjectManager().getHelper().getFormDao().readForm(formListItem.formId);
        if (form == null) {
            throw new IllegalStateException("Form " + formListItem.formId + " not found");
        }

        // The values are changed in place on the same object that is posted next.
        fixFormFillingResultTypes(formListItem.defaultValues, form);
        application.getObjectManager().getEorderREST().postFormListItem(formListItem);
    }

    /**
     * Replaces the value of each entry with fixObjectByFieldType's result for the field that has
     * the same id. A null or empty list returns at once. Entries with no matching field keep their
     * value. Any conversion exception propagates to the caller.
     */
    public static void fixFormFillingResultTypes(List<FormListItem.FormListItemDefaultValue> defaultValues, Form form) {
        if (CollectionUtils.isEmpty(defaultValues)) {
            return;
        }

        Map<Integer, Form.Field> fieldMap = FieldUtils.generateMapOfFields(form.getFields());
        for (FormListItem.FormListItemDefaultValue defaultValue : defaultValues) {
            Form.Field field = fieldMap.get(defaultValue.id);

            if (field == null) {
                // field is not part of the form
                continue;
            }

            defaultValue.value = fixObjectByFieldType(defaultValue.value, field.getType());
        }
    }

    /**
     * Converts a value according to the field type name. "text" becomes a String, "number" becomes
     * a BigDecimal, and "date" becomes a string written by the ISO date format; any other type is
     * returned unchanged. For these three types, a null object throws NullPointerException.
     */
    public static Object fixObjectByFieldType(Object object, String fieldType) {
        if (fieldType.equals("text")) {
            if (object instanceof String) {
                return object;
            } else {
                return object.toString();
            }
        }
        else if (fieldType.equals("number")) {
            if (object instanceof BigDecimal) {
                return object;
            } else {
                // A comma decimal separator is changed to a dot: "12,50" becomes "12.50", which
                // parses to BigDecimal 12.50. Text that BigDecimal rejects throws
                // NumberFormatException.
                String string = object.toString().replace(",", ".");
                return new BigDecimal(string);
            }
        }
        else if (fieldType.equals("date")) {
            // Numeric input is read first as epoch milliseconds. For example, "0" gives new
            // Date(0), which is then formatted.
            Long value;
            try {
                value = Long.valueOf(object.toString());
            } catch (Exception e) {
                e.printStackTrace();

                // Text that is not a number is parsed and then formatted with the same ISO format,
                // which rewrites it in that format. Text the parser rejects is wrapped in a
                // RuntimeException.
                try {
                    return DateUtils.getNewIsoDateFormat().format(DateUtils.getNewIsoDateFormat().parse(object.toString()));
                } catch (ParseException e1) {
                    throw new RuntimeException(e1);
                }
            }

            if (value == null) {
                return object;
            }

            Date date = new Date(value);
            return DateUtils.getNewIsoDateFormat().format(date);
        }
        else {
            return object;
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // This method always returns CANCEL, so this instance never runs again. A retry is always
        // a new job added by retryJob.
        RetryConstraint retryConstraint = RetryConstraint.CANCEL;

        throwable.printStackTrace();

        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            // Types 2 and 4 stop the ordinary job manager and mark the account unhealthy. The
            // retry copy is then added to that same stopped manager.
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
                if (statusCode == 409) {
                    showFailedToast();
                    deleteFormListItem();
                } else if (statusCode == 500 || statusCode == 412) {
                    String message = requestException.getUserErrorMessage();
                    if (Utils.isStringEmpty(message)) {
                        message = getApplicationContext().getString(R.string.error_unexpected_error);
                    }
                    showFailedToast();
                    deleteFormListItem();
                } else {
                    retryJob();
                }
            } else {
                // Any other RequestException type gives up without a retry.
                showFailedToast();
                deleteFormListItem();
            }
        } else {
            // Errors that are not request errors also give up. These include a missing form and
            // conversion failures from fixFormFillingResultTypes.
            CrashReporter.sendException(throwable);
            showFailedToast();
            deleteFormListItem();
        }

        return retryConstraint;
    }

    /**
     * Toast needs a thread with a Looper, and this runs on the job queue's thread, so the toast is
     * posted to the main thread.
     */
    private void showFailedToast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.failed_to_send_form_list_item), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sets the deleted flag and writes the item back through insertOrReplace instead of removing
     * the row.
     */
    private void deleteFormListItem() {
        FormListItem item = getFormListItem();
        item.deleted = true;
        // The application is read from the context here, so this works even when the field was
        // never set.
        SalesApplication application = (SalesApplication) getApplicationContext();

        application.getObjectManager().getHelper().getFormListItemDao().insertOrReplace(CollectionUtils.getList(item));
    }

    /**
     * Builds a copy with RETRY_PARAMS from the current object. Its JSON includes values already
     * converted during the failed run.
     */
    private void retryJob() {
        SendFormListItemJob sendFormListItemJob = new SendFormListItemJob(getFormListItem(), true);
        application.getOrdinaryJobManager().addJob(sendFormListItemJob);
    }
}
