package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskDocumentTable {
    String TABLE_TASK_DOCUMENTS = "taskdocuments";

    String COLUMN_TASK_ID = "taskid";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_TASK = "task";
    /**
     * Stored as imglocations here but as imagelocations in TaskResultDocumentTable, so the two are
     * not interchangeable.
     */
    String COLUMN_IMAGE_LOCATIONS = "imglocations";
    String COLUMN_LAST_MODIFIED_DATE = "lastmodifieddate";
    String COLUMN_STATE = "state";
    String COLUMN_ERROR_MESSAGE = "errormessage";
}
