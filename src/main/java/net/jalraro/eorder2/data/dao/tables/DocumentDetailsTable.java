/*
 * Names the document_details table and its twenty-seven columns, which describe a document's
 * state, type, text, sales point, users, division and total sum.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for document details
 */
public interface DocumentDetailsTable {

    /**
     * The constant is named TABLE_DOCUMENTS, but the table it names is document_details.
     */
    String TABLE_DOCUMENTS = "document_details";

    String COLUMN_DOCUMENT_ID = "document_id";
    String COLUMN_DOCUMENT_STATE = "document_state";
    String COLUMN_DOCUMENT_STATE_PRIORITY = "document_state_priority";
    String COLUMN_DOCUMENT_TYPE = "document_type";
    String COLUMN_TITLE = "title";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_COMMENT = "comment";
    String COLUMN_DELIVERY_DATE = "delivery_date";
    String COLUMN_IMAGE_LOCATIONS = "img_locations";
    String COLUMN_VALUE = "value";
    String COLUMN_SKU = "sku";
    String COLUMN_SOURCE = "source";
    String COLUMN_TAGS = "tags";
    /**
     * Uses salespoint_id with an underscore, while CashReceiptTable and FormFillingTable use
     * salespointid.
     */
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    String COLUMN_PINNED = "pinned";
    String COLUMN_REQUESTER_USER = "requesteruser";
    String COLUMN_COMPLETER_USER = "completeruser";
    String COLUMN_CLOSED = "closed";
    String COLUMN_CLIENT_NAME = "client_name";
    String COLUMN_SUPERVISORS = "supervisors";
    String COLUMN_LAST_MODIFIED_DATE = "last_modified_date";
    /**
     * Column names mix styles: divisionid, userid and taskuserid have no underscore, unlike
     * document_id or last_modified_date.
     */
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_USER_ID = "userid";
    String COLUMN_TASK_USER_ID = "taskuserid";
    String COLUMN_LISTED = "listed";
    String COLUMN_TOTAL_SUM = "total_sum";
    /**
     * Stored under the short name sp_address.
     */
    String COLUMN_SALES_POINT_ADDRESS = "sp_address";
}
