/*
 * Writes the rows that link a form to its sales points in formsalespoints, and deletes them.
 * Inserts reuse one compiled plain INSERT statement, and a delete removes every link of the given
 * forms at once.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.Collection;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.FormSalesPointTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FormSalesPointDao extends BaseDao implements FormSalesPointTable {

    private final SQLiteStatement insertStatement;

    public FormSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(
                dbw, "formsalespoints", new String[] { "formid", "salespointid" });
    }

    /**
     * No transaction is opened here, so each row is a separate write unless the caller already
     * holds a transaction. Null or empty input writes nothing.
     */
    public void insertFormSalesPoints(String formId, Collection<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }
        for (String curSalesPointId : salesPointIds) {
            // Clearing before binding keeps the previous row's values from being reused.
            insertStatement.clearBindings();
            insertStatement.bindString(1, formId);
            insertStatement.bindString(2, curSalesPointId);
            insertStatement.execute();
        }
    }

    public void deleteFormSalesPoints(Collection<String> formIds) {
        if (Utils.isCollectionEmpty(formIds)) {
            return;
        }
        final String queryFormIds = DataBaseUtils.prepareListForInQuery(formIds);
        // The form ids are written into the IN-list text by prepareListForInQuery instead of being
        // bound as arguments.
        final String query = "DELETE FROM formsalespoints WHERE formid IN (" + queryFormIds + ") ";
        dbw.execSQL(query);
    }
}
