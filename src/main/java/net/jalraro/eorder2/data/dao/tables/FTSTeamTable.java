package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for teams in full text search
 */
public interface FTSTeamTable {

    String TABLE_TEAMS = "ftsteams";

    String COLUMN_TEAM_ID = "team_id";
    String COLUMN_NAME = "name";

    /**
     * Id first, then name, matching declaration order.
     */
    String[] COLUMNS = new String[]{COLUMN_TEAM_ID, COLUMN_NAME};
}
