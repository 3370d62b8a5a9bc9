/*
 * Names the order_price table and its id column; further constants come from PriceTable.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for order prices
 */
public interface OrderPriceTable extends PriceTable {

    String TABLE_ORDER_PRICE = "order_price";

    String COLUMN_ORDER_PRICE_ID = "order_price_id";
}
