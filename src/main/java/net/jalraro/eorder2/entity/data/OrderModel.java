/*
 * Describes an order in the shape Jackson reads and writes it. Public fields are bound to
 * lowercase JSON keys held in constants, and nested static types carry the external status pairs,
 * the origin of the order and each line. Dates use Jackson's default handling, while each boolean
 * flag goes through the BooleanJsonDeserializer and BooleanJsonSerializer pair. Nothing here
 * computes or checks values: totals, taxes and line sums are carried as given.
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

/**
 * Unknown JSON keys are skipped rather than failing the read. Each nested type repeats this
 * annotation because a class-level setting does not carry over to nested classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderModel {

    public static final String JSON_FIELD_ORDER_DOCUMENT_ID = "orderid";
    public static final String JSON_FIELD_CLIENT_ORDER_ID = "clientorderid";
    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_UPDATED = "updated";
    public static final String JSON_FIELD_DELIVERY_DATE = "deliverydate";
    public static final String JSON_FIELD_DELIVERY_TYPE = "deliverytype";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_SUB_TOTAL = "subtotal";
    public static final String JSON_FIELD_TOTAL = "total";
    public static final String JSON_FIELD_TAXES = "taxes";
    public static final String JSON_FIELD_EXTERNAL_STATUS = "externalstatus";
    public static final String JSON_FIELD_ORDER_LINES = "lines";
    public static final String JSON_FIELD_ORIGIN = "origin";
    public static final String JSON_FIELD_SEPARATE_INVOICE = "separateinvoice";
    public static final String JSON_FIELD_SEND_TO_CREDIT_DEPARTMENT = "sendtocreditdepartment";
    public static final String JSON_FIELD_SEND_TO_CALL_CENTER = "sendtocallcenter";
    public static final String JSON_FIELD_SALESPOINT_ID = "salespointid";

    @JsonProperty(JSON_FIELD_ORDER_DOCUMENT_ID)
    public String documentId;

    @JsonProperty(JSON_FIELD_CLIENT_ORDER_ID)
    public String clientOrderId;

    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    /**
     * Neither date has a custom serializer, so Jackson's default Date handling applies to updated
     * and deliveryDate.
     */
    @JsonProperty(JSON_FIELD_UPDATED)
    public Date updated;

    @JsonProperty(JSON_FIELD_DELIVERY_DATE)
    public Date deliveryDate;

    @JsonProperty(JSON_FIELD_DELIVERY_TYPE)
    public Order.DeliveryType deliveryType;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_SUB_TOTAL)
    public BigDecimal subTotal;

    @JsonProperty(JSON_FIELD_TOTAL)
    public BigDecimal total;

    @JsonProperty(JSON_FIELD_TAXES)
    public BigDecimal taxes;

    /**
     * The JSON key is externalstatus while the field is orderStatuses; each entry is a free-form
     * key and value string pair.
     */
    @JsonProperty(JSON_FIELD_EXTERNAL_STATUS)
    public List<ApiOrderStatus> orderStatuses;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiOrderStatus {
        public static final String JSON_FIELD_KEY = "key";
        public static final String JSON_FIELD_VALUE = "value";

        @JsonProperty(JSON_FIELD_KEY)
        public String key;

        @JsonProperty(JSON_FIELD_VALUE)
        public String value;
    }

    /**
     * If the key is missing, Jackson leaves this list null rather than empty, so readers must
     * check for null.
     */
    @JsonProperty(JSON_FIELD_ORDER_LINES)
    public List<ApiOrderLine> orderLines;

    @JsonProperty(JSON_FIELD_ORIGIN)
    public ApiOrderOrigin origin;

    /**
     * Holds the context the order was placed in. Client and SalesPoint are nested whole objects,
     * while the division and the price list appear only as ids.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiOrderOrigin {

        public static final String JSON_FIELD_DIVISION_ID = "divisionid";
        public static final String JSON_FIELD_CLIENT = "client";
        public static final String JSON_FIELD_TRANSPORT_TYPES = "transporttypes";
        public static final String JSON_FIELD_LOADING_WAREHOUSES = "loadingwarehouses";
        public static final String JSON_FIELD_SALES_POINT = "salespoint";
        public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
        public static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";
        public static final String JSON_FIELD_TAKE_MONEY = "takemoney";

        /**
         * The JSON key comes from the constant, takemoney, not from the field name. Because the
         * field is a primitive, an absent key leaves it false.
         */
        @JsonProperty(JSON_FIELD_TAKE_MONEY)
        @JsonDeserialize(using = BooleanJsonDeserializer.class)
        @JsonSerialize(using = BooleanJsonSerializer.class)
        public boolean isTakeMoney;

        @JsonProperty(JSON_FIELD_DIVISION_ID)
        public String divisionId;

        @JsonProperty(JSON_FIELD_CLIENT)
        public Client client;

        @JsonProperty(JSON_FIELD_TRANSPORT_TYPES)
        public List<String> transportTypes;

        @JsonProperty(JSON_FIELD_LOADING_WAREHOUSES)
        public List<String> loadingWarehouses;

        @JsonProperty(JSON_FIELD_SALES_POINT)
        public SalesPoint salesPoint;

        @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
        public String priceListId;

        @JsonProperty(JSON_FIELD_SIGNATURE_URL)
        public String signatureUrl;
    }

    /**
     * Follows the same pattern as takemoney: the custom boolean converters apply, and the
     * primitive keeps false when the key is missing.
     */
    @JsonProperty(JSON_FIELD_SEPARATE_INVOICE)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isSeparateInvoice;

    @JsonProperty(JSON_FIELD_SEND_TO_CREDIT_DEPARTMENT)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isSendToCreditDepartment;

    /**
     * The field is named isSentToCallCenter but the key is sendtocallcenter; renaming the field
     * does not change the JSON.
     */
    @JsonProperty(JSON_FIELD_SEND_TO_CALL_CENTER)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isSentToCallCenter;

    /**
     * This top-level id is a separate key from origin.salesPoint, and nothing in this class keeps
     * the two in step.
     */
    @JsonProperty(JSON_FIELD_SALESPOINT_ID)
    public String salesPointId;

    /**
     * Represents one order line. Price, priceInList, discount and sum are each read independently,
     * and no arithmetic here ties sum to quantity times price.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiOrderLine {
        public static final String JSON_FIELD_PRODUCT_ID = "productid";
        public static final String JSON_FIELD_PRODUCT = "product";
        public static final String JSON_FIELD_QUANTITY = "quantity";
        public static final String JSON_FIELD_UNIT = "unit";
        public static final String JSON_FIELD_COMMENT = "comment";
        public static final String JSON_FIELD_DISCOUNT = "discount";
        public static final String JSON_FIELD_CURRENT_STOCK = "currentstock";
        public static final String JSON_FIELD_SUM = "sum";
        public static final String JSON_FIELD_PRICE_IN_LIST = "priceinlist";
        public static final String JSON_FIELD_PRICE = "price";

        @JsonProperty(JSON_FIELD_PRICE)
        public BigDecimal price;

        @JsonProperty(JSON_FIELD_PRICE_IN_LIST)
        public BigDecimal priceInList;

        @JsonProperty(JSON_FIELD_PRODUCT_ID)
        public String productId;

        /**
         * Both productId and the nested Product are mapped; either may be absent, and nothing
         * checks that they agree.
         */
        @JsonProperty(JSON_FIELD_PRODUCT)
        public Product product;

        @JsonProperty(JSON_FIELD_QUANTITY)
        public BigDecimal quantity;

        @JsonProperty(JSON_FIELD_UNIT)
        public String unit;

        @JsonProperty(JSON_FIELD_COMMENT)
        public String comment;

        @JsonProperty(JSON_FIELD_DISCOUNT)
        public BigDecimal discount;

        @JsonProperty(JSON_FIELD_CURRENT_STOCK)
        public BigDecimal currentStock;

        @JsonProperty(JSON_FIELD_SUM)
        public BigDecimal sum;
    }
}
