/*
 * Keeps the link rows between a form filling and the list item ids chosen in its values, in the
 * formfillingformlistitem table. replaceFormListItemIds makes the stored set match a given
 * collection. It diffs the collection against getFormListItemIds, then deletes and inserts only
 * the differences in one transaction, using the create and delete helpers below.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormFillingFormListItemTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FormFillingFormListItemDao extends BaseDao implements FormFillingFormListItemTable {

    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "formfillingformlistitem", new String[]{
                    "formfillingid",
                    "formlistitemid"
            });

    public FormFillingFormListItemDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Example: stored {a, b} and new {b, c} give forInsert [c] and forDelete [a], so b is never
     * touched.
     */
    public void replaceFormListItemIds(
            String formFillingId,
            Collection<String> formListItemIds) {
        // A null or empty collection means the filling has no list items, so all its link rows are
        // deleted.
        if (CollectionUtils.isEmpty(formListItemIds)) {
            deleteFormFillingFormListItems(CollectionUtils.getList(formFillingId));
            return;
        }

        List<String> existingRowIds = getFormListItemIds(formFillingId);

        List<String> forInsert = new ArrayList<>(formListItemIds);

        // removeAll drops every occurrence of each stored id, so only ids not yet linked remain.
        forInsert.removeAll(existingRowIds);

        List<String> forDelete = new ArrayList<>(existingRowIds);

        forDelete.removeAll(formListItemIds);

        dbw.beginTransactionNonExclusive();

        try {
            deleteFormFillingFormListItems(formFillingId, forDelete);
            createFormListItemIds(formFillingId, forInsert);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<String> getFormListItemIds(String formFillingId) {
        String SQL = "SELECT formlistitemid FROM formfillingformlistitem WHERE formfillingid = ? ";
        final Cursor cursor = dbr.rawQuery(
                SQL,
                new String[]{formFillingId});

        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Runs no transaction of its own; replaceFormListItemIds supplies one. The shared statement is
     * cleared and rebound for each id.
     */
    public void createFormListItemIds(String formFillingId, Collection<String> formListItemIds) {
        if (Utils.isCollectionEmpty(formListItemIds)) {
            return;
        }

        for (String formListItemId : formListItemIds) {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, formFillingId);
            insertOrReplaceStatement.bindString(2, formListItemId);
            insertOrReplaceStatement.execute();
        }
    }

    /**
     * Removes every link row of the given fillings at once; the ids are inlined into the IN list.
     */
    public void deleteFormFillingFormListItems(Collection<String> formFillingIds) {
        if (Utils.isCollectionEmpty(formFillingIds)) {
            return;
        }

        String SQL = "DELETE FROM formfillingformlistitem WHERE formfillingid IN (" +
                DataBaseUtils.prepareListForInQuery(formFillingIds) + ") ";
        dbw.execSQL(SQL);
    }

    /**
     * Removes only the listed item links of one filling. The filling id is bound, while the item
     * ids are inlined.
     */
    public void deleteFormFillingFormListItems(String formFillingId, Collection<String> formListItemIds) {
        if (CollectionUtils.isEmpty(formListItemIds)) {
            return;
        }

        String SQL = "DELETE FROM formfillingformlistitem WHERE formfillingid = ? AND formlistitemid IN (" +
                DataBaseUtils.prepareListForInQuery(formListItemIds) + ") ";

        dbw.execSQL(SQL, new String[]{ formFillingId });
    }

}
