package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface UserLocationsTable {
    String TABLE_USER_LOCATIONS = "user_locations";

    /**
     * Only one column name is declared for this table.
     */
    String COLUMN_LOCATION = "location";
}
