/*
 * Keeps the team_users link rows between a team id and its user ids, with a transactional batch
 * insert, lookup of one team's user ids and removal of every link of a set of teams. TeamDao
 * drives it when teams are saved, read or deleted.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TeamUsersTable;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class TeamUserDao extends BaseDao implements TeamUsersTable {

    private static final String LOG_TAG = TeamUserDao.class.getSimpleName();

    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = {
            "team_id",
            "user_id"
    };

    /**
     * Shared insert-or-replace statement; team_id binds at 1 and user_id at 2.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw,
            "team_users",
            COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT
    );

    /**
     * Compiled once and reused for each team in deleteTeamUsers.
     */
    private final SQLiteStatement deleteStatement = dbw.compileStatement(
            "DELETE FROM team_users WHERE team_id = ?"
    );

    public TeamUserDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * A null or empty team id writes nothing. userIds is iterated directly, so it must not be
     * null, and an empty list commits an empty transaction. When called from
     * TeamDao.insertOrReplace this transaction nests inside the caller's and commits only with it.
     */
    public void insertOrReplace(String teamId, List<String> userIds) {
        if (teamId == null || teamId.isEmpty()) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            for (String userId : userIds) {
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, teamId);
                insertOrReplaceStatement.bindString(2, userId);
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Column 0 of the result holds user_id, which getList reads before the finally block closes
     * the wrapper and cursor.
     */
    public List<String> getUserIds(String teamId) {
        MLog.d(LOG_TAG, "SELECT user_id FROM team_users WHERE team_id = ? ");
        Cursor cursor = dbr.rawQuery("SELECT user_id FROM team_users WHERE team_id = ? ", new String[]{teamId});
        CustomCursorWrapper customCursorWrapper = new CustomCursorWrapper(cursor);
        try {
            return customCursorWrapper.getList(0);
        } finally {
            customCursorWrapper.close();
            cursor.close();
        }
    }

    /**
     * Null or empty input returns early; no transaction is opened here, so the deletes share
     * whatever transaction the caller holds.
     */
    public void deleteTeamUsers(Collection<Team> teams) {
        if (Utils.isCollectionEmpty(teams)) {
            return;
        }

        // removes every user link of each team
        for (Team team : teams) {
            deleteStatement.clearBindings();
            deleteStatement.bindString(1, team.getTeamid());
            deleteStatement.execute();
        }
    }
}
