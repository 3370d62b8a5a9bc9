/*
 * Table and column names that tie a product and a warehouse to a stock value.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface StockTable {
    String TABLE_STOCK = "stock";

    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_WAREHOUSE_ID = "warehouseid";
    String COLUMN_STOCK = "stock";
}
