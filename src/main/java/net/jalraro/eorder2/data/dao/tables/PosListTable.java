/*
 * Names the poslist table and its two columns, poslistid and divisionid.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PosListTable {
    String TABLE_POS_LIST = "poslist";

    String COLUMN_POS_LIST_ID = "poslistid";
    String COLUMN_DIVISION_ID = "divisionid";

}
