package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskCompletedSalesPointsTable {

    /**
     * The table name is one lowercase word with no underscores.
     */
    String TABLE_TASK_COMPLETED_SALES_POINTS = "taskcompletedsalespoints";

    String COLUMN_TASK_ID = "taskid";
    String COLUMN_SALES_POINT_ID = "salespointid";
}
