/*
 * Names the promo_sales_points table, which pairs promotion_id with salespoint_id. COLUMNS lists
 * both in that order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoSalesPointsTable {
    String TABLE_PROMOTION_SALES_POINTS = "promo_sales_points";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_SALES_POINT_ID = "salespoint_id";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_SALES_POINT_ID};
}
