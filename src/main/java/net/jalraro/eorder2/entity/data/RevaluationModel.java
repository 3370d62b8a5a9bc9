/*
 * Jackson mapping of a revaluation document exchanged as JSON: header fields, an origin block, a
 * response error block and product lines, each bound through @JsonProperty to a key held in a
 * string constant. Every class here ignores unknown keys, so extra keys in incoming JSON are
 * skipped instead of failing deserialization. The keys are compile-time constants, which lets
 * annotations placed above the constant declarations refer to them.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RevaluationModel {
    @JsonProperty(RevaluationModel.JSON_FIELD_USER_ID)
    public String userId;
    @JsonProperty(RevaluationModel.JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;
    @JsonProperty(RevaluationModel.JSON_FIELD_COMMENT)
    public String comment;
    @JsonProperty(RevaluationModel.JSON_FIELD_DOCUMENT_STATUS)
    public String documentStatus;
    /**
     * Parsed by Jackson as a Date, so its JSON format depends on how the ObjectMapper in use
     * handles dates.
     */
    @JsonProperty(RevaluationModel.JSON_FIELD_UPDATED)
    public Date updated;
    @JsonProperty(RevaluationModel.JSON_FIELD_REJECT_REASON)
    public String rejectReason;
    @JsonProperty(RevaluationModel.JSON_FIELD_ORIGIN)
    public RevaluationOrigin origin;
    /**
     * Filled only when the JSON carries a response error block; otherwise it stays null.
     */
    @JsonProperty(RevaluationModel.JSON_FIELD_RESPONSE_ERROR)
    public RevaluationResponseError responseError;
    /**
     * The top-level "lines" key holds order lines, while the error block reuses "lines" for its
     * own entries; separate classes keep the two apart.
     */
    @JsonProperty(RevaluationModel.JSON_FIELD_REVALUATION_LINES)
    public List<RevaluationOrderLine> lines;

    @JsonProperty(RevaluationModel.JSON_FIELD_REVALUATION_DOCUMENT_ID)
    public String documentId;
    @JsonProperty(RevaluationModel.JSON_FIELD_SUPERVISORS)
    public List<String> supervisors;


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RevaluationResponseError {
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RevaluationResponseErrorLine {
            public static final String JSON_FIELD_LINE = "line";
            public static final String JSON_FIELD_MESSAGE = "message";
            /**
             * Kept as BigDecimal, so any JSON number is taken without integer narrowing.
             */
            @JsonProperty(RevaluationResponseErrorLine.JSON_FIELD_LINE)
            public BigDecimal line;
            @JsonProperty(RevaluationResponseErrorLine.JSON_FIELD_MESSAGE)
            public String message;
        }

        public static final String JSON_FIELD_STATUS = "status";
        public static final String JSON_FIELD_LINES = "lines";

        @JsonProperty(RevaluationResponseError.JSON_FIELD_STATUS)
        public String status;
        @JsonProperty(RevaluationResponseError.JSON_FIELD_LINES)
        public List<RevaluationResponseErrorLine> lines;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RevaluationOrigin {
        public static final String JSON_FIELD_DIVISION_ID = "divisionid";
        public static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";
        public static final String JSON_FIELD_REVALUATION_REASON = "revaluationreason";
        public static final String JSON_FIELD_REVALUATION_REASON_CODE = "revaluationreasoncode";
        public static final String JSON_FIELD_SALESPOINT = "salespoint";
        public static final String JSON_FIELD_CLIENT = "client";
        public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";

        @JsonProperty(RevaluationOrigin.JSON_FIELD_DIVISION_ID)
        public String divisionId;
        @JsonProperty(RevaluationOrigin.JSON_FIELD_SIGNATURE_URL)
        public String signatureUrl;
        @JsonProperty(RevaluationOrigin.JSON_FIELD_REVALUATION_REASON)
        public String revaluationReason;
        @JsonProperty(RevaluationOrigin.JSON_FIELD_REVALUATION_REASON_CODE)
        public String revaluationReasonCode;
        /**
         * A full nested SalesPoint, mapped through its own Jackson annotations.
         */
        @JsonProperty(RevaluationOrigin.JSON_FIELD_SALESPOINT)
        public SalesPoint salesPoint;
        @JsonProperty(RevaluationOrigin.JSON_FIELD_CLIENT)
        public Client client;
        @JsonProperty(RevaluationOrigin.JSON_FIELD_PRICE_LIST_ID)
        public String priceListId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RevaluationOrderLine {
        public static final String JSON_FIELD_PRODUCT_ID = "productid";
        public static final String JSON_FIELD_QUANTITY = "quantity";
        public static final String JSON_FIELD_DELETED = "deleted";
        public static final String JSON_FIELD_PRICE = "price";
        public static final String JSON_FIELD_PERCENT = "percent";
        public static final String JSON_FIELD_BASE_PRICE = "baseprice";
        public static final String JSON_FIELD_PRODUCT = "product";

        @JsonProperty(RevaluationOrderLine.JSON_FIELD_PRODUCT_ID)
        public String productId;
        @JsonProperty(RevaluationOrderLine.JSON_FIELD_QUANTITY)
        public BigDecimal quantity;
        /**
         * Uses BooleanJsonSerializer and BooleanJsonDeserializer instead of Jackson's default
         * boolean handling; as a primitive, it stays false when the key is absent.
         */
        @JsonProperty(RevaluationOrderLine.JSON_FIELD_DELETED)
        @JsonSerialize(using = BooleanJsonSerializer.class)
        @JsonDeserialize(using = BooleanJsonDeserializer.class)
        public boolean deleted;
        @JsonProperty(RevaluationOrderLine.JSON_FIELD_PRICE)
        public BigDecimal price;
        @JsonProperty(RevaluationOrderLine.JSON_FIELD_PERCENT)
        public BigDecimal percent;
        @JsonProperty(RevaluationOrderLine.JSON_FIELD_BASE_PRICE)
        public BigDecimal basePrice;

        @JsonProperty(RevaluationOrderLine.JSON_FIELD_PRODUCT)
        public Product product;
    }

    /**
     * Keys are lowercase without separators and must match the JSON exactly, since Jackson binds
     * by these names.
     */
    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_DOCUMENT_STATUS = "documentstatus";
    public static final String JSON_FIELD_UPDATED = "updated";
    public static final String JSON_FIELD_REJECT_REASON = "rejectreason";
    public static final String JSON_FIELD_ORIGIN = "origin";
    public static final String JSON_FIELD_RESPONSE_ERROR = "responseerror";
    public static final String JSON_FIELD_REVALUATION_LINES = "lines";


    /**
     * The document id is read from the "revaluationid" key.
     */
    public static final String JSON_FIELD_REVALUATION_DOCUMENT_ID = "revaluationid";
    public static final String JSON_FIELD_SUPERVISORS = "supervisors";

}
