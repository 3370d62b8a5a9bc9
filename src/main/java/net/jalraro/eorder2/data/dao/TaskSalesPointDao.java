/*
 * Keeps the link rows between a task id and its sales point ids in tasksalespoints, with insert,
 * lookup by task and bulk delete by task ids.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskSalesPointsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskSalesPointDao extends BaseDao implements TaskSalesPointsTable {

    /**
     * Shared insert-or-replace statement; parameter 1 is taskid and 2 is salespointid.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
            "tasksalespoints", new String[] {
            "taskid",
            "salespointid"
    });

    public TaskSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns early on a null or empty collection; otherwise one row per sales point id is written
     * with the reused statement, and no transaction is opened here, so a caller needing
     * all-or-nothing must hold one.
     */
    public void createSalesPointIdsByTaskId(String taskId, Collection<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }
        for (String salesPointId : salesPointIds) {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, taskId);
            insertOrReplaceStatement.bindString(2, salesPointId);
            insertOrReplaceStatement.execute();
        }
    }

    /**
     * Column 0 of the result is salespointid, which getList reads; the list is built before the
     * finally block closes the wrapper.
     */
    public List<String> getSalesPointIds(String taskId) {
        String sqlQuery = "SELECT salespointid FROM tasksalespoints WHERE taskid = ? ";
        Cursor cursor = dbr.rawQuery(sqlQuery, new String[] {taskId});
        CustomCursorWrapper customCursorWrapper = new CustomCursorWrapper(cursor);
        try {
            return customCursorWrapper.getList(0);
        }
        finally {
            customCursorWrapper.close();
        }
    }

    /**
     * One statement removes every link row of all given task ids; empty input leaves the table
     * untouched.
     */
    public void deleteSalesPointIds(Collection<String> taskIds) {
        if (Utils.isCollectionEmpty(taskIds)) {
            return;
        }
        dbw.execSQL("DELETE FROM tasksalespoints WHERE taskid IN (" + DataBaseUtils.prepareListForInQuery(taskIds)
                + ") ");
    }
}
