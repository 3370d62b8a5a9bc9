/*
 * Stores the links between sales points and tag ids in salespointtags. It uses an insert statement
 * and a delete-by-sales-point statement, both compiled once in the constructor and reused.
 * Creation inserts one row per tag inside a single transaction. Deletion removes every tag row of
 * a sales point at once.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.SalesPointTagTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class SalesPointTagDao extends BaseDao implements SalesPointTagTable {
    private static final String LOG_TAG = SalesPointTagDao.class.getSimpleName();

    private final SQLiteStatement insertStatement;
    private final SQLiteStatement deleteStatement;

    public SalesPointTagDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "salespointtags", new String[]{"salespointid", "tagid"});
        deleteStatement = dbw.compileStatement("DELETE FROM salespointtags WHERE salespointid = ?");
    }

    /**
     * Counts tag rows across all sales points, not for one sales point.
     */
    public int getCount() {
        return DataBaseUtils.readIntValue(dbr, "SELECT COUNT(1) FROM salespointtags", null);
    }

    public void createSalesPointTagsForSalesPointId(String salesPointId, List<String> tagIds) {
        // Writes nothing when the sales point id or the tag list is empty. Otherwise each tag id
        // becomes its own row, and an exception before setTransactionSuccessful rolls back every
        // insert made so far.
        if (Utils.isStringEmpty(salesPointId) || Utils.isCollectionEmpty(tagIds)) return;
        dbw.beginTransactionNonExclusive();
        try {
            for (String tagId : tagIds) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, salesPointId);
                insertStatement.bindString(2, tagId);

                insertStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Runs one delete per id with no transaction of its own and no empty check, so a null list
     * throws NullPointerException.
     */
    public void deleteSalesPointTagsBySalesPointIds(List<String> salesPointIds) {
        for (String id : salesPointIds) {
            deleteSalesPointTagsBySalesPointId(id);
        }
    }

    /**
     * Removes all tag rows for this sales point. The cleared bindings ensure only the new id is
     * bound.
     */
    public void deleteSalesPointTagsBySalesPointId(String id) {
        deleteStatement.clearBindings();
        deleteStatement.bindString(1, id);
        deleteStatement.execute();
    }
}
