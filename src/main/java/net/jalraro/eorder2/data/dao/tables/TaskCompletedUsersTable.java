package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskCompletedUsersTable {

    String TABLE_TASK_COMPLETED_USERS = "taskcompletedusers";

    /**
     * Lowercase with no underscores, the same style as TaskCompletedSalesPointsTable.
     */
    String COLUMN_TASK_ID = "taskid";
    String COLUMN_USER_ID = "userid";
}
