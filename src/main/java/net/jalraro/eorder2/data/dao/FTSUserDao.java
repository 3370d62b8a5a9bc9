/*
 * Mirrors user full names into the ftsusers table. In one transaction insertOrReplace removes the
 * rows of users flagged deleted, through deleteUsersByIds, then insert-or-replaces one row per
 * remaining user. It reuses a statement compiled once in the constructor.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSUserTable;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.UserUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSUserDao extends BaseDao implements FTSUserTable, InsertOrReplaceItems<User> {

	private static final String DELETE_BY_USER_IDS_IN_QUERY = "DELETE FROM ftsusers WHERE user_id IN (%s)";
	private final SQLiteStatement insertOrReplaceStatement;

	public FTSUserDao(DbHelper helper) {
		super(helper);
		this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftsusers", COLUMNS);
	}

	/**
	 * Builds a new DAO on every call rather than sharing one.
	 */
	public static FTSUserDao getInstance(DbHelper helper) {
		return new FTSUserDao(helper);
	}

	@Override
	public void insertOrReplace(List<User> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {
			// Deletes happen before any insert within the transaction, so a batch listing one user
			// id as both deleted and not deleted keeps a row.
			deleteUsersByIds(UserUtils.getIds(Entity.filterEntitiesByDeletedValue(items, true)));

			for (User user : items) {
				if (!user.deleted) {

					insertOrReplaceStatement.clearBindings();

					// String.valueOf converts the user id to text, so an id of 7 is bound as "7".
					insertOrReplaceStatement.bindString(1, String.valueOf(user.getUserId()));

					// A null full name stays NULL because clearBindings reset the parameter for
					// this row.
					if (user.getFullName() != null) {
						insertOrReplaceStatement.bindString(2, Utils.deAccent(user.getFullName()));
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
	 * Returns early on a null or empty list; otherwise the ids form the IN list of one DELETE.
	 */
	public void deleteUsersByIds(List<String> ids) {

		if (Utils.isCollectionEmpty(ids)) {
			return;
		}

		String idList = DataBaseUtils.prepareListForInQuery(ids);

		String query = String.format(DELETE_BY_USER_IDS_IN_QUERY, idList);
		dbw.execSQL(query);
	}

}
