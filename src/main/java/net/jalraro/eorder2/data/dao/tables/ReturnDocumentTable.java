/*
 * Names the return_documents table and its columns. Its state column is stored as document_state,
 * while the other document tables here name theirs state.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface ReturnDocumentTable {
    String TABLE_RETURN_DOCUMENTS = "return_documents";
    String COLUMN_DOCUMENT_ID = "document_id";
    String COLUMN_DOCUMENT_STATE = "document_state";
    String COLUMN_LAST_MODIFIED_DATE = "last_modified";
    String COLUMN_DOCUMENT_JSON_OBJECT = "document_json";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_PRODUCTS_COUNT = "products_count";
    String COLUMN_SALES_POINT_ADDRESS = "sp_address";
    String COLUMN_CLIENT_NAME = "client_name";

}
