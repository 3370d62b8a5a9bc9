/*
 * Maps a return record whose JSON uses lowercase keys: header fields sit at the top level, the
 * origin object carries the price list, signature URL, sales point and client, and each entry of
 * lines pairs a product id with a quantity and the product itself. Fields are public and there is
 * no behavior; unknown keys are ignored at every level.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnModel {
//Returnid,Userid,Salespointid,Comment,Updated,Origin,Lines

    public static final String JSON_FIELD_RETURN_DOCUMENT_ID = "returnid";
    public static final String JSON_FIELD_RETURN_LINES = "lines";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_UPDATED = "updated";
    public static final String JSON_FIELD_ORIGIN = "origin";
    public static final String JSON_FIELD_USER_ID = "userid";

    /**
     * Read from the returnid key; any field whose key is absent stays null, since this class sets
     * no defaults.
     */
    @JsonProperty(JSON_FIELD_RETURN_DOCUMENT_ID)
    public String documentId;

    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_UPDATED)
    public Date updated;

    @JsonProperty((JSON_FIELD_ORIGIN))
    public ReturnOrigin origin;

    /**
     * Stays null, not empty, when the lines key is missing, so callers iterating it must check for
     * null first.
     */
    @JsonProperty(JSON_FIELD_RETURN_LINES)
    public List<ReturnOrderLine> lines;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReturnOrigin {
        public static final String JSON_FIELD_CLIENT = "client";
        public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
        public static final String JSON_FIELD_SALESPOINT = "salespoint";
        public static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";

        @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
        public String priceListId;

        @JsonProperty(JSON_FIELD_SIGNATURE_URL)
        public String signatureUrl;

        @JsonProperty(JSON_FIELD_SALESPOINT)
        public SalesPoint salesPoint;

        @JsonProperty(JSON_FIELD_CLIENT)
        public Client client;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReturnOrderLine {
        public static final String JSON_FIELD_PRODUCT_ID = "productid";
        public static final String JSON_FIELD_QUANTITY = "quantity";
        public static final String JSON_FIELD_PRODUCT = "product";

        @JsonProperty(JSON_FIELD_PRODUCT_ID)
        public String productId;

        /**
         * BigDecimal keeps decimal quantities exact, e.g. 0.1 is held as exactly 0.1 rather than
         * as the nearest binary double.
         */
        @JsonProperty(JSON_FIELD_QUANTITY)
        public BigDecimal quantity;

        @JsonProperty(JSON_FIELD_PRODUCT)
        public Product product;
    }

}
