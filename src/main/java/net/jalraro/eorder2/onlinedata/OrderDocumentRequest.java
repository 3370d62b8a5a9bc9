/*
 * Builds the JSON body that sends one order. The two-argument constructor copies header fields
 * from an Order, turns each OrderProduct into a nested OrderLine, then merges the StockDocument's
 * stock products into those lines. The orderLines list is shared by the two private helpers, so
 * convertOrderProductToOrderLine must run before addStockDocumentProductDetailsToLines, which
 * searches and appends to it. The delivery date is held as a Date but reaches JSON only as an ISO
 * string through the deliverydate accessor pair. Jackson maps the other fields by their annotated
 * keys and ignores unknown keys on input.
 */
package net.jalraro.eorder2.onlinedata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;
import net.jalraro.eorder2.util.BigDecimalUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDocumentRequest {
    /**
     * Key names are kept as constants so that the annotations below and the nested OrderLine, for
     * currentstock, use one shared spelling.
     */
    private final static String FIELD_JSON_UNIQUE_ID = "orderid";
    private final static String FIELD_JSON_LOCATION = "location";
    private static final String JSON_FIELD_CREATED_DATE = "created";
    private static final String JSON_FIELD_VISIT_ID = "visitid";

    private static final String JSON_FIELD_CREATED_LOCATION = "createdlocation";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_TAKE_MONEY = "takemoney";
    private static final String JSON_FIELD_SIGNATURE_URL = "signatureurl";
    private static final String JSON_FIELD_TRANSPORT_TYPES = "transporttypes";
    private static final String JSON_FIELD_LOADING_WAREHOUSES = "loadingwarehouses";
    private static final String JSON_FIELD_TAXES = "taxes";
    private static final String JSON_FIELD_SUBTOTAL = "subtotal";
    private static final String JSON_FIELD_PRICELIST_ID = "pricelistid";
    private static final String JSON_FIELD_CURRENT_STOCK = "currentstock";
    private static final String JSON_FIELD_SEND_TO_CREDIT_DEPARTMENT = "sendtocreditdepartment";
    private static final String JSON_FIELD_SENT_DATE = "sentdate";


    @JsonProperty("salespointid")
    private String salesPointId;
    @JsonProperty("salespoint")
    private SalesPoint salesPoint;
    @JsonProperty("client")
    private Client client;
    /**
     * Kept out of JSON as a Date; getDeliveryDateIso and setDeliveryDateIso carry it under the key
     * deliverydate instead.
     */
    @JsonIgnore
    private Date deliveryDate;
    /**
     * Written as total; the constructor fills it with the order sum including VAT, while subtotal
     * holds the sum without VAT.
     */
    @JsonProperty("total")
    private BigDecimal totalSum;
    @JsonProperty(JSON_FIELD_SUBTOTAL)
    private BigDecimal subtotal;
    @JsonProperty(JSON_FIELD_TAXES)
    private BigDecimal taxes;

    @JsonProperty("lines")
    private List<OrderLine> orderLines;

    @JsonProperty("separateinvoice")
    private boolean separateInvoice;
    @JsonProperty("sendtocallcenter")
    private boolean sendToCallcenter;
    @JsonProperty(JSON_FIELD_SEND_TO_CREDIT_DEPARTMENT)
    private boolean sendToCreditDepartment;
    @JsonProperty("deliverytype")
    private Order.DeliveryType deliveryType;
    /**
     * NON_EMPTY leaves the comment key out entirely when the value is null or an empty string.
     */
    @JsonProperty("comment")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private String comment;
    @JsonProperty("clientorderid")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private String clientOrderId;
    @JsonProperty(FIELD_JSON_LOCATION)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private SmartLocation location;
    @JsonProperty(FIELD_JSON_UNIQUE_ID)
    private String uniqueId;

    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    private String priceListId;

    @JsonProperty(JSON_FIELD_SIGNATURE_URL)
    private String signatureUrl;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    private String divisionId;

    @JsonProperty(JSON_FIELD_TAKE_MONEY)
    private boolean takeMoney;

    @JsonProperty(JSON_FIELD_TRANSPORT_TYPES)
    private List<String> transportTypes;
    @JsonProperty(JSON_FIELD_LOADING_WAREHOUSES)
    private List<String> loadingWarehouses;

    /**
     * Read and written with the project's ISO date-time-zone serializer and deserializer, unlike
     * deliverydate, which goes through the DateUtils ISO format.
     */
    @JsonProperty(JSON_FIELD_CREATED_DATE)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    private Date createdDate;

    @JsonProperty(JSON_FIELD_CREATED_LOCATION)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private SmartLocation createdLocation;

    @JsonProperty(JSON_FIELD_SENT_DATE)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    private Date sentDate;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    private String visitId;

    /**
     * Leaves every field null or false; values then come from setters or from Jackson.
     */
    public OrderDocumentRequest() {
    }

    /**
     * Copies one order into request form and then folds in the stock document; the order must
     * supply a sales point and a client, because both are dereferenced and copied.
     */
    public OrderDocumentRequest(Order order, StockDocument stockDocument) {
        // The id is read straight from the order's sales point, and a separate SalesPoint copy is
        // built for the nested salespoint object.
        this.salesPointId = order.getSalesPoint().getSalesPointId();
        this.salesPoint = new SalesPoint(order.getSalesPoint());
        this.client = new Client(order.getClient());
        this.deliveryDate = order.getDelivery();
        // The subtotal is the order sum before VAT and totalSum is the sum with VAT. Taxes is
        // derived from these two values, so it must be assigned after both.
        this.subtotal = order.getTotalSum();
        this.totalSum = order.getTotalSumWithVatPercent();
        this.taxes = BigDecimalUtils.deference(subtotal, totalSum);
        this.separateInvoice = order.isInvoice();
        this.sendToCallcenter = order.isCallCenter();
        this.sendToCreditDepartment = order.isSendToCreditDepartment();
        this.deliveryType = order.getDeliveryType();
        this.comment = order.getNote();
        this.clientOrderId = order.getClientOrderId();
        this.location = order.getLocation();
        this.uniqueId = order.getDocumentId();
        this.priceListId = order.getPriceListId();
        // Built here, before the stock merge at the end of the constructor, because that merge
        // iterates this list and appends to it.
        this.orderLines = convertOrderProductToOrderLine(order.getProducts());
        this.signatureUrl = order.getSignatureUrl();
        this.divisionId = order.getDivisionId();
        this.takeMoney = order.isTakeMoney();
        this.transportTypes = order.getTransportTypes();
        this.loadingWarehouses = order.getLoadingWarehouses();
        this.createdDate = order.getCreated();
        this.createdLocation = order.getCreateLocation();
        // Stamped with the time this request object is built, not taken from the order.
        this.sentDate  = new Date();
        this.visitId = order.getVisitId();
        // Runs last so that stock figures land on the lines just built; a stock product with no
        // matching line becomes an extra stock-only line.
        addStockDocumentProductDetailsToLines(stockDocument.getStockProducts());
    }

    /**
     * Parses a JSON string with the shared ObjectMapper from Utils and returns a new instance;
     * this object's own fields are not touched. Any IOException, including one from malformed
     * input, is rethrown unchecked as a RuntimeException.
     */
    @JsonCreator
    public OrderDocumentRequest createOrderDocumentRequestFromJson(String s) {
        try {
            return Utils.getObjectMapper().readValue(s, OrderDocumentRequest.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public SmartLocation getCreatedLocation() {
        return createdLocation;
    }

    public void setCreatedLocation(SmartLocation createdLocation) {
        this.createdLocation = createdLocation;
    }

    public boolean isTakeMoney() {
        return takeMoney;
    }

    public void setTakeMoney(boolean takeMoney) {
        this.takeMoney = takeMoney;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public SalesPoint getSalesPoint() {
        return salesPoint;
    }

    public void setSalesPoint(SalesPoint salesPoint) {
        this.salesPoint = salesPoint;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    @JsonProperty("deliverydate")
    public String getDeliveryDateIso() {
        if (deliveryDate == null) {
            return null;
        }
        return DateUtils.getNewIsoDateFormat().format(deliveryDate);
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    @JsonProperty("deliverydate")
    public void setDeliveryDateIso(String deliveryDateIso) {
        if (deliveryDateIso == null) {
            this.deliveryDate = null;
            return;
        }
        try {
            this.deliveryDate = DateUtils.getNewIsoDateFormat().parse(deliveryDateIso);
        } catch (ParseException e) {
            CrashReporter.sendException(e);
        }
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    public void setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getTaxes() {
        return taxes;
    }

    public void setTaxes(BigDecimal taxes) {
        this.taxes = taxes;
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public void setOrderLines(List<OrderLine> orderLines) {
        this.orderLines = orderLines;
    }

    public List<String> getTransportTypes() {
        return transportTypes;
    }

    public void setTransportTypes(List<String> transportTypes) {
        this.transportTypes = transportTypes;
    }

    public List<String> getLoadingWarehouses() {
        return loadingWarehouses;
    }

    public void setLoadingWarehouses(List<String> loadingWarehouses) {
        this.loadingWarehouses = loadingWarehouses;
    }

    public boolean isSeparateInvoice() {
        return separateInvoice;
    }

    public void setSeparateInvoice(boolean separateInvoice) {
        this.separateInvoice = separateInvoice;
    }

    public boolean isSendToCallcenter() {
        return sendToCallcenter;
    }

    public void setSendToCallcenter(boolean sendToCallcenter) {
        this.sendToCallcenter = sendToCallcenter;
    }

    public boolean isSendToCreditDepartment() {
        return sendToCreditDepartment;
    }

    public void setSendToCreditDepartment(boolean sendToCreditDepartment) {
        this.sendToCreditDepartment = sendToCreditDepartment;
    }

    public Order.DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(Order.DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(String priceListId) {
        this.priceListId = priceListId;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    /**
     * Keeps the order of the products, with one line per product. An empty input gives an empty
     * ArrayList, which the stock merge can still append to.
     */
    private List<OrderLine> convertOrderProductToOrderLine(List<OrderProduct> products) {
        final List<OrderLine> orderLines = new ArrayList<>(products.size());
        for (final OrderProduct product : products) {
            orderLines.add(new OrderLine(product));
        }
        return orderLines;
    }

    /**
     * For each stock product, scans orderLines for the first line with an equal productId. A match
     * gets its currentStock set to the stock left; with no match, a stock-only line is appended.
     * Example: lines A and B with stock B=5 and C=2 give A, B (stock 5) and C (stock 2). Appended
     * lines are searched as well, so a repeated stock entry C=3 updates the C line to 3 instead of
     * adding a second C line.
     */
    private void addStockDocumentProductDetailsToLines(List<StockProduct> stockProducts) {
        for(StockProduct stockProduct : stockProducts) {
            OrderLine orderLine = null;
            for(OrderLine line : orderLines) {
                // Matching calls equals on the line's productId, so each line in the list is
                // expected to carry a non-null productId.
                if (line.productId.equals(stockProduct.getProductId())) {
                    orderLine = line;
                    break;
                }
            }
            if (orderLine != null) {
                orderLine.currentStock = stockProduct.getStockLeft();
            } else {
                orderLine = new OrderLine(stockProduct);
                orderLines.add(orderLine);
            }
        }
    }

    /**
     * One entry of the lines array. It is built either from an ordered product (prices, quantity,
     * discount, promotion) or from a stock product alone (stock left, product, comment). In the
     * stock-only case the pricing fields stay null, and those marked NON_EMPTY are left out of the
     * JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class OrderLine {
        @JsonProperty("productid")
        private String productId;
        @JsonProperty("quantity")
        private BigDecimal quantity;
        @JsonProperty("unit")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private String unit;
        @JsonProperty("priceinlist")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal priceInList;
        @JsonProperty("price")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal price;
        @JsonProperty("pricewithtaxes")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal priceWithTaxes;
        @JsonProperty("sum")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal sum;
        @JsonProperty("discount")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal discount;
        @JsonProperty("promoid")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private String promotionId;
        @JsonProperty("comment")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private String comment;

        @JsonProperty("product")
        private Product product;
        @JsonProperty("pricelistproduct")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private PriceListProduct priceListProduct;
        /**
         * Set only by the stock merge or by the stock-product constructor; for an ordered product
         * with no stock entry it stays null and is omitted.
         */
        @JsonProperty(JSON_FIELD_CURRENT_STOCK)
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        private BigDecimal currentStock;

        /**
         * Copies an ordered product's figures. priceInList is the price read from the product's
         * price-in-list entry, and product is a new Product built from the ordered product.
         * priceListProduct is copied only when present; otherwise it stays null and NON_EMPTY
         * drops it.
         */
        private OrderLine(OrderProduct orderProduct) {
            this.productId = orderProduct.getProductId();
            this.quantity = orderProduct.getQuantity();
            this.unit = orderProduct.getUnit();
            this.priceInList = orderProduct.getPriceInList().getPrice();
            this.price = orderProduct.getPrice();
            this.priceWithTaxes = orderProduct.getPriceWithVatPercent();
            this.sum = orderProduct.getTotalSum();
            this.discount = orderProduct.getDiscount();
            this.promotionId = orderProduct.getActivePromotionId();
            this.comment = orderProduct.getComment();
            this.product = new Product(orderProduct);
            if (orderProduct.getPriceListProduct() != null) {
                this.priceListProduct = new PriceListProduct(orderProduct.getPriceListProduct());
            }


        }

        /**
         * Stock-only line: quantity, unit and every price, sum, discount and promotion field stay
         * null.
         */
        public OrderLine(StockProduct stockProduct) {
            this.productId = stockProduct.getProductId();
            this.currentStock = stockProduct.getStockLeft();
            this.product = stockProduct.getProduct();
            this.comment = stockProduct.getComment();
        }

        public OrderLine() {
        }

        /**
         * Parses like the outer class's factory, but a failure is printed, reported through
         * CrashReporter and yields null instead of an exception.
         */
        @JsonCreator
        public OrderLine createOrderLineFromJson(String json) {
            try {
                return Utils.getObjectMapper().readValue(json, OrderLine.class);
            } catch (IOException e) {
                e.printStackTrace();
                CrashReporter.sendException(e);
                return null;
            }
        }
    }
}
