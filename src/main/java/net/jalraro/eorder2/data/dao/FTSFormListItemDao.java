/*
 * Mirrors form list items into the ftsformlistitems table. insertOrReplace runs in one
 * transaction: it deletes the rows of items flagged deleted through deleteFormListItemIds, then
 * writes each other item with a reused insert-or-replace statement. That statement is compiled in
 * the constructor. Title, description, tags and default values are each turned into text and
 * passed through Utils.deAccent.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSFormListItemsTable;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FormListItemUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSFormListItemDao extends BaseDao implements FTSFormListItemsTable, InsertOrReplaceItems<FormListItem> {

	/**
	 * Shared by all calls on this instance; parameters are cleared per item so absent fields end
	 * up NULL instead of carrying over.
	 */
	private final SQLiteStatement insertOrReplaceStatement;
	private static final String DELETE_QUERY_FORMAT = "DELETE FROM ftsformlistitems WHERE formlistitem_id IN (%s)";

	public FTSFormListItemDao(DbHelper helper) {
		super(helper);
		this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftsformlistitems", COLUMNS);
	}

	@Override
	public void insertOrReplace(List<FormListItem> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {

			// Only items with deleted set to true feed the delete. Because the delete precedes the
			// inserts, a non-deleted copy of the same id in the batch still ends with a row.
			List<FormListItem> itemsForDeletion = Entity.filterEntitiesByDeletedValue(items, true);
			List<String> formListItemIds = FormListItemUtils.generateFormListItemsIdList(itemsForDeletion);
			deleteFormListItemIds(formListItemIds);

			for (FormListItem item : items) {
				if (!item.deleted) {

					insertOrReplaceStatement.clearBindings();

					insertOrReplaceStatement.bindString(1, item.formListItemId);

					if (item.title != null) {
						insertOrReplaceStatement.bindString(2, Utils.deAccent(item.title));
					}

					if (item.description != null) {
						insertOrReplaceStatement.bindString(3, Utils.deAccent(item.description));
					}

					// Tags are joined with a space after each one, so tags a and b become "a b "
					// with a trailing space. A null or empty tag list leaves column 4 NULL.
					if (!Utils.isCollectionEmpty(item.tags)) {

						StringBuilder tags = new StringBuilder("");

						for (String tag : item.tags) {
							tags.append(tag).append(" ");
						}

						String tagsStr = tags.toString();

						insertOrReplaceStatement.bindString(4, Utils.deAccent(tagsStr));
					}

					// Each default value is rendered with toString and joined the same way as the
					// tags. A value whose value field is null would throw here and, since the
					// transaction is never marked successful, roll back the whole batch.
					if (!Utils.isCollectionEmpty(item.defaultValues)) {

						StringBuilder defaultValues = new StringBuilder("");

						for (FormListItem.FormListItemDefaultValue value : item.defaultValues) {
							defaultValues.append(value.value.toString()).append(" ");
						}

						String defaultValuesStr = defaultValues.toString();

						insertOrReplaceStatement.bindString(5, Utils.deAccent(defaultValuesStr));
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
	 * A null or empty list is a no-op. Otherwise one DELETE removes every listed id using an IN
	 * list built by DataBaseUtils.prepareListForInQuery.
	 */
	public void deleteFormListItemIds(List<String> formListItemIds) {

		if (Utils.isCollectionEmpty(formListItemIds)) {
			return;
		}

		String idList = DataBaseUtils.prepareListForInQuery(formListItemIds);
		String query = String.format(DELETE_QUERY_FORMAT, idList);
		dbw.execSQL(query);

	}

}
