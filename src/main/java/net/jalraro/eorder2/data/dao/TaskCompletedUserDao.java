/*
 * Keeps the set of users who completed a task in the taskcompletedusers table, one row per task
 * and user pair. updateCompletedUserIds reads the stored pairs through getCompletedUserIds and
 * works out which users to add and which to drop. It then applies both changes through
 * createCompletedUserIds and the two-argument delete, inside one write transaction. The
 * one-argument delete wraps a single task id into the collection form, which removes every row for
 * the given tasks. Inserts reuse one precompiled statement held for the life of the object.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskCompletedUsersTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.StringUtils;

public class TaskCompletedUserDao extends BaseDao implements TaskCompletedUsersTable {
    private static final String LOG_TAG = TaskTeamDao.class.getSimpleName();
    /**
     * Precompiled insert for (taskid, userid), shared by every call, so each use must clear and
     * rebind both parameters before executing.
     */
    private final SQLiteStatement insertStatement = DataBaseUtils.makeInsertStatement(dbw, "taskcompletedusers", new String[]{"taskid", "userid"});

    public TaskCompletedUserDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * An empty task id makes this a no-op. A null or empty user list clears all completed users of
     * the task instead of comparing lists.
     */
    public void updateCompletedUserIds(String taskId, List<String> userIds) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        if (CollectionUtils.isEmpty(userIds)) {
            deleteCompletedUserIds(taskId);
            return;
        }

        dbw.beginTransactionNonExclusive();
        // Reading and writing in the same transaction keeps the comparison consistent with the
        // rows it changes. Example: stored [a, b] and new [b, c] give usersToAdd [c] and
        // usersToRemove [a].
        try {
            List<String> completedUserIds = getCompletedUserIds(taskId);
            List<String> usersToAdd = new ArrayList<>(userIds);
            usersToAdd.removeAll(completedUserIds);

            List<String> usersToRemove = new ArrayList<>(completedUserIds);
            usersToRemove.removeAll(userIds);

            createCompletedUserIds(taskId, usersToAdd);
            deleteCompletedUserIds(taskId, usersToRemove);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void createCompletedUserIds(String taskId, List<String> completedUserIds) {
        if (CollectionUtils.isEmpty(completedUserIds)) {
            return;
        }

        // Duplicate ids in the list stay in it, and each one is inserted.
        for (String userId : completedUserIds) {
            insertStatement.clearBindings();
            insertStatement.bindString(1, taskId);
            insertStatement.bindString(2, userId);
            insertStatement.execute();
        }
    }

    public void deleteCompletedUserIds(String taskId, List<String> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        // The user ids are spliced into the IN list by DataBaseUtils, while only the task id is
        // passed as a bound argument.
        String query = "DELETE FROM taskcompletedusers WHERE taskid = ? AND userid IN ("
                + DataBaseUtils.prepareListForInQuery(userIds) + ") ";

        dbw.execSQL(query, new String[]{taskId});
    }

    public List<String> getCompletedUserIds(String taskId) {
        String query = "SELECT userid FROM taskcompletedusers WHERE taskid = ? ";

        Cursor cursor = dbr.rawQuery(query, new String[]{taskId});
        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
        try {
            // Collects column 0 of every row. The wrapper is closed in finally even if reading
            // fails.
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    public void deleteCompletedUserIds(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        deleteCompletedUserIds(CollectionUtils.getList(new String[]{taskId}));
    }

    public void deleteCompletedUserIds(Collection<String> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }

        String query = "DELETE FROM taskcompletedusers WHERE taskid IN ("
                + DataBaseUtils.prepareListForInQuery(taskIds) + ") ";

        dbw.execSQL(query);
    }
}
