/*
 * Stores pos list rows and keeps their sales point links in step through PosListSalesPointDao.
 * insertOrReplace splits the incoming entries by their deleted value. Ids of deleted entries are
 * removed from both tables. The remaining entries are written with the compiled statement, and
 * their sales point links are then diffed against the stored ones.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.PosListTable;
import net.jalraro.eorder2.entity.data.PosList;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.PosListUtils;

public class PosListDao extends BaseDao implements PosListTable, InsertOrReplaceItems<PosList> {

    /**
     * Compiled once and reused for every row. clearBindings before each use drops the values left
     * from the previous row.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    private final PosListSalesPointDao posListSalesPointDao;

    public PosListDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "poslist",
                new String[]{"poslistid", "divisionid"});
        posListSalesPointDao = dbHelper.getPosListSalesPointDao();
    }

    /*
     * You should prohibit using of this method in UI Thread
     */
    @Override
    public void insertOrReplace(List<PosList> posLists) {
        if (CollectionUtils.isEmpty(posLists)) {
            return;
        }
        List<String> posListIdsForDel = PosListUtils.getIds(EntityUtils.filterEntitiesByDeletedValue(posLists, true));
        List<PosList> activePosLists = EntityUtils.filterEntitiesByDeletedValue(posLists, false);
        // Deletions run before the writes inside one transaction. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back both tables' changes together.
        dbw.beginTransactionNonExclusive();
        try {
            deletePosLists(posListIdsForDel);
            posListSalesPointDao.deleteSalesPointIds(posListIdsForDel);
            for (PosList posList : activePosLists) {
                insertOrReplaceStatement.clearBindings();
                // bindString rejects null, so posListId and divisionId must be set. Bind indexes 1
                // and 2 follow the column order given in the constructor.
                insertOrReplaceStatement.bindString(1, posList.posListId);
                insertOrReplaceStatement.bindString(2, posList.divisionId);
                insertOrReplaceStatement.execute();
                posListSalesPointDao.replaceSalesPointIdsByPosListId(posList.posListId, posList.salesPointIds);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Removes only poslist rows; links in poslistsalespoint are left to the caller, which is why
     * insertOrReplace also calls deleteSalesPointIds. An empty collection returns without running
     * SQL.
     */
    public void deletePosLists(Collection<String> posListIds) {
        if (CollectionUtils.isEmpty(posListIds)) {
            return;
        }
        String query = "DELETE FROM poslist" +
                " WHERE poslistid IN (" + DataBaseUtils.prepareListForInQuery(posListIds) + ") ";
        dbw.execSQL(query);
    }

}
