/*
 * Names the formscompletedsalespoints table, pairing a form id with a sales point id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormCompletedSalesPointTable {

    String TABLE_FORM_COMPLETED_SALES_POINT = "formscompletedsalespoints";

    String COLUMN_FORM_ID = "formid";
    String COLUMN_SALES_POINT_ID = "salespointid";
    
}
