/*
 * Maintains the link table between pos lists and sales points. replaceSalesPointIdsByPosListId
 * reads the current links and works out which ids to add and which to drop, then applies both in
 * one transaction, so unchanged links are not rewritten. The other methods are the read, insert
 * and delete steps it uses, and PosListDao also calls them directly.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PosListSalesPointTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PosListSalesPointDao extends BaseDao implements PosListSalesPointTable {

    /**
     * Compiled once over poslistid and salespointid and reused for each inserted pair.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public PosListSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "poslistsalespoint",
                new String[]{"poslistid", "salespointid"});
    }

    public void replaceSalesPointIdsByPosListId(String posListId, Collection<String> salesPointIds) {
        // An empty set means the pos list keeps no sales points, so all of its link rows are
        // deleted instead of diffed.
        if (CollectionUtils.isEmpty(salesPointIds)) {
            deleteSalesPointIds(CollectionUtils.getList(new String[]{posListId}));
            return;
        }
        // Example: the table holds A and B, and the new set is B and C. added becomes C and
        // deleted becomes A, while B is not touched. This read happens before the transaction
        // starts.
        List<String> salesPointIdsFromDb = getSalesPointIds(posListId);
        List<String> added = new ArrayList<>(salesPointIds);
        added.removeAll(salesPointIdsFromDb);
        List<String> deleted = new ArrayList<>(salesPointIdsFromDb);
        deleted.removeAll(salesPointIds);
        dbw.beginTransactionNonExclusive();
        try {
            deleteSalesPointIds(posListId, deleted);
            createSalesPointIdsByPosListId(posListId, added);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<String> getSalesPointIds(String posListId) {
        String query = "SELECT salespointid" +
                " FROM poslistsalespoint" +
                " WHERE poslistid = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[]{posListId});
        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    public void createSalesPointIdsByPosListId(String posListId, Collection<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }
        for (String salesPointId : salesPointIds) {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, posListId);
            insertOrReplaceStatement.bindString(2, salesPointId);
            insertOrReplaceStatement.execute();
        }
    }

    /**
     * The parameter holds pos list ids, not sales point ids. Every link of each listed pos list is
     * removed.
     */
    public void deleteSalesPointIds(Collection<String> posListIds) {
        if (Utils.isCollectionEmpty(posListIds)) {
            return;
        }
        String query = "DELETE FROM poslistsalespoint" +
                " WHERE poslistid IN (" + DataBaseUtils.prepareListForInQuery(posListIds) + ") ";
        dbw.execSQL(query);
    }

    public void deleteSalesPointIds(String posListId, Collection<String> salesPointIds) {
        if (CollectionUtils.isEmpty(salesPointIds)) {
            return;
        }
        // The pos list id is bound as an argument, while the sales point ids are inlined through
        // prepareListForInQuery.
        String query = "DELETE FROM poslistsalespoint" +
                " WHERE poslistid = ? " +
                "AND salespointid IN (" + DataBaseUtils.prepareListForInQuery(salesPointIds) + ") ";
        dbw.execSQL(query, new String[]{posListId});
    }

}
