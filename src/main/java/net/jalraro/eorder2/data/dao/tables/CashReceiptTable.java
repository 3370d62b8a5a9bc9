/*
 * Names the cashreceipt table and its eight columns, sharing the cashreceiptid column string with
 * CashReceiptDocumentTable.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface CashReceiptTable {
    String TABLE_CASH_RECEIPT = "cashreceipt";

    // Columns
    String COLUMN_CASH_RECEIPT_ID = "cashreceiptid";
    /**
     * Spelled salespointid without an underscore, unlike the salespoint_id used by CatalogTable
     * and DocumentDetailsTable.
     */
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_INVOICES = "invoices";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_ADVANCE_PAYMENT = "advancepayment";
    String COLUMN_SUM = "sum";
    String COLUMN_IMG_URLS = "imgurls";
    String COLUMN_CASH_RECEIPT_DOCUMENT_NR = "cashreceiptdocumentnr";
}
