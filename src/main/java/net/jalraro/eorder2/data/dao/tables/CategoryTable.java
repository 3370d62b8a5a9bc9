/*
 * Names the categories table, its five columns and a COLUMNS array of them.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for categories (not catalogs)
 */
public interface CategoryTable {

    String TABLE_CATEGORY = "categories";

    String COLUMN_CATEGORY_ID = "category_id";
    String COLUMN_PARENT_ID = "parent_id";
    String COLUMN_CATEGORY_NAME = "name";
    String COLUMN_POSITION = "position";
    String COLUMN_GROUP_ID = "group_id";

    /**
     * Lists all five column constants in the order declared above, so a new column appears here
     * only if it is added by hand.
     */
    String[] COLUMNS = new String[]{COLUMN_CATEGORY_ID, COLUMN_PARENT_ID,
            COLUMN_CATEGORY_NAME, COLUMN_POSITION, COLUMN_GROUP_ID};
}
