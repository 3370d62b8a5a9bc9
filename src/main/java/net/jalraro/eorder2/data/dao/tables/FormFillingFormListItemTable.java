/*
 * Names a table pairing a form list item id with a form filling id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormFillingFormListItemTable {

    String TABLE_FORM_FILLING_FORM_LIST_ITEM = "formfillingformlistitem";

    String COLUMN_FORM_LIST_ITEM_ID = "formlistitemid";
    String COLUMN_FORM_FILLING_ID = "formfillingid";
    
}
