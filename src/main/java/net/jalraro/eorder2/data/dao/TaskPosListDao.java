/*
 * Maintains the link table taskposlist between a task and its pos list ids. replacePosListIds
 * makes the stored ids for a task match a given collection. It reads the current ids with
 * getPosListIds, works out the ids to delete and to insert, then applies both in one write
 * transaction. A null or empty collection removes every link of the task instead.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskPosListTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskPosListDao extends BaseDao implements TaskPosListTable {
    /**
     * Reused insert-or-replace for (taskid, poslistid); each use clears and rebinds both
     * parameters.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "taskposlist", new String[]{"taskid", "poslistid"});

    public TaskPosListDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void replacePosListIds(String taskId, Collection<String> posListIds) {
        if (CollectionUtils.isEmpty(posListIds)) {
            deletePosListIds(CollectionUtils.getList(new String[]{taskId}));
            return;
        }

        // The current ids are read before the transaction begins. Example: stored [p1, p2] and
        // given [p2, p3] give idsToInsert [p3] and idsToDelete [p1].
        List<String> dbPosListIds = getPosListIds(taskId);
        List<String> idsToInsert = new ArrayList<>(posListIds);
        idsToInsert.removeAll(dbPosListIds);
        List<String> idsToDelete = new ArrayList<>(dbPosListIds);
        idsToDelete.removeAll(posListIds);

        dbw.beginTransactionNonExclusive();
        try {
            // Deletes run before inserts within the same transaction.
            deletePosListIds(taskId, idsToDelete);
            createPosListIds(taskId, idsToInsert);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<String> getPosListIds(String taskId) {
        String query = "SELECT poslistid FROM taskposlist WHERE taskid = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[]{taskId});
        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    public void createPosListIds(String taskId, Collection<String> posListIds) {
        if (Utils.isCollectionEmpty(posListIds)) {
            return;
        }
        for (String posListId : posListIds) {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, taskId);
            insertOrReplaceStatement.bindString(2, posListId);
            insertOrReplaceStatement.execute();
        }
    }

    public void deletePosListIds(Collection<String> taskIds) {
        if (Utils.isCollectionEmpty(taskIds)) {
            return;
        }
        String query = "DELETE FROM taskposlist WHERE taskid IN ("
                + DataBaseUtils.prepareListForInQuery(taskIds) + ") ";

        dbw.execSQL(query);
    }

    public void deletePosListIds(String taskId, Collection<String> posListIds) {
        if (CollectionUtils.isEmpty(posListIds)) {
            return;
        }

        // The task id is bound as an argument while the pos list ids are spliced into the IN list.
        String query = "DELETE FROM taskposlist WHERE taskid = ? AND poslistid IN ("
                + DataBaseUtils.prepareListForInQuery(posListIds) + ") ";

        dbw.execSQL(query, new String[]{taskId});
    }
}
