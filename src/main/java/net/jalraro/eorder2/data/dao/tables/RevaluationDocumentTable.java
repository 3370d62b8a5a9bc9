/*
 * Names the revaluation_documents table and its columns. document_id, salespoint_id, pricelist_id,
 * sp_address, client_name, last_modified and products_count use the same stored names as in
 * return_documents.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface RevaluationDocumentTable {
    String TABLE_REVALUATION_DOCUMENTS = "revaluation_documents";
    String COLUMN_DOCUMENT_ID = "document_id";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_SALES_POINT_ADDRESS = "sp_address";
    String COLUMN_CLIENT_NAME = "client_name";
    String COLUMN_STATE = "state";
    String COLUMN_LAST_MODIFIED_DATE = "last_modified";
    String COLUMN_JSON_REVALUATION_DOCUMENT = "json_revaluation_document";
    String COLUMN_PRODUCTS_COUNT = "products_count";
    /**
     * supervisors is a column of this table, while revaluationsupervisors is a separate table with
     * revaluationid and email columns.
     */
    String COLUMN_SUPERVISORS = "supervisors";
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_SENT_TO_API = "senttoapi";
    String COLUMN_REJECT_REASON = "rejectreason";
    String COLUMN_UPDATE_FROM_API = "updatefromapi";
    String COLUMN_ERROR_MESSAGE = "errormessage";
    String COLUMN_IDEMPOTECY_KEY = "idempotencykey";
}
