package net.jalraro.eorder2.data.survey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;

/**
 * A survey filled in at a sales point: the form, the answers by field id, where and when it was
 * made, its visit, its sending state and the last sending error.
 */
public class SurveyDocument {

    private String documentId;
    private String salesPointId;
    private String divisionId;
    private String visitId;
    private Form form;
    private Map<Integer, FieldResult> fieldResults;
    private Order.State state;
    private SmartLocation location;
    private Date created;
    private String errorMessage;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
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

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    /**
     * Never null: a document without answers gets an empty map, which callers may fill.
     */
    public Map<Integer, FieldResult> getFieldResults() {
        if (fieldResults == null) {
            fieldResults = new HashMap<>();
        }
        return fieldResults;
    }

    public void setFieldResults(Map<Integer, FieldResult> fieldResults) {
        this.fieldResults = fieldResults;
    }

    public Order.State getState() {
        return state;
    }

    public void setState(Order.State state) {
        this.state = state;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
