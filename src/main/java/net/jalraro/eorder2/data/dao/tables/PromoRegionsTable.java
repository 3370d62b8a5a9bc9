/*
 * Names the promo_regions table, which pairs promotion_id with region. COLUMNS lists both in that
 * order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoRegionsTable {
    String TABLE_PROMOTION_REGIONS = "promo_regions";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_REGION = "region";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_REGION};
}
