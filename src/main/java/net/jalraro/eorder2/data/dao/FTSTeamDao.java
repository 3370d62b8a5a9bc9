/*
 * Mirrors team names into the ftsteams table. In one transaction insertOrReplace deletes the rows
 * of teams flagged deleted, through deleteTeamsByIds, and then insert-or-replaces one row per
 * remaining team. It reuses a statement compiled once in the constructor.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSTeamTable;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.TeamUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSTeamDao extends BaseDao implements FTSTeamTable, InsertOrReplaceItems<Team> {

	private static final String DELETE_BY_TEAM_IDS_IN_QUERY = "DELETE FROM ftsteams WHERE team_id IN (%s)";
	private final SQLiteStatement insertOrReplaceStatement;

	public FTSTeamDao(DbHelper helper) {
		super(helper);
		this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftsteams", COLUMNS);
	}

	/**
	 * Returns a fresh DAO on every call, each with its own compiled statement.
	 */
	public static FTSTeamDao getInstance(DbHelper helper) {
		return new FTSTeamDao(helper);
	}

	@Override
	public void insertOrReplace(List<Team> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {
			// Deletion precedes insertion in the same transaction, so a non-deleted duplicate of a
			// deleted team id still ends up stored.
			deleteTeamsByIds(TeamUtils.getIds(Entity.filterEntitiesByDeletedValue(items, true)));

			for (Team team : items) {
				if (!team.deleted) {

					insertOrReplaceStatement.clearBindings();

					// String.valueOf turns the id into text for bindString, so an id of 42 is
					// stored as "42".
					insertOrReplaceStatement.bindString(1, String.valueOf(team.getTeamid()));

					// After clearBindings a null name leaves column 2 NULL instead of the previous
					// team's name.
					if (team.getName() != null) {
						insertOrReplaceStatement.bindString(2, Utils.deAccent(team.getName()));
					}

					insertOrReplaceStatement.execute();

				}
			}

			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
		}

	}

	/**
	 * Returns early on a null or empty list; otherwise all ids go into a single IN-based DELETE.
	 */
	public void deleteTeamsByIds(List<String> ids) {

		if (Utils.isCollectionEmpty(ids)) {
			return;
		}

		String idList = DataBaseUtils.prepareListForInQuery(ids);

		String query = String.format(DELETE_BY_TEAM_IDS_IN_QUERY, idList);
		dbw.execSQL(query);
	}

}
