/*
 * Names the table and columns for survey documents. Each row holds a form and its answers, tied to
 * a sales point, division and visit, with a creation time, state, location and error message.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface SurveyDocumentTable {

    String TABLE_SURVEY_DOCUMENTS = "survey_documents";

    String COLUMN_DOCUMENT_ID = "document_id";
    String COLUMN_CREATED = "created";
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    /**
     * The column strings mix styles, for example salespoint_id and divisionid, so copy each
     * literal rather than deriving it from the constant name.
     */
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_FORM_ID = "form_id";
    String COLUMN_FORM = "form";
    String COLUMN_ANSWERS = "answers";
    String COLUMN_DOCUMENT_STATE = "document_state";
    String COLUMN_LOCATION = "location";
    String COLUMN_ERROR_MESSAGE = "errormessage";
}
