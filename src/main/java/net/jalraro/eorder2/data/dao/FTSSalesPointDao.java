/*
 * Mirrors sales point addresses into the ftssalespoints table. In one transaction insertOrReplace
 * first deletes the rows of sales points flagged deleted, via deleteSalesPointsByIds. It then
 * writes an insert-or-replace row for each remaining sales point that has an address, reusing one
 * statement compiled in the constructor.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSSalesPointTable;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.SalesPointUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSSalesPointDao extends BaseDao implements FTSSalesPointTable, InsertOrReplaceItems<AbsSalesPoint> {

	private final SQLiteStatement insertOrReplaceStatement;
	private static final String DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT = "DELETE FROM ftssalespoints WHERE salespoint_id IN (%s)";

	public FTSSalesPointDao(DbHelper helper) {
		super(helper);
		this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftssalespoints", COLUMNS);
	}

	@Override
	public void insertOrReplace(List<AbsSalesPoint> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {

			// Deletes run first in the same transaction, so a non-deleted entry for the same id
			// later in the batch still gets a row.
			List<AbsSalesPoint> itemsForDeletion = Entity.filterEntitiesByDeletedValue(items, true);
			List<String> salesPointIds = SalesPointUtils.getSalesPointIdsFromSalesPoints(itemsForDeletion);
			deleteSalesPointsByIds(salesPointIds);

			for (AbsSalesPoint item : items) {
				// A non-deleted sales point with a null address writes nothing, and any row
				// already stored for its id is left as it was.
				if (!item.deleted && item.getAddress() != null) {

					insertOrReplaceStatement.clearBindings();

					insertOrReplaceStatement.bindString(1, item.getSalesPointId());
					insertOrReplaceStatement.bindString(2, Utils.deAccent(item.getAddress()));

					insertOrReplaceStatement.execute();

				}
			}

			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
		}

	}

	/**
	 * A null or empty list is a no-op; otherwise one DELETE removes every listed id.
	 */
	public void deleteSalesPointsByIds(List<String> ids) {

		if (Utils.isCollectionEmpty(ids)) {
			return;
		}

		String idList = DataBaseUtils.prepareListForInQuery(ids);
		String query = String.format(DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT, idList);
		dbw.execSQL(query);

	}

}
