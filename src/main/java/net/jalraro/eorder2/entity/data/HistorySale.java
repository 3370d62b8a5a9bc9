/*
 * Holds one past sale of a product at a sales point: the order date and quantity, the price with
 * and without taxes, the client's stock, and the invoice date and quantity. Its fields are private
 * and reached through getters and setters; it also implements HistorySalesTable. Nine fields are
 * bound to JSON keys. historySaleId and maxDate have no key and are set only through their
 * setters. getTotal derives a line total from price and order quantity, and clone copies only the
 * nine JSON-bound fields.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.HistorySalesTable;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistorySale extends Entity implements HistorySalesTable {
    /**
     * The key constants are private, so other classes cannot refer to these wire names.
     */
    private final static String JSON_FIELD_SALES_POINT_ID = "salespointid";
    private final static String JSON_FIELD_PRODUCT_ID = "productid";
    private final static String JSON_FIELD_ORDER_DATE = "orderdate";
    private final static String JSON_FIELD_ORDER_QUANTITY = "orderquantity";
    private final static String JSON_FIELD_PRICE = "price";
    private final static String JSON_FIELD_PRICE_WITH_TAXES = "pricewithtaxes";
    private final static String JSON_FIELD_CLIENT_STOCK = "clientstock";
    private final static String JSON_FIELD_INVOICE_DATE = "invoicedate";
    private final static String JSON_FIELD_INVOICE_QUANTITY = "invoicequantity";

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    private String salesPointId;

    public String getHistorySaleId() {
        return historySaleId;
    }

    public void setHistorySaleId(String historySaleId) {
        this.historySaleId = historySaleId;
    }

    private String historySaleId;


    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    private String productId;

    @JsonProperty(JSON_FIELD_ORDER_DATE)
    private Date orderDate;

    @JsonProperty(JSON_FIELD_PRICE)
    private BigDecimal price;

    @JsonProperty(JSON_FIELD_PRICE_WITH_TAXES)
    private BigDecimal priceWithTaxes;


    @JsonProperty(JSON_FIELD_ORDER_QUANTITY)
    private BigDecimal orderQuantity;

    /**
     * A flag with no JSON key. It is set only through setMaxDate and left false by clone().
     */
    private boolean maxDate;

    @JsonProperty(JSON_FIELD_CLIENT_STOCK)
    private BigDecimal clientStock;


    /**
     * Unlike the dates in History, the two Date fields here have no custom deserializer, so
     * Jackson's configured default date handling applies.
     */
    @JsonProperty(JSON_FIELD_INVOICE_DATE)
    private Date invoiceDate;


    @JsonProperty(JSON_FIELD_INVOICE_QUANTITY)
    private BigDecimal invoiceQuantity;


    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceWithTaxes() {
        return priceWithTaxes;
    }

    public void setPriceWithTaxes(BigDecimal priceWithTaxes) {
        this.priceWithTaxes = priceWithTaxes;
    }

    public BigDecimal getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(BigDecimal orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public boolean isMaxDate() {
        return maxDate;
    }

    public void setMaxDate(boolean maxDate) {
        this.maxDate = maxDate;
    }

    public BigDecimal getClientStock() {
        return clientStock;
    }

    public void setClientStock(BigDecimal clientStock) {
        this.clientStock = clientStock;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceQuantity() {
        return invoiceQuantity;
    }

    public void setInvoiceQuantity(BigDecimal invoiceQuantity) {
        this.invoiceQuantity = invoiceQuantity;
    }

    /**
     * Multiplies price by orderQuantity, passes the product through Utils.formatPrice, and wraps
     * the formatted result in a new BigDecimal, so the scale and rounding come from formatPrice.
     * For example, 12.50 × 3 gives 37.500 before formatting. If either operand is null it returns
     * 0 at scale 0 instead of throwing.
     */
    public BigDecimal getTotal(){
        if (price != null && orderQuantity != null) {
            return new BigDecimal(Utils.getInstance().formatPrice(price.multiply(orderQuantity)));
        } else {
            return new BigDecimal(0);
        }
    }

    /**
     * Makes a shallow copy: the Date and BigDecimal references are shared, so mutating the shared
     * Date through one object changes the other. historySaleId and maxDate stay null and false in
     * the copy.
     */
    @Override
    public HistorySale clone(){
        HistorySale historySale = new HistorySale();
        historySale.salesPointId = salesPointId;
        historySale.productId = productId;
        historySale.orderDate = orderDate;
        historySale.price = price;
        historySale.priceWithTaxes = priceWithTaxes;
        historySale.orderQuantity = orderQuantity;
        historySale.clientStock = clientStock;
        historySale.invoiceDate = invoiceDate;
        historySale.invoiceQuantity = invoiceQuantity;

        return historySale;
    }
}
