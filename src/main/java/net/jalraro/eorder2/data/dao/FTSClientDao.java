/*
 * Keeps the ftsclients table in step with a batch of clients. Inside one write transaction,
 * insertOrReplace first removes the rows of clients flagged deleted, through deleteClientsByIds,
 * and then writes one row per remaining client. It writes each row with a single insert-or-replace
 * statement that the constructor compiles once and every call reuses. Name and party
 * identification pass through Utils.deAccent before binding.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSClientTable;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.util.ClientUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSClientDao extends BaseDao implements FTSClientTable, InsertOrReplaceItems<AbsClient> {

	private static final String DELETE_BY_CLIENT_IDS_QUERY_FORMAT = "DELETE FROM ftsclients WHERE client_id IN (%s)";
	/**
	 * Compiled once against dbw and shared by every insertOrReplace call on this instance, so its
	 * bindings must be reset before each row.
	 */
	private final SQLiteStatement insertOrReplaceStatement;

	public FTSClientDao(DbHelper helper) {
		super(helper);
		insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftsclients", COLUMNS);
	}

	public static FTSClientDao getInstance(DbHelper helper) {
		return new FTSClientDao(helper);
	}

	@Override
	public void insertOrReplace(List<AbsClient> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {
			// Deletes run before any insert in the same transaction, so a batch that lists one
			// client id both as deleted and not deleted ends with a row for it.
			deleteClientsByIds(ClientUtils.getIds(Entity.filterEntitiesByDeletedValue(items, true)));

			for (AbsClient client : items) {
				if (!client.deleted) {

					// clearBindings sets every parameter back to NULL, so a null name or party
					// identification is stored as NULL rather than the previous client's value.
					insertOrReplaceStatement.clearBindings();

					insertOrReplaceStatement.bindString(1, client.getClientId());

					if (client.getName() != null) {
						insertOrReplaceStatement.bindString(2, Utils.deAccent(client.getName()));
					}

					if (client.getPartyIdentification() != null) {
						insertOrReplaceStatement.bindString(3, Utils.deAccent(client.getPartyIdentification()));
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
	 * Returns without touching the database on a null or empty list; otherwise the ids are joined
	 * by DataBaseUtils.prepareListForInQuery into the IN clause of one DELETE.
	 */
	public void deleteClientsByIds(List<String> ids) {

		if (Utils.isCollectionEmpty(ids))
			return;

		String idList = DataBaseUtils.prepareListForInQuery(ids);

		String query = String.format(DELETE_BY_CLIENT_IDS_QUERY_FORMAT, idList);
		dbw.execSQL(query);

	}

}
