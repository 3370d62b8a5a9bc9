/*
 * Mutable holder tracking one photo document and the progress of sending its images. It links the
 * document to a visit, a sales point, a division and a photo metadata row, and it reuses
 * Order.State for its state. It has no JSON annotations and no logic; all access goes through
 * plain getters and setters.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;

public class ClientPhotoDocument {

    private String documentId;
    /**
     * A primitive long, so it reads as 0 until setPhotoMetaDataId is called.
     */
    private long photoMetaDataId;
    private String visitId;
    private Date created;
    /**
     * State values are shared with orders through Order.State rather than a type of its own.
     */
    private Order.State documentState;
    private String salesPointId;
    private String divisionId;
    /**
     * Starts as false on a new object and changes only through setAllPhotosSent.
     */
    private boolean isAllPhotosSent;
    /**
     * Starts at 0 and is written only by its setter; the counting it follows is decided by
     * callers.
     */
    private int lastSentImagePosition;
    /**
     * Null until a caller stores an error text.
     */
    private String errorMessage;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setPhotoMetaDataId(long photoMetaDataId) {
        this.photoMetaDataId = photoMetaDataId;
    }

    public long getPhotoMetaDataId() {
        return photoMetaDataId;
    }

    public Order.State getDocumentState() {
        return documentState;
    }

    public void setDocumentState(Order.State documentState) {
        this.documentState = documentState;
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public boolean isAllPhotosSent() {
        return isAllPhotosSent;
    }

    public void setAllPhotosSent(boolean isAllPhotosSent) {
        this.isAllPhotosSent = isAllPhotosSent;
    }

    public int getLastSentImagePosition() {
        return this.lastSentImagePosition;
    }

    public void setLastSentImagePosition(int lastSentImagePosition) {
        this.lastSentImagePosition = lastSentImagePosition;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
