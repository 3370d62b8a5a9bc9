/*
 * Names the salespointtypes table, which spells its id columns salespointid and pricelistid,
 * without underscores.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointTypeTable {
    String TABLE_SALES_POINT_TYPES = "salespointtypes";
    String COLUMN_SALESPOINT_ID = "salespointid";
    String COLUMN_TYPE_ID = "typeid";
    String COLUMN_TYPE_NAME = "typename";
    String COLUMN_PRICELIST_ID = "pricelistid";

}
