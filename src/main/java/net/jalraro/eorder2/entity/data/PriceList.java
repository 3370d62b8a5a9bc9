/*
 * Holds one price list as Jackson reads it from and writes it to JSON, with each lower-case wire
 * key kept as a private constant and bound to a field. The default catalog filter operator is not
 * bound directly. Jackson reaches it only through the String getter and setter annotated with
 * "defaultcatalogfilteroperator", which convert to and from the AndOrOperator field. Reads of that
 * operator fall back to `or` when it is unset, and reads of the default-on catalog names create an
 * empty list, so both never return null. The other two name lists are returned as stored and can
 * be null.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PriceListTable;
import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.util.Utils;

/**
 * With ignoreUnknown set, JSON keys that have no matching property are skipped instead of making
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceList extends Entity implements PriceListTable {

    private static final String JSON_FIELD_ALWAYS_ON_CATALOG_NAMES = "alwaysoncatalognames";

    private static final String JSON_FIELD_CATEGORY_GROUP_ID = "categorygroupid";

    private static final String JSON_FIELD_DECIMALS = "pricedecimals";

    private static final String JSON_FIELD_DEFAULT_CATALOG_FILTER_OPERATOR = "defaultcatalogfilteroperator";

    private static final String JSON_FIELD_DEFAULT_ON_CATALOG_NAMES = "defaultoncatalognames";

    private static final String JSON_FIELD_DIVISION_ID = "divisionid";

    private static final String JSON_FIELD_FULFILLMENT_CATALOG_NAMES = "fulfillmentcatalognames";

    private static final String JSON_FIELD_FULFILLMENT_SHOW_ALL_PRICE_LIST_PRODUCTS = "fulfilmentshowallpricelistproducts";

    private static final String JSON_FIELD_OFFER_AFTER_PURCHASE_DAYS = "offerafterpurchasedays";

    private static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";

    /**
     * The list's display name travels under the plain key "name", not a price-list-specific key.
     */
    private static final String JSON_FIELD_PRICE_LIST_NAME = "name";

    private static final String JSON_FIELD_RETURN_SHOW_ALL_PRICE_LIST_PRODUCTS = "returnshowallpricelistproducts";

    private static final String JSON_FIELD_REVALUATION_DECIMALS = "revaluationpricedecimals";

    private static final String JSON_FIELD_REVALUATION_SHOW_ALL_PRICE_LIST_PRODUCTS = "revaluationshowallpricelistproducts";

    private static final String JSON_FIELD_SHAREABLE = "shareable";

    @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
    private String pricelistId;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    private String divisionId;

    @JsonProperty(JSON_FIELD_PRICE_LIST_NAME)
    private String name;

    @JsonProperty(JSON_FIELD_CATEGORY_GROUP_ID)
    private String categoryGroupId;

    /**
     * Primitive int, so an absent "pricedecimals" key leaves 0 decimal places. The same holds for
     * revaluationDecimalPoints and offerAfterPurchaseDays.
     */
    @JsonProperty(JSON_FIELD_DECIMALS)
    private int decimalPoints;

    @JsonProperty(JSON_FIELD_REVALUATION_DECIMALS)
    private int revaluationDecimalPoints;

    @JsonProperty(JSON_FIELD_FULFILLMENT_CATALOG_NAMES)
    private List<String> fulfilmentCatalogNames;

    private AndOrOperator defaultCatalogFilterOperator;

    @JsonProperty(JSON_FIELD_OFFER_AFTER_PURCHASE_DAYS)
    private int offerAfterPurchaseDays;

    @JsonProperty(JSON_FIELD_ALWAYS_ON_CATALOG_NAMES)
    private List<String> alwaysOnCatalogNames;

    @JsonProperty(JSON_FIELD_DEFAULT_ON_CATALOG_NAMES)
    private List<String> defaultOnCatalogNames;

    /**
     * These four flags go through the custom boolean serializer pair in both directions, so their
     * wire form is set by those classes rather than by Jackson's default boolean handling.
     */
    @JsonProperty(JSON_FIELD_REVALUATION_SHOW_ALL_PRICE_LIST_PRODUCTS)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    private boolean isRevaluationShowAllPriceListProducts;

    @JsonProperty(JSON_FIELD_RETURN_SHOW_ALL_PRICE_LIST_PRODUCTS)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    private boolean isReturnShowAllPriceListProducts;

    @JsonProperty(JSON_FIELD_FULFILLMENT_SHOW_ALL_PRICE_LIST_PRODUCTS)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    private boolean isFulfilmentShowAllPriceListProducts;

    @JsonProperty(JSON_FIELD_SHAREABLE)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    private boolean shareable;


    /**
     * Jackson needs this no-argument constructor to create an instance before it assigns fields
     * from JSON.
     */
    public PriceList() {

    }

    /**
     * Builds a minimal list from id and name only. Every other field keeps its default: null for
     * references, 0 for ints and false for flags.
     */
    public PriceList(String pricelistId, String name) {
        this.pricelistId = pricelistId;
        this.name = name;
    }


    public boolean isRevaluationShowAllPriceListProducts() {
        return isRevaluationShowAllPriceListProducts;
    }

    public void setIsRevaluationShowAllPriceListProducts(boolean isRevaluationShowAllPriceListProducts) {
        this.isRevaluationShowAllPriceListProducts = isRevaluationShowAllPriceListProducts;
    }

    public boolean isReturnShowAllPriceListProducts() {
        return isReturnShowAllPriceListProducts;
    }

    public void setIsReturnShowAllPriceListProducts(boolean isReturnShowAllPriceListProducts) {
        this.isReturnShowAllPriceListProducts = isReturnShowAllPriceListProducts;
    }

    public boolean isFulfilmentShowAllPriceListProducts() {
        return isFulfilmentShowAllPriceListProducts;
    }

    public void setIsFulfilmentShowAllPriceListProducts(boolean isFulfilmentShowAllPriceListProducts) {
        this.isFulfilmentShowAllPriceListProducts = isFulfilmentShowAllPriceListProducts;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public String getPricelistId() {
        return pricelistId;
    }

    public void setPricelistId(String pricelistId) {
        this.pricelistId = pricelistId;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryGroupId() {
        return categoryGroupId;
    }

    public void setCategoryGroupId(String categoryGroupId) {
        this.categoryGroupId = categoryGroupId;
    }

    public int getDecimalPoints() {
        return decimalPoints;
    }

    public void setDecimalPoints(int decimalPoints) {
        this.decimalPoints = decimalPoints;
    }

    public int getRevaluationDecimalPoints() {
        return revaluationDecimalPoints;
    }

    public void setRevaluationDecimalPoints(int revaluationDecimalPoints) {
        this.revaluationDecimalPoints = revaluationDecimalPoints;
    }

    public List<String> getFulfilmentCatalogNames() {
        return fulfilmentCatalogNames;
    }

    public void setFulfilmentCatalogNames(List<String> fulfilmentCatalogNames) {
        this.fulfilmentCatalogNames = fulfilmentCatalogNames;
    }

    public AndOrOperator getDefaultCatalogFilterOperator() {
        // Never returns null. If the field was never set, or the JSON omitted the key or sent an
        // empty string, the result is AndOrOperator.or.
        return defaultCatalogFilterOperator == null ? AndOrOperator.or : defaultCatalogFilterOperator;
    }

    public void setDefaultCatalogFilterOperator(AndOrOperator defaultCatalogFilterOperator) {
        this.defaultCatalogFilterOperator = defaultCatalogFilterOperator;
    }

    public int getOfferAfterPurchaseDays() {
        return offerAfterPurchaseDays;
    }

    public void setOfferAfterPurchaseDays(int offerAfterPurchaseDays) {
        this.offerAfterPurchaseDays = offerAfterPurchaseDays;
    }

    public List<String> getAlwaysOnCatalogNames() {
        return alwaysOnCatalogNames;
    }

    public void setAlwaysOnCatalogNames(List<String> alwaysOnCatalogNames) {
        this.alwaysOnCatalogNames = alwaysOnCatalogNames;
    }

    public List<String> getDefaultOnCatalogNames() {
        // Creates the empty list once and stores it, so items a caller adds to the returned list
        // stay on this object. This differs from the always-on and fulfilment lists, whose getters
        // return null when unset.
        if (defaultOnCatalogNames == null) {
            defaultOnCatalogNames = new ArrayList<>();
        }
        return defaultOnCatalogNames;
    }

    public void setDefaultOnCatalogNames(List<String> defaultOnCatalogNames) {
        this.defaultOnCatalogNames = defaultOnCatalogNames;
    }

    /**
     * Serialization path for the operator. It goes through the defaulting getter, so the key is
     * always written and shows the `or` value when nothing was set.
     */
    @JsonProperty(JSON_FIELD_DEFAULT_CATALOG_FILTER_OPERATOR)
    public String getDefaultCatalogFilterOperatorAsString() {
        return getDefaultCatalogFilterOperator().toString();
    }

    @JsonProperty(JSON_FIELD_DEFAULT_CATALOG_FILTER_OPERATOR)
    public void setDefaultCatalogFilterOperator(String operator) {
        // A null or empty input, as judged by Utils.isStringEmpty, returns early and keeps the
        // current value. A blank JSON value therefore leaves the field unset, and it reads back as
        // `or`.
        if (Utils.isStringEmpty(operator)) {
            return;
        }

        // valueOf matches the enum constant name exactly, case included. "or" maps to
        // AndOrOperator.or, and any text that matches no constant throws IllegalArgumentException
        // out of deserialization.
        defaultCatalogFilterOperator = AndOrOperator.valueOf(operator);
    }
}
