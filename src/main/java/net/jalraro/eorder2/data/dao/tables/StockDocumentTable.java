/*
 * Names the table and columns where each stock document is kept as JSON, next to its id and a user
 * name.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface StockDocumentTable {

    String TABLE_STOCK_DOCUMENTS = "stock_documents";

    String COLUMN_STOCK_DOCUMENT_ID = "stock_document_id";
    String COLUMN_USER_NAME = "username";
    String COLUMN_STOCK_DOCUMENT_JSON = "document_json";

}
