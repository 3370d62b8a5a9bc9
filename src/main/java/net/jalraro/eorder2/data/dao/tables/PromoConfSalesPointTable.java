/*
 * Names the promoconfsalespoints table. Its shopprice column has no underscore, unlike shop_price
 * in promotions. COLUMNS lists all four columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoConfSalesPointTable {
    String TABLE_PROMO_CONF_SALES_POINTS = "promoconfsalespoints";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    String COLUMN_DISCOUNT = "discount";
    String COLUMN_SHOP_PRICE = "shopprice";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_SALES_POINT_ID,
            COLUMN_DISCOUNT, COLUMN_SHOP_PRICE};
}
