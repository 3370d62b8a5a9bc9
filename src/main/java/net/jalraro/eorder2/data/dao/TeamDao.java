/*
 * Stores teams in the teams table and keeps their member links and full-text index in step.
 * insertOrReplace splits the incoming list by the deleted flag: flagged teams are removed with
 * their user links, the others are written along with their user ids through TeamUserDao, and the
 * whole list then goes to the FTS team dao, all in one transaction. Reads build Team objects from
 * the teams table and fill each one's user ids with a further query per team.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.TeamsCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TeamsTable;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.Utils;

public class TeamDao extends BaseDao implements TeamsTable, InsertOrReplaceItems<Team> {

    private static final String LOG_TAG = TeamDao.class.getSimpleName();

    /**
     * The order of these names sets the bind positions: team_id 1, name 2, description 3.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = {
            "team_id",
            "name",
            "description"
    };

    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw,
            "teams",
            COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT
    );

    /**
     * Compiled once and reused by deleteTeams for each team id.
     */
    private final SQLiteStatement deleteStatement = dbw.compileStatement(
            "DELETE FROM teams WHERE team_id = ?"
    );

    /**
     * Taken from DbHelper once at construction and reused for both link writes and link reads.
     */
    private final TeamUserDao teamUserDao;

    public TeamDao(DbHelper dbHelper) {
        super(dbHelper);
        teamUserDao = dbHelper.getTeamUsersDao();
    }

    /**
     * Null or empty input returns before any transaction opens.
     */
    @Override
    public void insertOrReplace(List<Team> teams) {
        if (Utils.isCollectionEmpty(teams)) {
            return;
        }

        // Deleted teams are gathered first so they are removed before the remaining teams are
        // written.
        List<Team> teamsToBeDeleted = EntityUtils.filterEntitiesByDeletedValue(teams, true);

        dbw.beginTransactionNonExclusive();
        try {
            deleteTeams(teamsToBeDeleted);

            for (Team team : teams) {
                if (team.deleted) {
                    // Teams flagged deleted were handled above and are not inserted again.
                    continue;
                }
                insertOrReplaceStatement.clearBindings();
                // bindString rejects null, so team id, name and description must all be non-null
                // here.
                insertOrReplaceStatement.bindString(1, team.getTeamid());
                insertOrReplaceStatement.bindString(2, team.getName());
                insertOrReplaceStatement.bindString(3, team.getDescription());

                insertOrReplaceStatement.execute();

                // Adds the team's user links; TeamUserDao opens a nested transaction, which
                // commits only with this outer one.
                teamUserDao.insertOrReplace(team.getTeamid(), team.getUserIds());
            }

            // Receives the full list, deleted teams included.
            dbHelper.getFtsTeamDao().insertOrReplace(teams);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<Team> getAllTeams() {
        return getAllTeamsByQuery(null);
    }

    /**
     * With a null query all teams are read; otherwise the text is de-accented, given the FTS
     * wildcard and matched against the name column of ftsteams, keeping only teams whose id
     * appears there. GROUP BY name keeps one row per distinct name, so two teams both named
     * "North" come back as one. Returns an empty list, not null, when nothing matches.
     */
    public List<Team> getAllTeamsByQuery(String query) {
        String sql = "SELECT * FROM teams";

        List<String> selectionArgs = new ArrayList<String>();

        if (query != null) {
            sql += " WHERE team_id IN (SELECT team_id FROM ftsteams WHERE name MATCH ? )";
            selectionArgs.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(query)));
        }

        sql += " GROUP BY name";

        MLog.d(LOG_TAG, sql);

        Cursor cursor = dbr.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
        TeamsCursorWrapper teamsCursorWrapper = new TeamsCursorWrapper(cursor);
        try {
            if (teamsCursorWrapper.moveToFirst()) {
                List<Team> teams = new ArrayList<>();
                do {
                    Team team = new Team();
                    team.setTeamid(teamsCursorWrapper.getTeamId());
                    team.setName(teamsCursorWrapper.getName());
                    team.setDescription(teamsCursorWrapper.getDescription());
                    // One extra query per team loads its user ids.
                    team.setUserIds(teamUserDao.getUserIds(team.getTeamid()));
                    teams.add(team);
                } while (teamsCursorWrapper.moveToNext());
                return teams;
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            teamsCursorWrapper.close();
            cursor.close();
        }
    }

    /**
     * Reads the teams whose ids appear in an IN list built from teamIds; returns an empty list
     * when none are found and loads each team's user ids as getAllTeamsByQuery does.
     */
    public List<Team> getTeamsByIds(List<String> teamIds) {
        String sql = "SELECT * FROM teams WHERE team_id IN("
                + DataBaseUtils.prepareListForInQuery(teamIds) + ")";

        MLog.d(LOG_TAG, sql);

        Cursor cursor = dbr.rawQuery(sql, null);
        TeamsCursorWrapper teamsCursorWrapper = new TeamsCursorWrapper(cursor);

        try {
            if (teamsCursorWrapper.moveToFirst()) {
                List<Team> teams = new ArrayList<>();
                do {
                    Team team = new Team();
                    team.setTeamid(teamsCursorWrapper.getTeamId());
                    team.setName(teamsCursorWrapper.getName());
                    team.setDescription(teamsCursorWrapper.getDescription());
                    team.setUserIds(teamUserDao.getUserIds(team.getTeamid()));
                    teams.add(team);
                } while (teamsCursorWrapper.moveToNext());
                return teams;
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            teamsCursorWrapper.close();
            cursor.close();
        }
    }

    /**
     * Wraps one team in a list so it follows the same deleted-flag handling and transaction as the
     * batch path.
     */
    public void insertOrReplace(Team team) {
        List<Team> teams = new ArrayList<Team>(1);
        teams.add(team);
        insertOrReplace(teams);
    }

    /**
     * Opens no transaction itself; when called from insertOrReplace it runs inside that method's
     * transaction. User links are removed before the team rows.
     */
    public void deleteTeams(Collection<Team> teams) {
        if (Utils.isCollectionEmpty(teams)) {
            return;
        }

        dbHelper.getTeamUsersDao().deleteTeamUsers(teams);

        for (Team team : teams) {
            deleteStatement.clearBindings();
            deleteStatement.bindString(1, team.getTeamid());
            deleteStatement.execute();
        }
    }
}
