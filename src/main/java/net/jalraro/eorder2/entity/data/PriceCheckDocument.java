/*
 * Pairs a price check document model with an error message and an Order.State value. Unknown JSON
 * keys are ignored on read. Unlike the model classes, its fields are private and reached only
 * through getters and setters.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceCheckDocument {

    private static final String JSON_FIELD_PRICE_CHECK_DOCUMENT_MODEL = "pricecheckdocumentmodel";
    private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";
    private static final String JSON_FIELD_STATE = "state";

    @JsonProperty(defaultValue = JSON_FIELD_PRICE_CHECK_DOCUMENT_MODEL)
    private PriceCheckDocumentModel priceCheckDocumentModel;

    @JsonProperty(defaultValue = JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    @JsonProperty(defaultValue = JSON_FIELD_STATE)
    private Order.State state;

    public PriceCheckDocumentModel getPriceCheckDocumentModel() {
        return priceCheckDocumentModel;
    }

    public void setPriceCheckDocumentModel(PriceCheckDocumentModel priceCheckDocumentModel) {
        this.priceCheckDocumentModel = priceCheckDocumentModel;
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
