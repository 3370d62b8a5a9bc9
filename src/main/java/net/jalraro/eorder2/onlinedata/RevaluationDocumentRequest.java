/*
 * Builds the JSON payload for a revaluation document from a RevaluationDocument entity, adds
 * computed subtotal, total and taxes plus a finish time, and lets Jackson read the same shape
 * back. The entity constructor copies the header fields, takes the price list and division ids
 * from the relations holder, asks RevaluationDocumentUtils for the two sums and converts each
 * product into an OrderLine. Each line is built in two steps: the OrderLine constructor copies
 * quantity and pricing, then convertProductsToLines attaches the product and price list copies.
 * The no-argument constructors serve deserialization.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;
import net.jalraro.eorder2.util.RevaluationDocumentUtils;

/**
 * Unknown incoming properties are ignored, so extra fields in a payload do not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevaluationDocumentRequest {
    public static final String JSON_FIELD_PRICELIST_ID = "pricelistid";
    public static final String JSON_FIELD_REVALUATION_DOCUMENT_ID = "revaluationid";
    public static final String JSON_FIELD_ORDER_LINES = "lines";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_DIVISION_ID = "divisionid";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_LOCATION = "location";
    public static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";
    public static final String JSON_FIELD_REVALUATION_REASON = "revaluationreason";
    public static final String JSON_FIELD_REVALUATION_REASON_CODE = "revaluationreasoncode";
    public static final String JSON_FIELD_SUBTOTAL = "subtotal";
    public static final String JSON_FIELD_TAXES = "taxes";
    public static final String JSON_FIELD_TOTAL = "total";
    public static final String JSON_FIELD_START = "start";
    public static final String JSON_FIELD_FINISH = "finish";
    public static final String JSON_FIELD_REJECT_REASON = "rejectreason";

    /**
     * All fields are public, so callers and Jackson read and write them directly; the annotations
     * fix the JSON key names.
     */
    @JsonProperty(JSON_FIELD_VISIT_ID)
    public String visitId;

    @JsonProperty("salespointid")
    public String salesPointId;

    @JsonProperty("salespoint")
    public SalesPoint salesPoint;

    @JsonProperty("client")
    public Client client;

    /**
     * The comment and the location are omitted from the output when null or empty.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;

    @JsonProperty(JSON_FIELD_REVALUATION_DOCUMENT_ID)
    public String documentId;

    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    public String priceListId;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    @JsonProperty(JSON_FIELD_ORDER_LINES)
    public List<OrderLine> orderLines;

    @JsonProperty(JSON_FIELD_SIGNATURE_URL)
    public String signatureUrl;

    @JsonProperty(JSON_FIELD_REVALUATION_REASON)
    public String revaluationReason;

    @JsonProperty(JSON_FIELD_REVALUATION_REASON_CODE)
    public String revaluationReasonCode;

    /**
     * When built from an entity, these sums come from RevaluationDocumentUtils, and the
     * constructor derives taxes from them.
     */
    @JsonProperty(JSON_FIELD_SUBTOTAL)
    public BigDecimal subTotal;

    @JsonProperty(JSON_FIELD_TOTAL)
    public BigDecimal total;

    @JsonProperty(JSON_FIELD_TAXES)
    public BigDecimal taxes;

    /**
     * The start time is copied from the entity and the finish time is stamped at construction;
     * both use the project's ISO date-time serializers.
     */
    @JsonProperty(JSON_FIELD_START)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date start;

    @JsonProperty(JSON_FIELD_FINISH)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date finish;

    /**
     * Replaces the URL that the entity constructor copied from the document.
     */
    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    /**
     * The document's sales point, relations holder and product list must be non-null, and both
     * sums returned by RevaluationDocumentUtils must be non-null for the taxes step.
     */
    public RevaluationDocumentRequest(RevaluationDocument returnDocument) {
        this.visitId = returnDocument.getVisitId();
        this.salesPointId = returnDocument.getSalesPoint().getSalesPointId();
        this.salesPoint = returnDocument.getSalesPoint();
        this.client = returnDocument.getClient();
        this.comment = returnDocument.getNote();
        this.location = returnDocument.getLocation();
        this.documentId = returnDocument.getDocumentId();
        this.priceListId = returnDocument.getRelationsLinksHolder().priceListId;
        this.divisionId = returnDocument.getRelationsLinksHolder().divisionId;
        this.orderLines = convertProductsToLines(returnDocument.getProducts());
        this.signatureUrl = returnDocument.getSignatureUrl();
        this.revaluationReason = returnDocument.getRevaluationReason();
        this.revaluationReasonCode = returnDocument.getRevaluationReasonCode();
        // Both sums are computed before taxes because the subtraction below reads the fields that
        // these two lines assign.
        this.subTotal = RevaluationDocumentUtils.getSubTotalSum(returnDocument);
        this.total = RevaluationDocumentUtils.getTotalSum(returnDocument);
        // Taxes are derived as total minus subtotal, without rounding.
        // For example, 1234567.89 minus 1000000.00 gives 234567.89. Both
        // sums must be non-null.
        this.taxes = total.subtract(subTotal);
        this.start = returnDocument.getStart();
        // The finish time is the moment this request is built, not a time stored on the entity.
        this.finish = new Date();
    }

    public RevaluationDocumentRequest() {
    }

    /**
     * Keeps the product order, one line per product, and sets product and priceListProduct here
     * because the OrderLine constructor leaves them null. The RevaluationProduct itself is passed
     * to new Product, not a nested product as in the return request.
     */
    private List<OrderLine>convertProductsToLines(List<RevaluationProduct> products) {
        List<OrderLine> result = new ArrayList<OrderLine>(products.size());
        for (RevaluationProduct product : products) {
            OrderLine ol = new OrderLine(product);
            ol.product = new Product(product);
            // A missing price list entry leaves the field null, which NON_EMPTY then omits.
            if(product.getPriceListProduct() != null) {
                ol.priceListProduct = new PriceListProduct(product.getPriceListProduct());
            }
            result.add(ol);
        }
        return result;
    }

    /**
     * One revalued product line: quantity, base price, special price, discount percent and a
     * deleted flag, plus the product details.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderLine {
        @JsonProperty("productid")
        public String productId;

        @JsonProperty("quantity")
        public BigDecimal quantity;

        @JsonProperty("baseprice")
        public BigDecimal basePrice;

        @JsonProperty("price")
        public BigDecimal price;

        /**
         * The percent is dropped from the output when null.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonProperty("percent")
        public BigDecimal percent;

        /**
         * The deleted flag goes through the project's Boolean serializer pair; being a primitive,
         * it stays false when the key is absent on input.
         */
        @JsonProperty("deleted")
        @JsonDeserialize(using = BooleanJsonDeserializer.class)
        @JsonSerialize(using = BooleanJsonSerializer.class)
        public boolean deleted;

        @JsonProperty("product")
        public Product product;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonProperty("pricelistproduct")
        public PriceListProduct priceListProduct;

        /**
         * Copies only the id, quantity and pricing: price takes the special price and percent
         * takes the discount. product and priceListProduct stay null until convertProductsToLines
         * fills them, so any other caller of this constructor must set them itself.
         */
        public OrderLine(RevaluationProduct product) {
            this.productId = product.getProductId();
            this.quantity = product.getQuantity();
            this.basePrice = product.getBasePrice();
            this.price = product.getSpecialPrice();
            this.percent = product.getDiscount();
            this.deleted = product.isDeleted();
        }

        /**
         * Jackson needs this constructor to create lines while reading JSON.
         */
        public OrderLine() {
        }
    }
}
