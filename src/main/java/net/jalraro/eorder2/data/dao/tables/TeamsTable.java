/*
 * Table and column names for teams, each with an id, a name and a description.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface TeamsTable {
    String TABLE_TEAMS = "teams";

    String COLUMN_TEAM_ID = "team_id";
    String COLUMN_NAME = "name";
    String COLUMN_DESCRIPTION = "description";
}
