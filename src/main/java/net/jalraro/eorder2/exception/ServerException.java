/*
 * IOException for errors met while working with the server, carrying an optional status code, the
 * HTTP request and an extra message. Every constructor funnels into the three-argument one, and a
 * status code of 0 means none was given. The setters let callers attach a status, request or
 * message after construction.
 */
package net.jalraro.eorder2.exception;

import java.io.IOException;

import net.jalraro.eorder2.behavior.HttpRequestKeeper;

import org.apache.http.HttpRequest;

/**
 * Server exception means when we manage error during cooperation with server.
 * Server exception can be with or without status code
 */
public class ServerException extends IOException implements AdditionalMessageKeeper, HttpRequestKeeper {
    private static final long serialVersionUID = -6513085490278089269L;

    private String additionalMessage;

    private int statusCode;

    private HttpRequest request;

    /**
     * e must be non-null because its message is read first. Only the message is kept, not e as the
     * cause; the request is copied when e holds one.
     */
    public ServerException(Throwable e){
        this(e.getMessage());
        if (e instanceof HttpRequestKeeper){
            request = ((HttpRequestKeeper) e).getRequest();
        }
    }

    public ServerException(String message) {
        // A status code of 0 marks it as unknown.
        this(message, 0);
    }

    public ServerException(String message, HttpRequest request) {
        this(message, 0, request);
    }

    public ServerException(String message, int statusCode) {
        this(message, statusCode, null);
    }


    public ServerException(String message, int statusCode, HttpRequest request) {
        super(message);
        this.statusCode = statusCode;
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

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Lets callers attach a status later, for example after the Throwable or message-only
     * constructors, which leave it 0.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpRequest request) {
        this.request = request;
    }
}
