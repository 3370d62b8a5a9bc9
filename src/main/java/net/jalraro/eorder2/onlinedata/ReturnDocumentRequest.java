/*
 * Builds the JSON payload for a return document from a ReturnDocument entity, and lets Jackson
 * read the same shape back. The entity constructor copies the header fields, takes the price list
 * and division ids from the relations holder, stamps the send time and turns each returned product
 * into an OrderLine. That constructor leaves the signature URL null, so it must be supplied
 * through setSignatureUrl before serializing if it is to be sent. The no-argument constructors let
 * Jackson rebuild the request and its lines from JSON.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

/**
 * Unknown JSON properties are skipped when reading, so payloads that carry extra fields still
 * deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnDocumentRequest {
    /**
     * Key names for the serialized properties; the sales point id, sales point and client keys are
     * written inline on their fields instead.
     */
    public static final String JSON_FIELD_PRICELIST_ID = "pricelistid";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_RETURN_DOCUMENT_ID = "returnid";
    public static final String JSON_FIELD_ORDER_LINES = "lines";
    public static final String JSON_FIELD_SENT_DATE = "sentdate";
    public static final String JSON_FIELD_CREATED = "created";
    public static final String JSON_FIELD_DIVISION_ID = "divisionid";
    public static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_LOCATION = "location";


    @JsonProperty(JSON_FIELD_VISIT_ID)
    private String visitId;

    @JsonProperty("salespointid")
    private String salesPointId;

    @JsonProperty("salespoint")
    private SalesPoint salesPoint;

    @JsonProperty("client")
    private Client client;

    /**
     * A null or empty comment is left out of the output rather than sent as null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonProperty(JSON_FIELD_COMMENT)
    private String comment;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonProperty(JSON_FIELD_LOCATION)
    private SmartLocation location;

    @JsonProperty(JSON_FIELD_RETURN_DOCUMENT_ID)
    private String documentId;

    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    private String priceListId;

    @JsonProperty(JSON_FIELD_ORDER_LINES)
    private List<OrderLine> orderLines;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    private String divisionId;

    /**
     * Both dates are written and read with the project's ISO date-time serializer pair, so the
     * same format round-trips.
     */
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    @JsonProperty(JSON_FIELD_CREATED)
    private Date created;

    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    @JsonProperty(JSON_FIELD_SENT_DATE)
    private Date sentDate;

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    @JsonProperty(JSON_FIELD_SIGNATURE_URL)
    private String signatureUrl;

    /**
     * The document's sales point, relations holder and product list must be non-null, because each
     * is dereferenced without a check. The sales point supplies both its id and the full object.
     */
    public ReturnDocumentRequest(ReturnDocument returnDocument) {
        this.visitId = returnDocument.getVisitId();
        this.salesPointId = returnDocument.getSalesPoint().getSalesPointId();
        this.salesPoint = returnDocument.getSalesPoint();
        this.client = returnDocument.getClient();
        this.comment = returnDocument.getNote();
        this.location = returnDocument.getLocation();
        this.documentId = returnDocument.getDocumentId();
        this.priceListId = returnDocument.getRelationsLinksHolder().priceListId;
        this.orderLines = convertProductsToLines(returnDocument.getProducts());
        this.divisionId = returnDocument.getRelationsLinksHolder().divisionId;
        this.created = returnDocument.getCreated();
        // The send time is taken when the request is built, not read from the entity, so building
        // two requests from one document gives two different sentdate values.
        this.sentDate = new Date();
    }

    public ReturnDocumentRequest() {
    }

    /**
     * Produces one line per product in the same order; the list is presized to the product count,
     * and an empty product list yields an empty lines array.
     */
    private List<OrderLine>convertProductsToLines(List<ReturnProduct> products) {
        List<OrderLine> result = new ArrayList<OrderLine>(products.size());
        for (ReturnProduct product : products) {
            result.add(new OrderLine(product));
        }
        return result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderLine {
        @JsonProperty("productid")
        public String productId;

        @JsonProperty("quantity")
        public BigDecimal quantity;

        @JsonProperty("product")
        public Product product;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonProperty("pricelistproduct")
        public PriceListProduct priceListProduct;

        /**
         * Copies the nested product and its price list entry into new Product and PriceListProduct
         * instances, so the nested product must be non-null.
         */
        public OrderLine(ReturnProduct product) {
            this.productId = product.getProductId();
            this.quantity = product.getQuantity();
            this.product = new Product(product.getProduct());

            // Without a price list entry the field stays null, and NON_EMPTY then drops it from
            // the output.
            if(product.getProduct().getPriceListProduct() != null) {
                this.priceListProduct = new PriceListProduct(product.getProduct().getPriceListProduct());
            }
        }

        /**
         * Jackson needs this constructor to create lines while reading JSON.
         */
        public OrderLine() {
        }
    }
}
