/*
 * Keeps the supervisor emails of each revaluation in revaluationsupervisors, one row per
 * revaluation id and email, written through a single precompiled insert-or-replace statement.
 * RevaluationDocumentDao first deletes a revaluation's rows and then inserts its current list, so
 * the stored rows follow the latest list.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.RevaluationSupervisorTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class RevaluationSupervisorDao extends BaseDao implements RevaluationSupervisorTable {

    /*Statements*/

    private final SQLiteStatement insertOrReplaceStatement;

    public RevaluationSupervisorDao(DbHelper dbh) {
        super(dbh);
        // compile statements
        this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "revaluationsupervisors",
                new String[]{"revaluationid", "email"});
    }

    public void insertOrReplace(String revaluationId, List<String> supervisors) {
        // A null or empty list writes nothing and opens no transaction.
        if (Utils.isCollectionEmpty(supervisors)) return;

        dbw.beginTransactionNonExclusive();
        try {
            for (String supervisor : supervisors) {
                // Each email becomes its own row, and all rows of the loop commit together.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, revaluationId);
                insertOrReplaceStatement.bindString(2, supervisor);
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteRevaluationsSupervisors(Collection<String> revaluationIds) {
        // Null or empty input returns without executing. The ids are inlined into the SQL text by
        // prepareListForInQuery.
        if (Utils.isCollectionEmpty(revaluationIds)) return;

        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder str = new StringBuilder();
        str.append("DELETE FROM ").append("revaluationsupervisors");
        str.append(" WHERE revaluationid IN (" + DataBaseUtils.prepareListForInQuery(revaluationIds) + ") ");
        String query = str.toString();

        dbw.execSQL(query);
    }
}
