/*
 * Keeps the link rows between a form list item and its sales points in the formlistitemsalespoint
 * table, one row per pair. replaceSalesPointIds reads the stored ids through getSalesPointIds,
 * works out which ids to add and which to drop, and then calls the delete and create methods
 * inside one transaction. Those methods can also be called on their own. Writes go through the
 * writable handle dbw and reads through dbr, both inherited from BaseDao.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormListItemSalesPointTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FormListItemSalesPointDao extends BaseDao implements FormListItemSalesPointTable {

    /**
     * Compiled once in the constructor and reused for every pair, with the item id at index 1 and
     * the sales point id at index 2, in the column order given there.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public FormListItemSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw, "formlistitemsalespoint", new String[] { "formlistitemuniqueid", "salespointid" });
    }

    public void replaceSalesPointIds(String formListItemUniqueId, Collection<String> salesPointIds) {
        // A null or empty request clears the item: every row for it is removed through the IN-list
        // delete, and nothing is inserted.
        if (CollectionUtils.isEmpty(salesPointIds)) {
            deleteSalesPointIds(CollectionUtils.getList(formListItemUniqueId));
            return;
        }
        // Only the difference between the stored and the requested ids is written.
        List<String> oldSalesPointIdList = getSalesPointIds(formListItemUniqueId);
        // Example: stored [A, B] and requested [B, C] give insert [C] and delete [A], and B is
        // left untouched.
        List<String> salesPointIdsToInsert = new ArrayList<String>(salesPointIds);
        salesPointIdsToInsert.removeAll(oldSalesPointIdList);
        List<String> salesPointIdsToDelete = new ArrayList<String>(oldSalesPointIdList);
        salesPointIdsToDelete.removeAll(salesPointIds);
        // The stored ids were read before this transaction. If the delete or the insert throws,
        // setTransactionSuccessful is never reached, so endTransaction rolls back both.
        dbw.beginTransactionNonExclusive();
        try {
            deleteSalesPointIds(formListItemUniqueId, salesPointIdsToDelete);
            createSalesPointIds(formListItemUniqueId, salesPointIdsToInsert);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<String> getSalesPointIds(String formListItemUniqueId) {
        final String query = "SELECT salespointid" +
                " FROM formlistitemsalespoint" +
                " WHERE formlistitemuniqueid = ? ";
        final String[] selectionArgs = new String[]{ formListItemUniqueId };
        final Cursor cursor = dbr.rawQuery(query, selectionArgs);
        final CustomCursorWrapper result = new CustomCursorWrapper(cursor);
        try {
            // Reads column 0, the only selected column, from each row. The wrapper is closed in
            // finally, so the cursor is released even when reading throws.
            return result.getList(0);
        } finally {
            result.close();
        }
    }

    public void createSalesPointIds(String formListItemUniqueId, Collection<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }
        for (String salesPointId : salesPointIds) {
            // Clearing first keeps the previous pair's values from carrying over into this
            // execution.
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, formListItemUniqueId);
            insertOrReplaceStatement.bindString(2, salesPointId);
            insertOrReplaceStatement.execute();
        }
    }

    public void deleteSalesPointIds(Collection<String> formListItemUniqueIds) {
        if (Utils.isCollectionEmpty(formListItemUniqueIds)) {
            return;
        }
        // The item ids are written into the SQL text by prepareListForInQuery rather than passed
        // as bound arguments, so this statement has no placeholders.
        final String queryFormListItemUniqueIds = DataBaseUtils.prepareListForInQuery(formListItemUniqueIds);
        final String query = "DELETE FROM formlistitemsalespoint" +
                " WHERE formlistitemuniqueid IN (" + queryFormListItemUniqueIds + ") ";
        dbw.execSQL(query);
    }

    public void deleteSalesPointIds(String formListItemUniqueId, Collection<String> salesPointIds) {
        if (CollectionUtils.isEmpty(salesPointIds)) {
            return;
        }
        // The sales point ids go into the SQL text, while the single item id is bound below as the
        // only argument.
        final String querySalesPointIds = DataBaseUtils.prepareListForInQuery(salesPointIds);
        final String query = "DELETE FROM formlistitemsalespoint" +
                " WHERE formlistitemuniqueid = ? AND salespointid IN (" + querySalesPointIds + ") ";
        dbw.execSQL(query, new String[] { formListItemUniqueId });
    }
}
