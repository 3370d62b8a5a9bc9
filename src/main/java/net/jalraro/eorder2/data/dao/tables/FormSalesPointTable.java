/*
 * Names the formsalespoints table, pairing a sales point id with a form id.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormSalesPointTable {

    String TABLE_FORM_SALESPOINTS = "formsalespoints";

    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_FORM_ID = "formid";

}
