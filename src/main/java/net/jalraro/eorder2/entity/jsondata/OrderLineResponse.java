/*
 * One per-line entry of a document response: a line index, a message and an optional stock
 * quantity. Unknown keys are ignored, and the index stays 0 if the key is missing.
 */
package net.jalraro.eorder2.entity.jsondata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLineResponse {

    private static final String JSON_FIELD_LINE = "line";
    private static final String JSON_FIELD_MESSAGE = "message";
    private static final String JSON_FIELD_STOCK = "stock";

    /**
     * Message texts the server may send. updateOrderData compares against MESSAGE_NO_STOCK by
     * exact text.
     */
    public static final String MESSAGE_WRONG_PRODUCT = "Wrong product";
    public static final String MESSAGE_NO_STOCK = "No stock";

    @JsonProperty(JSON_FIELD_LINE)
    public int line;
    @JsonProperty(JSON_FIELD_MESSAGE)
    public String message;
    @JsonProperty(JSON_FIELD_STOCK)
    public BigDecimal stock;
}
