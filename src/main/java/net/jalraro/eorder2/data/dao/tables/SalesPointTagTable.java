/*
 * Names the salespointtags table, which pairs tagid with salespointid.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointTagTable {
    String TABLE_SALES_POINT_TAGS = "salespointtags";
    String COLUMN_TAG_ID = "tagid";
    String COLUMN_SALESPOINT_ID = "salespointid";
}
