/*
 * Names the table and columns for task result documents. Each row keeps a task result for a sales
 * point with image locations, a location, a last-modified time, a state and an error message.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskResultDocumentTable {

    String TABLE_TASK_RESULT_DOCUMENTS = "taskresultdocuments";

    String COLUMN_TASK_RESULT_ID = "taskresultid";
    String COLUMN_TASK_RESULT = "taskresult";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_IMAGE_LOCATIONS = "imagelocations";
    String COLUMN_LOCATION = "location";
    /**
     * The column string here is lastmodified, while TaskDocumentTable spells it lastmodifieddate,
     * so each table must use its own constant.
     */
    String COLUMN_LAST_MODIFIED_DATE = "lastmodified";
    String COLUMN_STATE = "state";
    String COLUMN_ERROR_MESSAGE = "errormessage";
}
