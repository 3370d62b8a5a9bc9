package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface VisitDocumentTable {

    String TABLE_VISIT_DOCUMENT = "visitdocument";

    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_SALES_POINT_ID = "salespointid";
    String COLUMN_VISIT = "visit";
    /**
     * Stored as finish, not visitfinish as the constant name suggests.
     */
    String COLUMN_VISIT_FINISH = "finish";
}
