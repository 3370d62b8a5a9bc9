/*
 * Names the revaluationsupervisors table with its revaluationid and email columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface RevaluationSupervisorTable {

    String TABLE_REVALUATION_SUPERVISORS = "revaluationsupervisors";

    String COLUMN_REVALUATION_ID = "revaluationid";
    String COLUMN_EMAIL = "email";

}
