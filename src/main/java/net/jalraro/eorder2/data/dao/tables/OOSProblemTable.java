/*
 * Names the oosproblem table; its oosreasonid column string matches OOSReasonTable's.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface OOSProblemTable {

    String TABLE_OOS_PROBLEM_TABLE = "oosproblem";

    String COLUMN_OOS_PROBLEM_ID = "oosproblemid";
    String COLUMN_NAME = "name";
    String COLUMN_OOS_REASON_ID = "oosreasonid";
    String COLUMN_POSITION = "position";

}
