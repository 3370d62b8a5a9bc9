package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface UserTurnoverTable {

    String TABLE_USER_TURNOVER = "userturnover";

    /**
     * COLUMN_ID maps to userturnoverid, not a bare id.
     */
    String COLUMN_ID = "userturnoverid";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_CHANNEL_ID = "channelid";
    String COLUMN_DATE = "date";
    String COLUMN_TURNOVER = "turnover";
    /**
     * A separate column from turnover, holding the amount without VAT.
     */
    String COLUMN_TURNOVER_WITHOUT_VAT = "turnoverwithoutvat";
    String COLUMN_UPDATED = "updated";
}
