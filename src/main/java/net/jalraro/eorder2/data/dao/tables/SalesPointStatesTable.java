/*
 * Names the salespointstates table, which holds documents_created alongside salespointid and
 * day_of_year.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointStatesTable {
    String TABLE_SALESPOINT_STATES = "salespointstates";
    String COLUMN_SALESPOINT_ID = "salespointid";
    String COLUMN_DAY_OF_YEAR = "day_of_year";
    String COLUMN_DOCUMENTS_CREATED = "documents_created";
}
