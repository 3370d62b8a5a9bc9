/*
 * Names the pricelists table and its columns as constants. Its pricelist_id spelling matches
 * prices and pricelistproducts but differs from the pricelistid column in pricelisttemplate,
 * orders and salespointtypes.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PriceListTable {
    String TABLE_PRICE_LISTS = "pricelists";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_PRICELIST_NAME = "pricelist_name";
    String COLUMN_SHAREABLE = "shareable";
    String COLUMN_DEFAULT_ON_CATALOG_NAMES = "defaultoncatalognames";
    String COLUMN_ALWAYS_ON_CATALOG_NAMES = "alwaysoncatalognames";
    String COLUMN_DEFAULT_CATALOG_FILTER_OPERATOR = "default_catalog_filter_operator";
    String COLUMN_OFFER_AFTER_PURCHASE_DAYS = "offerafterpurchasedays";
    String COLUMN_CATEGORY_GROUP_ID = "category_group_id";
    /**
     * These three show...allpricelistproducts columns differ only by their revaluation, return or
     * fulfilment prefix. Check the constant when copying one for another.
     */
    String COLUMN_REVALUATION_SHOW_ALL_PRICE_LIST_PRODUCTS = "showrevaluationallpricelistproducts";
    String COLUMN_RETURN_SHOW_ALL_PRICE_LIST_PRODUCTS = "showreturnallpricelistproducts";
    String COLUMN_FULFILMENT_SHOW_ALL_PRICE_LIST_PRODUCTS = "showfulfilmentallpricelistproducts";
    String COLUMN_FULFILMENT_CATALOG_NAMES = "fulfilment_catalog_names";
    String COLUMN_REVALUATION_DECIMAL_POINTS = "revaluationdecimalpoints";
    String COLUMN_DECIMAL_POINTS = "decimal_points";
}
