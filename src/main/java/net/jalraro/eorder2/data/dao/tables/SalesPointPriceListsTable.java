/*
 * Names the salespointpricelists table, which pairs salespoint_id with pricelist_id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointPriceListsTable {
    String TABLE_SALES_POINTS_PRICE_LISTS = "salespointpricelists";
    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_PRICELIST_ID = "pricelist_id";

    /**
     * COLUMNS lists pricelist_id before salespoint_id, the reverse of declaration order.
     */
    String[] COLUMNS = {
            COLUMN_PRICELIST_ID,
            COLUMN_SALESPOINT_ID,
    };
}
