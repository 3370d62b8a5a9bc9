package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for price list products linked to order products
 */
public interface OrderPriceListProductTable extends PriceListProductTable {
    /**
     * Inherits PriceListProductTable's constants; a same-named constant declared here would hide
     * the parent's.
     */
    String TABLE_ORDER_PRICELISTPRODUCT = "orderpricelistproduct";

    String COLUMN_ORDERPRICELISTPRODUCT_ID = "orderpricelistproductid";
    /**
     * Same value as OrderOrderProductTable.COLUMN_ORDER_PRODUCT_ID.
     */
    String COLUMN_ORDER_PRODUCT_ID = "order_product_id";
}
