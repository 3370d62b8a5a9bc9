/*
 * Names a table pairing a form list item unique id with a pos list id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormListItemPosListTable {

    String TABLE_FORM_LIST_ITEM_POS_LIST = "formlistitemposlist";

    String COLUMN_FORM_LIST_ITEM_UNIQUE_ID = "formlistitemuniqueid";
    String COLUMN_POS_LIST_ID = "poslistid";
    
}
