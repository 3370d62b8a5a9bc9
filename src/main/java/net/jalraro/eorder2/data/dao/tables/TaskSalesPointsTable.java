package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskSalesPointsTable {
    /**
     * The constant says TASKS, but the table string is tasksalespoints.
     */
    String TABLE_TASKS_SALES_POINTS = "tasksalespoints";

    String COLUMN_TASK_ID = "taskid";
    String COLUMN_SALES_POINT_ID = "salespointid";
}
