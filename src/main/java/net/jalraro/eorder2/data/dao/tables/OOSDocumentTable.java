/*
 * Names the oosdocument table and its four columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface OOSDocumentTable {

    String TABLE_OOS_DOCUMENT = "oosdocument";

    // Columns
    String COLUMN_OOS_DOCUMENT_ID = "oosdocumentid";
    /**
     * Same string as the table name, oosdocument.
     */
    String COLUMN_OOS_DOCUMENT = "oosdocument";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_STATE = "state";

}
