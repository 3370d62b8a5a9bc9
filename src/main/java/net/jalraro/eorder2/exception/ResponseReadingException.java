/*
 * IOException for failures while reading a response that can keep the HTTP request involved, so
 * handlers can still reach it after wrapping.
 */
package net.jalraro.eorder2.exception;

import java.io.IOException;

import net.jalraro.eorder2.behavior.HttpRequestKeeper;

import org.apache.http.HttpRequest;

public class ResponseReadingException extends IOException implements HttpRequestKeeper {

    private static final long serialVersionUID = -990215643637897514L;

    /**
     * With this constructor the request stays null until setRequest is called.
     */
    public ResponseReadingException(String message) {
        super(message);
    }

    private HttpRequest request;

    /**
     * Keeps e as the cause; if e also holds a request, it is copied over, otherwise the request
     * stays null.
     */
    public ResponseReadingException(Exception e) {
        super(e);
        if (e instanceof HttpRequestKeeper){
            request = ((HttpRequestKeeper) e).getRequest();
        }
    }

    public ResponseReadingException(String message, HttpRequest request) {
        super(message);
        this.request = request;
    }

    public HttpRequest getRequest() {
        return this.request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }
}
