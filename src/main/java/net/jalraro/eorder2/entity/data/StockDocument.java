/*
 * Groups stock quantities registered for a client and sales point into one document parsed from
 * JSON. createFromJson is the entry point: it reads a string through the mapper Utils supplies and
 * returns the populated object, or null on failure. Client and sales point appear both as ids and
 * as nested objects, while location lives only in memory. getStockProducts lazily creates its list
 * so callers can append without a null check.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.util.Utils;

/**
 * Unlike the other data classes, this one has no ignoreUnknown annotation, so whether unexpected
 * keys fail the read depends on how the mapper from Utils is configured.
 */
public class StockDocument {

    private static final String JSON_FIELD_STOCK_DOCUMENT_ID = "stock_document_id";
    private static final String JSON_FIELD_CLIENT_ID = "client_id";
    private static final String JSON_FIELD_CLIENT = "client";
    private static final String JSON_FIELD_SALESPOINT_ID = "salespoint_id";
    private static final String JSON_FIELD_SALESPOINT = "salespoint";
    private static final String JSON_FIELD_PRICELIST_ID = "pricelist_id";
    private static final String JSON_FIELD_REGISTERED_STOCKS = "registered_stocks";

    @JsonProperty(JSON_FIELD_STOCK_DOCUMENT_ID)
    private String documentId;

    @JsonProperty(JSON_FIELD_CLIENT_ID)
    private String clientId;

    @JsonProperty(JSON_FIELD_CLIENT)
    private Client client;

    @JsonProperty(JSON_FIELD_SALESPOINT_ID)
    private String salesPointId;

    @JsonProperty(JSON_FIELD_SALESPOINT)
    private SalesPoint salesPoint;

    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    private String priceListId;

    /**
     * This field is excluded from JSON in both directions. It stays null after parsing until code
     * calls setLocation.
     */
    @JsonIgnore
    private SmartLocation location;

    @JsonProperty(JSON_FIELD_REGISTERED_STOCKS)
    private List<StockProduct> stockProducts;

    /**
     * Jackson's parse and mapping errors are IOException subclasses, so malformed input ends up
     * here. The stack trace is printed and null is returned, so every caller must check for null.
     */
    public static StockDocument createFromJson(final String json) {
        try {
            return Utils.getObjectMapper().readValue(json, StockDocument.class);
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(final String documentId) {
        this.documentId = documentId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(final Client client) {
        this.client = client;
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(final String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public SalesPoint getSalesPoint() {
        return salesPoint;
    }

    public void setSalesPoint(final SalesPoint salesPoint) {
        this.salesPoint = salesPoint;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(final String priceListId) {
        this.priceListId = priceListId;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(final SmartLocation location) {
        this.location = location;
    }

    /**
     * Creates and stores an empty list on the first call, so the result is never null and
     * additions made through it persist in the document. After setStockProducts(null), the next
     * call creates a fresh list again.
     */
    public List<StockProduct> getStockProducts() {
        if (stockProducts == null) {
            stockProducts = new ArrayList<StockProduct>();
        }

        return stockProducts;
    }

    public void setStockProducts(final List<StockProduct> stockProducts) {
        this.stockProducts = stockProducts;
    }

}
