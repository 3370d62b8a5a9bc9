package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for users in full text search
 */
public interface FTSUserTable {

    String TABLE_USERS = "ftsusers";

    String COLUMN_USER_ID = "user_id";
    String COLUMN_FULLNAME = "fullname";

    /**
     * Id first, then fullname, the same layout as FTSTeamTable.COLUMNS.
     */
    String[] COLUMNS = new String[]{COLUMN_USER_ID, COLUMN_FULLNAME};

}
