/*
 * Jackson-mapped result for an out-of-stock document: an error message, the document model and its
 * state, held in private fields behind getters and setters. Unknown keys are ignored.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bean class for OOS document JSON
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OOSDocument {
    private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";
    private static final String JSON_FIELD_OOS_DOCUMENT_MODEL = "oosdocumentmodel";
    private static final String JSON_FIELD_STATE = "state";


    @JsonProperty(defaultValue = JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    @JsonProperty(defaultValue = JSON_FIELD_OOS_DOCUMENT_MODEL)
    private OOSDocumentModel oosDocumentModel;

    /**
     * Uses Order.State, the same enum returned by IDocumentDetails.getDocumentState.
     */
    @JsonProperty(defaultValue = JSON_FIELD_STATE)
    private Order.State state;

    public OOSDocumentModel getOOSDocumentModel() {
        return oosDocumentModel;
    }

    public void setOosDocumentModel(OOSDocumentModel oosDocumentModel) {
        this.oosDocumentModel = oosDocumentModel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Order.State getState() {
        return state;
    }

    public void setState(Order.State state) {
        this.state = state;
    }
}
