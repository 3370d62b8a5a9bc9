/*
 * Stores which sales point ids are linked to each form in the formscompletedsalespoints table.
 * replaceSalesPointIds reads the current ids with getSalesPointIds and computes the difference
 * against the new set. Inside one transaction it then removes the ids no longer wanted with the
 * two-argument deleteSalesPointIds and adds the missing ones with createSalesPointIds. Inserts use
 * one insert-or-replace statement compiled in the constructor and shared by every call.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormCompletedSalesPointTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FormCompletedSalesPointDao extends BaseDao implements FormCompletedSalesPointTable {

	private final SQLiteStatement insertOrReplaceStatement;


	public FormCompletedSalesPointDao(DbHelper helper) {
		super(helper);
		insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "formscompletedsalespoints", new String[]{"formid", "salespointid"});
	}

	/**
	 * Only the difference is written. For example, with old ids A and B and new ids B and C,
	 * toCreate is [C] and toDelete is [A], and B is left untouched.
	 */
	public void replaceSalesPointIds(String formId, Collection<String> newSalesPointIds) {

		// A null or empty new set removes every row for the form through the form-id overload.
		// That single statement runs outside any transaction here.
		if (CollectionUtils.isEmpty(newSalesPointIds)) {
			deleteSalesPointIds(CollectionUtils.getList(new String[]{formId}));
			return;
		}

		List<String> oldSalesPointIds = getSalesPointIds(formId);

		// toCreate is the new set minus the stored ids, and toDelete is the stored ids minus the
		// new set.
		List<String> toCreate = new ArrayList<>(newSalesPointIds);
		toCreate.removeAll(oldSalesPointIds);

		List<String> toDelete = new ArrayList<>(oldSalesPointIds);
		toDelete.removeAll(newSalesPointIds);

		// Both steps share one transaction, so if either throws, endTransaction rolls back the
		// delete as well as any inserts.
		dbw.beginTransactionNonExclusive();
		try {
			deleteSalesPointIds(formId, toDelete);
			createSalesPointIds(formId, toCreate);
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
		}

	}

	/**
	 * Returns column 0 of each matching row through CustomCursorWrapper.getList. The wrapper is
	 * closed in finally even when reading throws.
	 */
	public List<String> getSalesPointIds(String formId) {
		String query = "SELECT salespointid FROM formscompletedsalespoints WHERE formid = ? ";
		Cursor cursor = dbr.rawQuery(query, new String[]{formId});
		CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
		try {
			return cursorWrapper.getList(0);
		} finally {
			cursorWrapper.close();
		}
	}

	/**
	 * Opens no transaction of its own; replaceSalesPointIds supplies one. Each id is written as
	 * its own row with the shared statement after clearing old bindings.
	 */
	public void createSalesPointIds(String formId, Collection<String> salesPointIds) {
		if (Utils.isCollectionEmpty(salesPointIds)) {
			return;
		}
		for (String salesPointId : salesPointIds) {
			insertOrReplaceStatement.clearBindings();
			insertOrReplaceStatement.bindString(1, formId);
			insertOrReplaceStatement.bindString(2, salesPointId);
			insertOrReplaceStatement.execute();
		}
	}

	/**
	 * Removes all rows whose formid is in the list. A null or empty list does nothing.
	 */
	public void deleteSalesPointIds(Collection<String> formIds) {
		if (Utils.isCollectionEmpty(formIds)) {
			return;
		}
		String idList = DataBaseUtils.prepareListForInQuery(formIds);
		String query = "DELETE FROM formscompletedsalespoints WHERE formid IN (" + idList + ") ";
		dbw.execSQL(query);
	}

	/**
	 * Removes only the listed sales point ids for one form. The form id is bound as a parameter,
	 * while the sales point ids are placed in the IN list built by
	 * DataBaseUtils.prepareListForInQuery.
	 */
	public void deleteSalesPointIds(String formId, Collection<String> salesPointIds) {
		if (CollectionUtils.isEmpty(salesPointIds)) {
			return;
		}
		String idList = DataBaseUtils.prepareListForInQuery(salesPointIds);
		String query = "DELETE FROM formscompletedsalespoints WHERE formid = ? AND salespointid IN (" + idList + ") ";
		dbw.execSQL(query, new String[]{formId});
	}

}
