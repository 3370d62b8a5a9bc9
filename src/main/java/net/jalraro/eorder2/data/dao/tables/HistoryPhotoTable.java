/*
 * Names the historyphoto table and its eleven columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface HistoryPhotoTable {

    String TABLE_HISTORY_PHOTO = "historyphoto";

    String COLUMN_HISTORY_PHOTO_ID = "historyphotoid";
    /**
     * Uses salespointid and divisionid without underscores, matching CashReceiptTable and
     * CustomKpiTable.
     */
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_OBJECT_ID = "objectid";
    String COLUMN_SOURCE = "source";
    String COLUMN_KIND = "kind";
    String COLUMN_PHOTO_URL = "photourl";
    String COLUMN_USER_ID = "userid";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_HEADER = "header";
    String COLUMN_UPDATED = "updated";
    String COLUMN_POSITION = "position";

}
