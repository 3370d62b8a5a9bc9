/*
 * Names the forms table and its nine columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface FormTable {

    String TABLE_FORMS = "forms";

    /**
     * Stored as form_id with an underscore, while the other form tables use formid.
     */
    String COLUMN_ID = "form_id";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_NAME = "name";
    String COLUMN_FIELDS = "fields";
    String COLUMN_IS_SALES_POINT_IDS = "issalespointids";
    String COLUMN_IS_LISTED = "islisted";
    String COLUMN_ONCE_PER_SALES_POINT = "oncepersalespoint";
    String COLUMN_COMPLETED_SALES_POINT_IDS = "completedsalespointids";
    String COLUMN_EMAILS = "emails";
    
}
