/*
 * Table and column names pairing a team id with a user id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface TeamUsersTable {
    String TABLE_TEAMS_USERS = "team_users";

    String COLUMN_TEAM_ID = "team_id";
    String COLUMN_USER_ID = "user_id";
}
