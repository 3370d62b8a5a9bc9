/*
 * Checked exception for a failed request, classified by an integer type and carrying an optional
 * message meant for the user. When the cause is a Retrofit error, the constructor also records its
 * URL and, if a response exists, the HTTP status and body text. getReadableUserErrorMessage maps
 * the type to a localized string for display.
 */
package net.jalraro.eorder2.exception;

import android.content.Context;

import java.io.InputStream;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

/**
 * RequestException is exception that contains info about failed request that was before.
 */
public class RequestException extends Exception {

    /**
     * Type codes; any value outside these falls through to the generic server error text in
     * getReadableUserErrorMessage.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_CONNECTION_ERROR = 1;
    public static final int TYPE_UNAUTHORIZED = 2;
    public static final int TYPE_BILLING = 4;
    public static final int TYPE_NO_INTERNET = 5;

    private final int type;
    /**
     * Stays 0, and url and responseBody stay null, when the cause is not a Retrofit error or has
     * no response.
     */
    private int statusCode;
    private String url;
    private String responseBody;
    private String userErrorMessage;

    public RequestException(Throwable exception){
        this(exception, null, TYPE_OTHER);
    }

    public RequestException(String userErrorMessage){
        this(null, userErrorMessage, TYPE_OTHER);
    }

    public RequestException(int type){
        this(null, null, type);
    }

    public RequestException(String userErrorMessage, int type){
        this(null, userErrorMessage, type);
    }

    public RequestException(Throwable exception, int type){
        this(exception, null, type);
    }

    /**
     * Every other constructor delegates here. The cause may be null, in which case getCause
     * returns null and no request details are extracted.
     */
    public RequestException(Throwable exception, String userErrorMessage, int type) {
        super(exception);
        this.type = type;
        this.userErrorMessage = userErrorMessage;

        if (exception != null && exception instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) exception;
            url = error.getUrl();
            if (error.getResponse() != null) {
                statusCode = error.getResponse().getStatus();
                // Reading the body consumes its stream; any failure gives a null body instead of
                // an exception.
                responseBody = getResponseAsString(error.getResponse().getBody());
            }
        }
    }

    public int getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUrl() {
        return url;
    }

    public String getUserErrorMessage() {
        return userErrorMessage;
    }

    /**
     * Returns null for a missing body, a missing stream or any exception during conversion, so
     * building the exception never fails because of an unreadable body.
     */
    private String getResponseAsString(TypedInput body) {
        if (body == null) {
            return null;
        }
        try {
            InputStream inputStream = body.in();
            if (inputStream == null) {
                return null;
            }
            return ObjectConverter.inputStreamToString(inputStream);
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getResponseBodyText() {
        return responseBody;
    }

    public String getReadableUserErrorMessage(Context context){
        // TYPE_UNAUTHORIZED and TYPE_BILLING both map to the generic server error text and ignore
        // any user message.
        if (getType() == TYPE_UNAUTHORIZED) {
            return context.getString(R.string.server_error);
        }
        if (getType() == TYPE_BILLING) {
            return context.getString(R.string.server_error);
        }
        if (getType() == TYPE_CONNECTION_ERROR) {
            // Only connection errors show the caller's message, falling back to generic text when
            // it is empty; e.g. new RequestException("Timeout", TYPE_CONNECTION_ERROR) yields
            // "Timeout".
            String message = getUserErrorMessage();

            if (Utils.isStringEmpty(message))
                message = context.getString(R.string.server_error);

            return message;
        }

        if (getType() == TYPE_NO_INTERNET){
            return context.getString(R.string.no_connection);
        }

        // TYPE_OTHER and unknown types land here, and any user message is ignored.
        return context.getString(R.string.server_error);
    }
}
