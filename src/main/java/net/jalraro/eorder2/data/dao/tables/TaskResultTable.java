/*
 * Names the table and columns for task results. Each row ties a result to a task, sales point,
 * visit and user, and stores its values, comment, image URLs, tags and closed, created and updated
 * fields.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskResultTable {
    String TABLE_TASK_RESULTS = "taskresults";

    String COLUMN_TASK_RESULT_ID = "taskresultid";
    String COLUMN_TASK_ID = "taskid";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_CREATED = "created";
    String COLUMN_USER_ID = "userid";
    String COLUMN_VALUE = "value";
    /**
     * COLUMN_VALUE and COLUMN_VALUES are separate columns, value and valueitems, so they must not
     * be swapped.
     */
    String COLUMN_VALUES = "valueitems";
    String COLUMN_COMMENT = "comment";
    String COLUMN_IMAGE_URLS = "imgurls";
    String COLUMN_CLOSED = "closed";
    String COLUMN_USER = "user";
    String COLUMN_UPDATED = "updated";
    String COLUMN_TAGS = "tags";
}
