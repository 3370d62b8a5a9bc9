/*
 * Checked exception for JSON parsing failures that can also keep the HTTP request involved and an
 * extra message, through the two keeper interfaces. Its setters let callers attach either one
 * after construction.
 */
package net.jalraro.eorder2.exception;

import net.jalraro.eorder2.behavior.HttpRequestKeeper;

import org.apache.http.HttpRequest;

public class JSONParsingException extends Exception implements AdditionalMessageKeeper, HttpRequestKeeper {

    private static final long serialVersionUID = 8163536772693473144L;

    private String additionalMessage;

    private HttpRequest request;

    public JSONParsingException() {

    }

    /**
     * Keeps e as the cause and copies both extra fields, so the request and the message survive
     * rewrapping.
     */
    public JSONParsingException(JSONParsingException e){
        super(e);
        this.additionalMessage = e.additionalMessage;
        this.request = e.request;
    }

    /**
     * The request and the additional message stay null until they are set.
     */
    public JSONParsingException(String message) {
        super(message);
    }

    public JSONParsingException(String message, HttpRequest request) {
        super(message);
        this.request = request;
    }

    @Override
    public HttpRequest getRequest() {
        return this.request;
    }

    @Override
    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void setAdditionalMessage(String message) {
        additionalMessage = message;
    }

    @Override
    public String getAdditionalMessage() {
        return additionalMessage;
    }

}
