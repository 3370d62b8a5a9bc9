/*
 * Names a table with columns for a form list item unique id, a field id, a form id and a value.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormListItemFieldTable {

    String TABLE_FORM_LIST_ITEM_FIELD = "formlistitemflieds";

    String COLUMN_FORM_LIST_ITEM_UNIQUE_ID = "formlistitemuniqueid";
    String COLUMN_FIELD_ID = "fieldid";
    String COLUMN_FORM_ID = "formid";
    String COLUMN_VALUE = "value";
}
