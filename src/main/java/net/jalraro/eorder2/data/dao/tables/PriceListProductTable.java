/*
 * Names the pricelistproducts table, which holds pricelist_id and product_id alongside per-entry
 * settings columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PriceListProductTable {
    String TABLE_PRICELIST_PRODUCT = "pricelistproducts";
    String COLUMN_PRICELISTPRODUCT_ID = "pricelistproductid";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_PROFITABLE = "profitable";
    String COLUMN_SUB_PRICE_LIST_CODE = "subpricelistcode";
    String COLUMN_WAREHOUSE_ID = "warehouseid";
    String COLUMN_NEW_TILL = "newtill";
    String COLUMN_CHECK_STOCK = "checkstock";
    String COLUMN_OFFER_AFTER_PURCHASE_DAYS = "offerafterpurchasedays";
    String COLUMN_COMMENT = "comment";
    String COLUMN_BOTTOM_PRICE = "bottomprice";
    String COLUMN_MIN_ORDER_QUANTITY = "min_order_quantity";
    /**
     * The constant is called PACKSIZES_JSON but the stored column is packsizes, so build SQL from
     * the constant.
     */
    String COLUMN_PACKSIZES_JSON = "packsizes";
}
