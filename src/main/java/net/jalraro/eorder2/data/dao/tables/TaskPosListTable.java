package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskPosListTable {
    String TABLE_TASK_POS_LIST = "taskposlist";

    String COLUMN_TASK_ID = "taskid";
    /**
     * Each row pairs a task id with a POS list id.
     */
    String COLUMN_POS_LIST_ID = "poslistid";
}
