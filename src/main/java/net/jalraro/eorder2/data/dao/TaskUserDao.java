/*
 * Maintains task-to-user link rows in task_users: user ids for one task are inserted in a single
 * transaction, links of a set of tasks are removed with one delete, and the user ids of one task
 * are read back.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.TaskUsersTable;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskUserDao extends BaseDao implements TaskUsersTable {

    private static final String LOG_TAG = TaskUserDao.class.getSimpleName();

    /**
     * Reused insert-or-replace statement; task_id is parameter 1 and user_id parameter 2.
     */
    private final SQLiteStatement insertStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "task_users",
            new String[] {
            "task_id",
            "user_id"
    });

    public TaskUserDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Skips a null or empty task id and a null or empty user collection; the loop runs inside one
     * transaction, so if any insert throws, endTransaction rolls back the earlier ones.
     */
    public void createUserIdsByTaskId(String taskId, Collection<String> userIds) {
        if (Utils.isStringEmpty(taskId) || Utils.isCollectionEmpty(userIds)) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            for (String userId: userIds) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, taskId);
                insertStatement.bindString(2, userId);
                insertStatement.execute();
            }
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }

    /**
     * Empty input returns early; otherwise a single DELETE clears the links of every given task.
     */
    public void deleteUserIds(Collection<String> taskIds) {
        if (Utils.isCollectionEmpty(taskIds)) {
            return;
        }
        String query = "DELETE FROM task_users WHERE task_id IN (" + DataBaseUtils.prepareListForInQuery(taskIds) + ") ";
        dbw.execSQL(query);
    }

    /**
     * Returns null both for a null task id and when no links exist, never an empty list, so
     * callers must handle null.
     */
    public List<String> getUserIdsByTaskId(String taskId) {
        if (taskId == null) {
            return null;
        }
        MLog.d(LOG_TAG, "SELECT * FROM task_users WHERE task_id = ?");
        Cursor cursor = dbw.rawQuery("SELECT * FROM task_users WHERE task_id = ?", new String[] {taskId});
        try {
            if (cursor.moveToFirst()) {
                List<String> userIds = new ArrayList<String> ();
                do {
                    // Looked up by name since SELECT * returns every column of the row.
                    userIds.add(cursor.getString(cursor.getColumnIndex("user_id")));
                }
                while (cursor.moveToNext());
                return userIds;
            }
            return null;
        }
        finally {
            cursor.close();
        }
    }
}
