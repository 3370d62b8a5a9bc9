/*
 * Table and column names pairing a task id with a user id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface TaskUsersTable {
    String TABLE_TASK_USERS = "task_users";

    String COLUMN_TASK_ID = "task_id";
    String COLUMN_USER_ID = "user_id";
}
