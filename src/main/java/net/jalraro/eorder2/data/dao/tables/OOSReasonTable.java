/*
 * Names the oosreason table with id, name and position columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface OOSReasonTable {

    String TABLE_OOS_REASON_TABLE = "oosreason";

    String COLUMN_OOS_REASON_ID = "oosreasonid";
    String COLUMN_NAME = "name";
    String COLUMN_POSITION = "position";

}
