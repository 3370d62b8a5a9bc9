/*
 * Names the formfilling table and its six columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormFillingTable {

    String TABLE_FORM_FILLING = "formfilling";

    /**
     * Same string as the table name, formfilling.
     */
    String COLUMN_FORM_FILLING = "formfilling";
    String COLUMN_FORM_FILLING_ID = "formfillingid";
    String COLUMN_FORM_ID = "formid";
    String COLUMN_STATE = "state";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_VISIT_ID = "visitid";
    
}
