/*
 * Table and column names pairing a task id with a team id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface TaskTeamsTable {
    String TABLE_TASK_TEAMS = "task_teams";

    String COLUMN_TASK_ID = "task_id";
    String COLUMN_TEAM_ID = "team_id";
}
