/*
 * Names the cashreceiptdocument table and its six column strings.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface CashReceiptDocumentTable {
    String TABLE_CASH_RECEIPT_DOCUMENT = "cashreceiptdocument";

    // Columns
    String COLUMN_CASH_RECEIPT_ID = "cashreceiptid";
    /**
     * Its value equals CashReceiptTable's table name, cashreceipt.
     */
    String COLUMN_CASH_RECEIPT = "cashreceipt";
    String COLUMN_STATE = "state";
    String COLUMN_ERROR_MESSAGE = "error";
    String COLUMN_LAST_MODIFIED_DATE = "lastmodifieddate";
    String COLUMN_IMG_LOCATIONS = "imglocs";
}
