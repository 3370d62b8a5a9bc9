/*
 * Static wrapper over Firebase Crashlytics that sets custom keys and the user id, writes
 * breadcrumb log lines and records throwables. sendException first filters out expected server and
 * network failures through isExceptionNeedsToBeSend. It then calls extractLogsFromException, which
 * writes the request and response details of the app's own exception types as log lines, so they
 * travel with the recorded report. Every method uses the shared static crashlytics field.
 */
package net.jalraro.eorder2.misc;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.exception.ResponseReadingException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.util.Utils;

import org.apache.http.NameValuePair;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class CrashReporter {

    // request
    public static final String LOG_TAG_REQUEST_URL = "request_url";
    /**
     * Tags written by the extract methods through logd, so each appears as a line such as "3 -
     * request_url - ...".
     */
    public static final String LOG_TAG_REQUEST_METHOD = "request_method";
    public static final String LOG_TAG_REQUEST_BODY = "request_body";
    // header
    public static final String LOG_TAG_HEADER = "header";
    // response
    public static final String LOG_TAG_STATUS_CODE = "status_code";
    public static final String LOG_TAG_RESPONSE_BODY = "response_body";
    // error
    public static final String LOG_TAG_ERROR_TYPE = "type";
    public static final String LOG_TAG_MESSAGE = "message";
    public static final String LOG_TAG_ADDITIONAL_EXCEPTION = "additional_exception";
    // meta data
    public static final String META_DATA_KEY_ACTIVITY = "activity";
    public static final String META_DATA_KEY_USER = "email";
    public static final String META_DATA_KEY_SERVER = "server";
    public static final String META_DATA_KEY_TOKEN = "token";

    /**
     * Set at class load, so the methods work even before init; init only repeats the same
     * getInstance call.
     */
    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public static void init(Context context) {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * A null or empty map is skipped; each entry becomes one custom key.
     */
    public static void setUserMetaData(Map<String, String> userMetaData) {
        if (Utils.isMapEmpty(userMetaData)) {
            return;
        }

        for (Map.Entry<String, String> e : userMetaData.entrySet()) {
            crashlytics.setCustomKey(e.getKey(), e.getValue());
        }
    }

    public static void setUserMetaData(String key, String value) {
        crashlytics.setCustomKey(key, value);
    }

    public static void setUserMetaData(String key, int value) {
        crashlytics.setCustomKey(key, value);
    }

    /**
     * Attached to reports recorded after this call.
     */
    public static void setUserIdentifier(String identifier) {
        crashlytics.setUserId(identifier);
    }

    public static void setUserName(String userName) {
        crashlytics.setCustomKey("user_name", userName);
    }

    /**
     * The stack trace is printed locally even when the filter drops the report. The logs are
     * extracted before recordException, so they come before the record.
     */
    public static void sendException(Throwable e) {
        e.printStackTrace();

        if (!isExceptionNeedsToBeSend(e)) {
            return;
        }

        extractLogsFromException(e);
        crashlytics.recordException(e);
    }

    /**
     * Skips the filter, so exceptions that sendException would drop, such as ServerException, are
     * still recorded.
     */
    public static void sendExceptionUnconditionally(Throwable e) {
        e.printStackTrace();
        extractLogsFromException(e);
        crashlytics.recordException(e);
    }

    /**
     * The breadcrumb is written even if the exception is then filtered out.
     */
    public static void sendExceptionMessage(String tag, String message, Exception e) {
        logd(tag, message);
        sendException(e);
    }

    public static void sendExceptionMessage(Map<String, String> messages, Exception e) {
        if (!Utils.isMapEmpty(messages)) {
            for (Map.Entry<String, String> ent : messages.entrySet()) {
                logd(ent.getKey(), ent.getValue());
            }
        }
        sendException(e);
    }

    /**
     * The null check covers an explicitly null varargs array.
     */
    public static void sendExceptionMessage(Exception e, NameValuePair... messages) {
        if (messages != null) {
            for (NameValuePair nvp : messages) {
                logd(nvp.getName(), nvp.getValue());
            }
        }

        sendException(e);
    }

    public static void logd(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void logi(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void logw(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void loge(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * Lines whose tag or message Utils.isStringEmpty reports as empty are dropped silently. For
     * example, logd("status_code", "500") writes "3 - status_code - 500", where 3 is Log.DEBUG.
     */
    public static void log(int priority, String tag, String message) {
        if (Utils.isStringEmpty(tag) || Utils.isStringEmpty(message)) {
            return;
        }
        crashlytics.log(priority + " - " + tag + " - " + message);
    }

    /**
     * Only these four types add details, tested in this order; any other throwable adds no lines.
     */
    private static void extractLogsFromException(Throwable e) {
        if (e instanceof RequestException) {
            extractLogsFromRequestException((RequestException) e);
        } else if (e instanceof ServerException) {
            extractLogsFromServerException((ServerException) e);
        } else if (e instanceof JSONParsingException) {
            extractLogsFromJsonException((JSONParsingException) e);
        } else if (e instanceof ResponseReadingException) {
            extractLogsFromResponseReadingException((ResponseReadingException) e);
        }
    }

    /**
     * Logs only the URI and method of the request line, and nothing when there is no request.
     */
    private static void extractLogsFromResponseReadingException(ResponseReadingException exception) {
        if (exception.getRequest() == null || exception.getRequest().getRequestLine() == null) {
            return;
        }

        logd(LOG_TAG_REQUEST_URL, exception.getRequest().getRequestLine().getUri());
        logd(LOG_TAG_REQUEST_METHOD, exception.getRequest().getRequestLine().getMethod());
    }

    /**
     * The status code and message are logged before the request check, so they appear even without
     * a request.
     */
    private static void extractLogsFromServerException(ServerException exception) {
        logd(LOG_TAG_STATUS_CODE, exception.getStatusCode() + "");
        logd(LOG_TAG_MESSAGE, exception.getAdditionalMessage());

        if (exception.getRequest() == null || exception.getRequest().getRequestLine() == null) {
            return;
        }

        logd(LOG_TAG_REQUEST_URL, exception.getRequest().getRequestLine().getUri());
        logd(LOG_TAG_REQUEST_METHOD, exception.getRequest().getRequestLine().getMethod());
    }

    private static void extractLogsFromJsonException(JSONParsingException exception) {
        logd(LOG_TAG_MESSAGE, exception.getAdditionalMessage());

        if (exception.getRequest() == null || exception.getRequest().getRequestLine() == null) {
            return;
        }

        logd(LOG_TAG_REQUEST_URL, exception.getRequest().getRequestLine().getUri());
        logd(LOG_TAG_REQUEST_METHOD, exception.getRequest().getRequestLine().getMethod());
    }

    /**
     * Headers from a wrapped RetrofitError come first, then the status, URL, type and body; an
     * empty URL or body is skipped.
     */
    private static void extractLogsFromRequestException(RequestException exception) {
        if (exception.getCause() != null) {
            if (exception.getCause() instanceof RetrofitError) {
                extractLogsFromRetrofitError((RetrofitError) exception.getCause());
            }
        }

        logd(LOG_TAG_STATUS_CODE, exception.getStatusCode() + "");

        if (!Utils.isStringEmpty(exception.getUrl())) {
            logd(LOG_TAG_REQUEST_URL, exception.getUrl());
        }

        logd(LOG_TAG_ERROR_TYPE, exception.getType() + "");

        String responseBodyText = exception.getResponseBodyText();
        if (!Utils.isStringEmpty(responseBodyText)) {
            logd(LOG_TAG_RESPONSE_BODY, responseBodyText);
        }
    }

    /**
     * Writes one "Name: value" line per response header; an error without a response writes
     * nothing.
     */
    private static void extractLogsFromRetrofitError(RetrofitError retrofitError) {
        Response response = retrofitError.getResponse();
        if (response == null) {
            return;
        }

        List<Header> headers = response.getHeaders();
        if (Utils.isCollectionEmpty(headers)) {
            return;
        }

        for (Header header : headers) {
            logd(LOG_TAG_HEADER, header.getName() + ": " + header.getValue());
        }
    }

    /**
     * Returns false for every ServerException, RequestException and AbstractMethodError. A
     * JSONParsingException is dropped only for the two exact messages below, and a
     * ResponseReadingException only when its message contains a timeout marker. Every other
     * throwable returns true.
     */
    private static boolean isExceptionNeedsToBeSend(Throwable e) {
        if (e instanceof ServerException) {
            return false;
        }

        if (e instanceof JSONParsingException) {
            JSONParsingException exc = (JSONParsingException)e;
            if (exc.getMessage() != null) {

                // Exact equality, so any other status or wording is still reported.
                if(exc.getMessage().equals("Not able to parse EorderApiErrorResponse. statusCode: 503")) {
                    return false;
                }

                if(exc.getMessage().equals("Not able to parse EorderApiErrorResponse. statusCode: 504")) {
                    return false;
                }
            }

        } else if (e instanceof RequestException) {
            return false;

        } else if (e instanceof ResponseReadingException) {
            ResponseReadingException exc = (ResponseReadingException)e;
            if (exc.getMessage() != null) {

                // Substring matches, so the marker is found wherever it sits in the message.
                if (exc.getMessage().contains("java.net.SocketTimeoutException")) {
                    return false;
                }

                if (exc.getMessage().contains("ETIMEDOUT (Connection timed out)")) {
                    return false;
                }

                if (exc.getMessage().contains("java.net.SocketTimeoutException")) {
                    return false;
                }
            }
        } else if (e instanceof AbstractMethodError) {
            return false;
        }

        return true;
    }
}
