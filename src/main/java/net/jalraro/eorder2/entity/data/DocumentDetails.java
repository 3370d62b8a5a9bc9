package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.onlinedata.User;

/**
 * The summary of one document of any type (order, return, photo, survey, task result ...) that
 * the document lists show: ids, type, state, dates, sums, people and image data.
 */
public class DocumentDetails implements IDocumentDetails {
    private String source;
    private String userId;
    private int taskUserId;
    private String salesPointId;
    private String divisionId;
    private String documentId;
    private DocumentType documentType;
    private Date lastModifiedDate;
    private List<ImageLocation> imageLocations;
    private int imageCount;
    private List<String> tags;
    private boolean pinned;
    private boolean listed;
    private Order.State documentState;
    private String title;
    private BigDecimal totalSum;
    private boolean closed;
    private String value;
    private String comment;
    private User requesterUser;
    private User completerUser;
    private String clientName;
    private Date deliveryDate;
    private String description;
    private int sku;
    private List<String> supervisors;
    private String salesPointAddress;

    public DocumentDetails() {
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getTaskUserId() {
        return taskUserId;
    }

    public void setTaskUserId(int taskUserId) {
        this.taskUserId = taskUserId;
    }

    @Override
    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalespointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    @Override
    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    @Override
    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    @Override
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    @Override
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public List<ImageLocation> getImageLocations() {
        return imageLocations;
    }

    public void setImageLocations(List<ImageLocation> imageLocations) {
        this.imageLocations = imageLocations;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public boolean isListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    @Override
    public Order.State getDocumentState() {
        return documentState;
    }

    public void setDocumentState(Order.State documentState) {
        this.documentState = documentState;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public BigDecimal getTotalSum() {
        return totalSum;
    }

    public void setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public User getRequesterUser() {
        return requesterUser;
    }

    public void setRequesterUser(User requesterUser) {
        this.requesterUser = requesterUser;
    }

    @Override
    public User getCompleterUser() {
        return completerUser;
    }

    public void setCompleterUser(User completerUser) {
        this.completerUser = completerUser;
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getSku() {
        return sku;
    }

    public void setSku(int sku) {
        this.sku = sku;
    }

    @Override
    public List<String> getSupervisors() {
        return supervisors;
    }

    public void setSupervisors(List<String> supervisors) {
        this.supervisors = supervisors;
    }

    @Override
    public String getSalesPointAddress() {
        return salesPointAddress;
    }

    public void setSalesPointAddress(String salesPointAddress) {
        this.salesPointAddress = salesPointAddress;
    }
}
