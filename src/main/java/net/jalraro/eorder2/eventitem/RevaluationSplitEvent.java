/*
 * Event carrying the ids of an original document and a new one; the empty constructor leaves both
 * null.
 */
package net.jalraro.eorder2.eventitem;

public class RevaluationSplitEvent {
    public String originalDocumentId;
    public String newDocumentId;

    public RevaluationSplitEvent(){

    }

    public RevaluationSplitEvent(String originalDocumentId, String newDocumentId){

        this.newDocumentId = newDocumentId;
        this.originalDocumentId = originalDocumentId;
    }
}
