/*
 * Event pairing a document id with an exception; the empty constructor leaves both null.
 */
package net.jalraro.eorder2.eventitem;

public class RevaluationDownloadEvent {
    public String documentId;
    public Exception exception;

    public RevaluationDownloadEvent(){

    }

    public RevaluationDownloadEvent(String documentId, Exception exception){
        this.documentId = documentId;
        this.exception = exception;
    }
}
