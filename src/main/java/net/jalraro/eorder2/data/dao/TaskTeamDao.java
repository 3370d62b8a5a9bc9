/*
 * Maintains task-to-team link rows in task_teams: team ids for one task are inserted in a single
 * transaction, links of a set of tasks are removed with one delete, and the team ids of one task
 * are read back.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.TaskTeamsTable;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskTeamDao extends BaseDao implements TaskTeamsTable {

    private static final String LOG_TAG = TaskTeamDao.class.getSimpleName();

    /**
     * Reused insert-or-replace statement binding task_id at 1 and team_id at 2.
     */
    private final SQLiteStatement insertStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "task_teams",
            new String[] {
            "task_id",
            "team_id"
    });

    public TaskTeamDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * A null or empty task id or team collection writes nothing; otherwise all rows go in one
     * transaction, so if any insert throws, endTransaction rolls back the earlier ones.
     */
    public void createTeamIdsByTaskId(String taskId, Collection<String> teamIds) {
        if (Utils.isStringEmpty(taskId) || Utils.isCollectionEmpty(teamIds)) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            for (String teamId: teamIds) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, taskId);
                insertStatement.bindString(2, teamId);
                insertStatement.execute();
            }
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }

    /**
     * Empty input returns without touching the table; otherwise one DELETE removes the links of
     * all given tasks.
     */
    public void deleteTeamIds(Collection<String> taskIds) {
        if (Utils.isCollectionEmpty(taskIds)) {
            return;
        }
        String query = "DELETE FROM task_teams WHERE task_id IN (" + DataBaseUtils.prepareListForInQuery(taskIds) + ") ";
        dbw.execSQL(query);
    }

    /**
     * Returns null both for a null task id and when the task has no links, never an empty list, so
     * callers must check for null.
     */
    public List<String> getTeamIdsByTaskId(String taskId) {
        if (taskId == null) {
            return null;
        }
        MLog.d(LOG_TAG, "SELECT * FROM task_teams WHERE task_id = ?");
        Cursor cursor = dbw.rawQuery("SELECT * FROM task_teams WHERE task_id = ?", new String[] {taskId});
        try {
            if (cursor.moveToFirst()) {
                List<String> teamIds = new ArrayList<String> ();
                do {
                    // The column is looked up by name because the query selects every column.
                    teamIds.add(cursor.getString(cursor.getColumnIndex("team_id")));
                }
                while (cursor.moveToNext());
                return teamIds;
            }
            return null;
        }
        finally {
            cursor.close();
        }
    }
}
