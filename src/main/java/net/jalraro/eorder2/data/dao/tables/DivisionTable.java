/*
 * Names the division table and its thirteen columns: an id, a name, a product history line count,
 * and ten columns named for document detail and fulfilment display options.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for divisions
 */
public interface DivisionTable {

    String TABLE_DIVISION = "division";

    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_NAME = "name";
    /**
     * The stored name is abbreviated to product_hist_lines_count.
     */
    String COLUMN_PRODUCT_HISTORY_LINES_COUNT = "product_hist_lines_count";
    /**
     * These seven show_ columns shorten document details to doc_details in the stored name, while
     * the constant names spell it out.
     */
    String COLUMN_SHOW_DELIVERY_TYPE_IN_DOCUMENT_DETAILS = "show_delivery_type_in_doc_details";
    String COLUMN_SHOW_COMMENT_IN_DOCUMENT_DETAILS = "show_comment_in_doc_details";
    String COLUMN_SHOW_TAKE_MONEY_IN_DOCUMENT_DETAILS = "show_take_money_in_doc_details";
    String COLUMN_SHOW_SEPARATE_INVOICE_IN_DOCUMENT_DETAILS = "show_separate_invoice_in_doc_details";
    String COLUMN_SHOW_SIGNATURE_IN_DOCUMENT_DETAILS = "show_signature_in_doc_details";
    String COLUMN_SHOW_CALL_CENTER_IN_DOCUMENT_DETAILS = "show_call_center_in_doc_details";
    String COLUMN_SHOW_CLIENT_ORDER_NO_IN_DOCUMENT_DETAILS = "show_client_order_no_in_doc_details";
    /**
     * Unlike the show_ columns above, this column and the next spell out document_details in full
     * in the stored name.
     */
    String COLUMN_LOADING_WAREHOUSES_IN_DOCUMENT_DETAILS = "loading_warehouses_in_document_details";
    String COLUMN_TRANSPORT_TYPES_IN_DOCUMENT_DETAILS = "transport_types_in_document_details";
    String COLUMN_SHOW_CATEGORIES_IN_FULFILMENT_ON_COUNT = "show_categories_in_fulfilment_on_count";

}
