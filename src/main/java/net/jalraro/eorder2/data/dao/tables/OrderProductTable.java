/*
 * Names the order_product table and its columns as compile-time constants. Because the interface
 * extends ProductTable, every product column name is also reachable through it.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface OrderProductTable extends ProductTable {
    String TABLE_ORDER_PRODUCT = "order_product";
    String COLUMN_ORDER_PRODUCT_ID = "order_product_id";
    String COLUMN_PRODUCT_QUANTITY = "product_quantity";
    String COLUMN_AGENT_PRICE = "agentprice";
    /**
     * COLUMN_SUPPLIER_CODE and COLUMN_VENDOR hide the inherited ProductTable fields of the same
     * name. They hold the same strings, so either reference yields the same column name.
     */
    String COLUMN_SUPPLIER_CODE = "suppliercode";
    String COLUMN_VENDOR = "vendor";
    String COLUMN_ORDER_PRICE_ID = "order_price_id";
    String COLUMN_ACTION_PRICE = "action_price";
    String COLUMN_ACTIVE_PROMOTION_ID = "active_promotion_id";
    String COLUMN_PROMOTION_TYPE = "promotion_type";
    String COLUMN_PRODUCT_DISCOUNT = "product_discount";
    String COLUMN_SELECTED_PROMOTION_ID = "selected_promotion_id";
    String COLUMN_TOTAL_SUM = "total_sum";
    String COLUMN_CHECKED_PACK_SIZE_VALUE = "checked_pack_size_value";
    String COLUMN_COMMENT = "comment";
    String COLUMN_RESPONSE_MESSAGE = "resp_message";
    String COLUMN_RESPONSE_IN_STOCK = "resp_in_Stock";
}
