/*
 * Names the ftsformlistitems table, its five columns and a COLUMNS array.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for form list items in full text search
 */
public interface FTSFormListItemsTable {

    String TABLE_FTS_FORM_LIST_ITEMS = "ftsformlistitems";

    /**
     * Spelled formlistitem_id here, while FormListItemTable uses formlistitemid.
     */
    String COLUMN_FORM_LIST_ITEM_ID = "formlistitem_id";
    String COLUMN_TITLE = "title";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_TAGS = "tags";
    String COLUMN_FIELDS = "fields";

    /**
     * All five columns, in declaration order.
     */
    String[] COLUMNS = new String[]{COLUMN_FORM_LIST_ITEM_ID, COLUMN_TITLE,
            COLUMN_DESCRIPTION, COLUMN_TAGS, COLUMN_FIELDS};

}
