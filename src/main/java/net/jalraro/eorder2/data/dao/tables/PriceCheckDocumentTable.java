/*
 * Names the pricecheckdocument table and its four columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PriceCheckDocumentTable {

    String TABLE_PRICE_CHECK_DOCUMENT = "pricecheckdocument";

    String COLUMN_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";
    String COLUMN_STATE = "state";
    /**
     * This column has the same stored name as its table, pricecheckdocument.
     */
    String COLUMN_PRICE_CHECK_DOCUMENT = "pricecheckdocument";
    String COLUMN_SALES_POINT_ID = "salespointid";
}
