/*
 * Records which sales points have completed which task, as (taskid, salespointid) rows in
 * taskcompletedsalespoints. updateTaskSalesPointIds syncs the stored set for a task to a given
 * list inside one transaction: it diffs the list against the current rows, inserts what is missing
 * and deletes what is extra, and a null or empty list clears the task. Inserts reuse a statement
 * compiled in the constructor. Deletes build their IN list through prepareListForInQuery.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskCompletedSalesPointsTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.StringUtils;

public class TaskCompletedSalesPointDao extends BaseDao implements TaskCompletedSalesPointsTable {
    private final SQLiteStatement insertStatement;

    public TaskCompletedSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "taskcompletedsalespoints",
                new String[] {
                        "taskid",
                        "salespointid"
                });
    }

    /**
     * An empty taskId does nothing. For example, stored [A, B] and given [B, C] gives add [C] and
     * remove [A], so B is left untouched.
     */
    public void updateTaskSalesPointIds(String taskId, List<String> salesPointIds) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        if (CollectionUtils.isEmpty(salesPointIds)) {
            deleteTaskSalesPointIds(taskId);
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            List<String> taskSalesPointIdsFromDb = getTaskSalesPointIds(taskId);

            // removeAll drops every element also present in the stored list, leaving only ids that
            // need a new row.
            List<String> salesPointToAdd = new ArrayList<>(salesPointIds);
            salesPointToAdd.removeAll(taskSalesPointIdsFromDb);

            List<String> salesPointToRemove = new ArrayList<>(taskSalesPointIdsFromDb);
            salesPointToRemove.removeAll(salesPointIds);

            createTaskSalesPointIds(taskId, salesPointToAdd);
            deleteTaskSalesPointIds(taskId, salesPointToRemove);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Opens no transaction of its own, so each id is a separate insert unless the caller wraps the
     * loop, as updateTaskSalesPointIds does.
     */
    public void createTaskSalesPointIds(String taskId, List<String> salesPointIds) {
        if (CollectionUtils.isEmpty(salesPointIds)) {
            return;
        }

        for (String salesPointId: salesPointIds) {
            insertStatement.clearBindings();

            insertStatement.bindString(1, taskId);
            insertStatement.bindString(2, salesPointId);

            insertStatement.execute();
        }
    }

    public void deleteTaskSalesPointIds(String taskId, List<String> salesPointIds) {
        if (CollectionUtils.isEmpty(salesPointIds)) {
            return;
        }

        // The sales point ids are placed into the SQL text by prepareListForInQuery, while taskId
        // is passed as a bind argument.
        String sql = "DELETE FROM taskcompletedsalespoints" +
                " WHERE taskid = ? AND salespointid IN (" +
                DataBaseUtils.prepareListForInQuery(salesPointIds) + ") ";
        dbw.execSQL(sql, new String[] {taskId});
    }

    /**
     * Returns the sales point ids linked to the task, read from column 0, the only selected
     * column.
     */
    public List<String> getTaskSalesPointIds(String taskId) {
        Cursor cursor = dbr.rawQuery("SELECT salespointid" +
                " FROM taskcompletedsalespoints" +
                " WHERE taskid = ? ",
                new String[]{taskId});
        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Ignores an empty task id and otherwise clears all of that task's rows through the collection
     * overload.
     */
    public void deleteTaskSalesPointIds(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        deleteTaskSalesPointIds(CollectionUtils.getList(new String[]{taskId}));
    }

    public void deleteTaskSalesPointIds(Collection<String> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }

        // Unlike the per-sales-point delete, this one passes no bind arguments: every task id
        // comes from prepareListForInQuery's text.
        String sql = "DELETE FROM taskcompletedsalespoints" +
                " WHERE taskid IN (" +
                DataBaseUtils.prepareListForInQuery(taskIds) + ") ";

        dbw.execSQL(sql);
    }
}
