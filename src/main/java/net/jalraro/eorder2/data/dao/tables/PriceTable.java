/*
 * Names the prices table and its columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PriceTable {
    String TABLE_PRICE = "prices";
    String COLUMN_PRICE_ID = "price_id";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_SELL_QUANTITY = "sell_quantity";
    String COLUMN_PRICE = "price";
    String COLUMN_MIN_QNT_PRICE = "min_qnt_price";
    /**
     * COLUMNS holds five of the six columns in declaration order and leaves out min_qnt_price, so
     * anything iterating it never sees that column.
     */
    String[] COLUMNS = new String[]{COLUMN_PRICE_ID, COLUMN_PRODUCT_ID,
            COLUMN_PRICELIST_ID, COLUMN_SELL_QUANTITY, COLUMN_PRICE};
}
