/*
 * Event describing the outcome of sending one document. Each constructor except the empty one sets
 * the id plus at most one outcome field: a response, a request exception or a crash flag. The
 * other outcome fields stay null or false.
 */
package net.jalraro.eorder2.eventitem;

import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.exception.RequestException;

public class DocumentSendingEvent {

    public String documentId;
    public DocumentResponse documentResponse;
    public RequestException exception;
    public boolean internalCrashHappen;

    public DocumentSendingEvent(){
    }

    public DocumentSendingEvent(String id){
        this.documentId = id;
    }

    /**
     * This is the only constructor that sets internalCrashHappen; every other one leaves it false.
     */
    public DocumentSendingEvent(String id, boolean internalCrashHappen){
        this.documentId = id;
        this.internalCrashHappen = internalCrashHappen;
    }
    public DocumentSendingEvent(String id, RequestException exception){
        this.documentId = id;
        this.exception = exception;
    }
    public DocumentSendingEvent(String id, DocumentResponse documentResponse){
        this.documentId = id;
        this.documentResponse = documentResponse;
    }
}
