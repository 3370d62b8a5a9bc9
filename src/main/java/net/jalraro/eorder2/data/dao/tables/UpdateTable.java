/*
 * Names the table that keeps an updated_inc counter for each entity type.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface UpdateTable {
    public static final String TABLE_UPDATES = "updates";
    /**
     * The entity type is stored in a column literally called name.
     */
    public static final String COLUMN_ENTITY_TYPE = "name";
    public static final String COLUMN_UPDATED_INC = "updated_inc";

    /**
     * The entity type comes first and the counter second, so a cursor read through this projection
     * has them at indexes 0 and 1.
     */
    public static final String[] COLUMNS = {COLUMN_ENTITY_TYPE, COLUMN_UPDATED_INC};

}
