/*
 * Maintains formlistitemposlist rows linking form list item unique ids to pos list ids;
 * FormListItemDao's visibility queries join these with poslistsalespoint. replacePosListIds
 * compares the stored ids with the new ones and, in one transaction, deletes only removed links
 * and inserts only new ones. An empty new set deletes all of the item's links.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormListItemPosListTable;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class FormListItemPosListDao extends BaseDao implements
        FormListItemPosListTable {

    /**
     * Prepared once and reused by createPosListIds, which clears bindings before each row.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "formlistitemposlist", new String[] {
                    "formlistitemuniqueid",
                    "poslistid" });

    public FormListItemPosListDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void replacePosListIds(String formListItemUniqueId,
            Collection<String> formListItemPosListIds) {
        if (CollectionUtils.isEmpty(formListItemPosListIds)) {
            deletePosListIds(CollectionUtils.getList(formListItemUniqueId));
            return;
        }
        // Diff example: stored [A, B] and new [B, C] give deletes [A] and adds [C], leaving B
        // untouched.
        List<String> oldFormListItemPosListIds = getPosListIds(formListItemUniqueId);
        List<String> adds = new ArrayList<>(formListItemPosListIds);
        adds.removeAll(oldFormListItemPosListIds);
        List<String> deletes = new ArrayList<>(oldFormListItemPosListIds);
        deletes.removeAll(formListItemPosListIds);
        dbw.beginTransactionNonExclusive();
        try {
            deletePosListIds(formListItemUniqueId, deletes);
            createPosListIds(formListItemUniqueId, adds);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Reads the first column of every row for the item.
     */
    public List<String> getPosListIds(String formListItemUniqueId) {
        String sql = "SELECT poslistid FROM " +
                "formlistitemposlist WHERE formlistitemuniqueid" +
                " = ? ";
        Cursor cursor = dbr.rawQuery(sql, new String[] {formListItemUniqueId});
        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Opens no transaction of its own; replacePosListIds calls it inside its own.
     */
    public void createPosListIds(String formListItemUniqueId,
            Collection<String> formListItemPosListIds) {
        if (Utils.isCollectionEmpty(formListItemPosListIds))
            return;
        for (String formListItemPosListId : formListItemPosListIds) {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, formListItemUniqueId);
            insertOrReplaceStatement.bindString(2, formListItemPosListId);
            insertOrReplaceStatement.execute();
        }
    }

    /**
     * Removes every link of the given items, used for deleted items and for empty replacements;
     * the ids are written into the SQL text.
     */
    public void deletePosListIds(Collection<String> formListItemUniqueIds) {
        if (Utils.isCollectionEmpty(formListItemUniqueIds))
            return;
        String inQuery = DataBaseUtils.prepareListForInQuery(formListItemUniqueIds);
        String query = "DELETE FROM formlistitemposlist" +
                " WHERE formlistitemuniqueid" +
                " IN (" + inQuery + ") ";
        dbw.execSQL(query);
    }

    /**
     * Removes only the listed pos list ids of one item; the item id is bound, while the pos list
     * ids are written into the SQL text.
     */
    public void deletePosListIds(String formListItemUniqueId,
            Collection<String> formListItemPosListIds) {
        if (CollectionUtils.isEmpty(formListItemPosListIds))
            return;
        String inQuery = DataBaseUtils.prepareListForInQuery(formListItemPosListIds);
        String sql = "DELETE FROM formlistitemposlist" +
                " WHERE formlistitemuniqueid" +
                " = ? AND poslistid IN " + "("
                + inQuery + ") ";
        dbw.execSQL(sql, new String[] {formListItemUniqueId});
    }
}
