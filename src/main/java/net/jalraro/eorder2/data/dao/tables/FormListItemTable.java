/*
 * Names the formlistitem table and its fourteen columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormListItemTable {

    String TABLE_FORM_LIST_ITEM = "formlistitem";

    String COLUMN_FORM_LIST_ITEM_ID = "formlistitemid";
    String COLUMN_FORM_ID = "formid";
    /**
     * Separate from formlistitemid above; the pos list, sales point and field tables use this
     * unique id column name.
     */
    String COLUMN_FORM_LIST_ITEM_UNIQUE_ID = "formlistitemuniqueid";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_TAGS = "tags";
    String COLUMN_TITLE = "title";
    String COLUMN_CATEGORY_ITEMS = "categoryitems";
    String COLUMN_DEFAULT_VALUES = "defaultvalues";
    String COLUMN_IS_POS_LIST_IDS = "isposlistids";
    /**
     * Uses the same string as FormTable.COLUMN_IS_SALES_POINT_IDS.
     */
    String COLUMN_IS_SALES_POINT_IDS = "issalespointids";
    String COLUMN_DATE_FROM = "datefrom";
    String COLUMN_DATE_TO = "dateto";
    String COLUMN_POSITION = "position";
    String COLUMN_MANDATORY = "mandatory";
    
}
