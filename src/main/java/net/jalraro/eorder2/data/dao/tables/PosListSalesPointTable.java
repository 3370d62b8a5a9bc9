/*
 * Names the link table that pairs poslistid with salespointid, using the unseparated spellings.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PosListSalesPointTable {

    String TABLE_POS_LIST_SALES_POINT = "poslistsalespoint";
    String COLUMN_POS_LIST_ID = "poslistid";
    String COLUMN_SALES_POINT_ID = "salespointid";

}
