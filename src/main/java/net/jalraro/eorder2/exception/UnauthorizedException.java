/*
 * Checked exception for unauthorized requests, optionally holding the refused HTTP request and a
 * text message; the setter can attach the request later.
 */
package net.jalraro.eorder2.exception;

import net.jalraro.eorder2.behavior.HttpRequestKeeper;

import org.apache.http.HttpRequest;

public class UnauthorizedException extends Exception implements HttpRequestKeeper {

    private static final long serialVersionUID = -6476486666912292670L;

    private HttpRequest request;

    public UnauthorizedException(){

    }

    public UnauthorizedException(String text){
        super(text);
    }

    /**
     * The message stays null with this constructor.
     */
    public UnauthorizedException(org.apache.http.HttpRequest request){
        this.request = request;
    }

    public UnauthorizedException(String text, org.apache.http.HttpRequest request){
        super(text);
        this.request = request;
    }

    /**
     * e must be non-null. Its message is copied but not e as the cause, and its request is taken
     * when e holds one.
     */
    public UnauthorizedException(Exception e){
        super(e.getMessage());
        if (e instanceof HttpRequestKeeper){
            request = ((HttpRequestKeeper) e).getRequest();
        }
    }

    @Override
    public HttpRequest getRequest() {
        return this.request;
    }

    @Override
    public void setRequest(HttpRequest request) {
        this.request = request;
    }
}
