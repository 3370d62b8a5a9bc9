/*
 * Names a table pairing a form list item unique id with a sales point id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormListItemSalesPointTable {

    String TABLE_FORM_LIST_ITEM_SALES_POINT = "formlistitemsalespoint";

    String COLUMN_FORM_LIST_ITEM_UNIQUE_ID = "formlistitemuniqueid";
    String COLUMN_SALES_POINT_ID = "salespointid";
    
}
