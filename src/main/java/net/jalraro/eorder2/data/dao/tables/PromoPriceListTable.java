/*
 * Names the promopricelists table, which pairs promotion_id with pricelist_id. COLUMNS lists both
 * in that order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoPriceListTable {
    String TABLE_PROMO_PRICELIST = "promopricelists";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_PRICELIST_ID = "pricelist_id";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_PRICELIST_ID};
}
