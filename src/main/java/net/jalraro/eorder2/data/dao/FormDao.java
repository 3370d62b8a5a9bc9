/*
 * Stores form definitions in the forms table and keeps two link tables in step through
 * FormSalesPointDao and FormCompletedSalesPointDao, both taken from the DbHelper. insertOrReplace
 * and formsToRemove each write form rows and links inside one transaction.
 * readFormHeadsForSalesPoint and readForm read them back. The issalespointids and
 * oncepersalespoint flags written on insert are the ones the head query tests to decide whether
 * the link tables restrict a form, so the write and read sides must agree on them.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.FormCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormTable;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.FormUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class FormDao extends BaseDao implements FormTable, InsertOrReplaceItems<Form> {

    /**
     * The order of this array sets the 1-based bind indices in insertOrReplace: form_id is 1 and
     * emails is 9. Reordering it means renumbering every bind call.
     */
    private static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[]{
            "form_id",
            "name",
            "fields",
            "divisionid",
            "issalespointids",
            "islisted",
            "oncepersalespoint",
            "completedsalespointids",
            "emails"
    };

    private final FormSalesPointDao formSalesPointDao;
    private final FormCompletedSalesPointDao formCompletedSalesPointDao;

    /**
     * Compiled once per DAO and reused for every form row, so insertOrReplace must clear its
     * bindings before each row.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "forms", COLUMNS_FOR_INSERT_STATEMENT);

    public FormDao(DbHelper dbHelper) {
        super(dbHelper);
        formSalesPointDao = dbHelper.getFormSalesPointDao();
        formCompletedSalesPointDao = dbHelper.getFormCompletedSalesPointDao();
    }

    /**
     * Splits the batch by the deleted flag and clears links for the incoming ids. It then writes
     * each non-deleted form and re-adds its links. An empty or null list returns before any
     * transaction is opened.
     */
    @Override
    public void insertOrReplace(List<Form> newItems) {
        if(Utils.isCollectionEmpty(newItems)) {
            return;
        }

        // Forms flagged deleted are never bound to the insert statement; only their
        // completed-sales-point links are passed for removal.
        final List<Form> forRemoval = EntityUtils.filterEntitiesByDeletedValue(newItems, true);
        final List<Form> forInsert = EntityUtils.filterEntitiesByDeletedValue(newItems, false);

        // sales point links are cleared for every incoming form, deleted ones included
        final List<String> allFormIds = FormUtils.getFormIdsFromForms(newItems);
        final List<String> formIdsToRemove = FormUtils.getFormIdsFromForms(forRemoval);

        // If a caller already holds a transaction, Android nests this one, and its writes commit
        // only when the outer transaction does.
        dbw.beginTransactionNonExclusive();
        formSalesPointDao.deleteFormSalesPoints(allFormIds);
        formCompletedSalesPointDao.deleteSalesPointIds(formIdsToRemove);
        try {
            for(final Form item : forInsert) {
                // The statement is reused, so clearing matters. Without it, a form with an empty
                // name, fields, division, completed list or emails would keep the previous form's
                // value in that column instead of NULL.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, item.getId());
                if(!StringUtils.isEmpty(item.name)) {
                    insertOrReplaceStatement.bindString(2, item.name);
                }
                if(!CollectionUtils.isEmpty(item.fields)) {
                    insertOrReplaceStatement.bindString(3, JsonUtils.encode(item.fields));
                }
                if(!StringUtils.isEmpty(item.divisionId)) {
                    insertOrReplaceStatement.bindString(4, item.divisionId);
                }
                // Stores 1 when the form lists specific sales points and 0 otherwise.
                // readFormHeadsForSalesPoint consults formsalespoints only for rows where this is
                // 1.
                insertOrReplaceStatement.bindLong(
                        5, ObjectConverter.booleanToLong(!Utils.isCollectionEmpty(item.salesPointIds)));
                insertOrReplaceStatement.bindLong(6, ObjectConverter.booleanToLong(item.isListType));
                insertOrReplaceStatement.bindLong(
                        7, ObjectConverter.booleanToLong(item.oncePersaleSpoint));
                if(!CollectionUtils.isEmpty(item.completedForSalesPointIds)) {
                    insertOrReplaceStatement.bindString(
                            8, JsonUtils.encode(item.completedForSalesPointIds));
                }
                if(!CollectionUtils.isEmpty(item.emails)) {
                    insertOrReplaceStatement.bindString(9, JsonUtils.encode(item.emails));
                }
                insertOrReplaceStatement.execute();
                // Links are added only for a non-empty list. This relies on the earlier delete
                // having removed every old link for this form id.
                if(!Utils.isCollectionEmpty(item.salesPointIds)) {
                    formSalesPointDao.insertFormSalesPoints(item.id, item.salesPointIds);
                }
                // Completed sales point ids end up twice: as JSON in column 8 and as link rows.
                // The call is made even when the list is empty.
                formCompletedSalesPointDao.replaceSalesPointIds(item.id, item.completedForSalesPointIds);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Deletes the given form rows and their sales-point and completed links together, so a failure
     * in any step rolls back all three.
     */
    public void formsToRemove(List<String> formIds) {
        if(Utils.isCollectionEmpty(formIds)) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            // The ids are inlined into the IN list by DataBaseUtils rather than bound, because
            // their count varies per call.
            String idsForDelete = DataBaseUtils.prepareListForInQuery(formIds);
            String sql = "DELETE FROM forms WHERE form_id IN (" + idsForDelete + ")";
            dbw.execSQL(sql);
            formSalesPointDao.deleteFormSalesPoints(formIds);
            formCompletedSalesPointDao.deleteSalesPointIds(formIds);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    private static final String LOG_TAG = FormDao.class.getSimpleName();
    /**
     * Returns id and name of forms with the given listed flag that are available at one sales
     * point, according to division, targeting and completion rules.
     */
    public List<FormHead> readFormHeadsForSalesPoint(String salesPointId, boolean listed) {
        String columns = TextUtils.join(",", new String[]{"form_id", "name"});

        // Example: a form with oncepersalespoint = 1 that has a formscompletedsalespoints row for
        // sales point S is dropped for S. It still appears for another sales point whose price
        // lists share its division.
        String SQL = "SELECT " + columns + " FROM forms WHERE islisted = " + ObjectConverter.booleanToInt(listed) +
                " AND divisionid IN (SELECT DISTINCT divisionid pl FROM pricelists pl INNER JOIN salespointpricelists spl ON (spl.pricelist_id = pl.pricelist_id) WHERE spl.salespoint_id = ?)" +
                " AND (issalespointids = 0 OR form_id IN (SELECT formid FROM formsalespoints WHERE salespointid = ? ))" +
                " AND (oncepersalespoint = 0 OR (oncepersalespoint = 1 AND form_id NOT IN (SELECT formid FROM formscompletedsalespoints WHERE salespointid = ?))) ";

        MLog.d(LOG_TAG, SQL);

        // All three placeholders take the same sales point id, one per subquery.
        Cursor cursor = dbr.rawQuery(SQL, new String[]{salesPointId, salesPointId, salesPointId});

        FormCursorWrapper cursorWrapper = new FormCursorWrapper(cursor);
        try {
            if(cursorWrapper.moveToFirst()) {

                List<FormHead> result = new ArrayList<>(cursorWrapper.getCount());

                do {
                    FormHead formHead = new FormHead();

                    formHead.id = cursorWrapper.getId();
                    formHead.name = cursorWrapper.getName();

                    result.add(formHead);
                } while (cursorWrapper.moveToNext());

                return result;
            }

            // No matching rows yields an empty list, never null.
            return new ArrayList<>(0);
        } finally {
            cursorWrapper.close();
        }

    }

    /**
     * Loads one form by form_id, or returns null when no row matches. The id is copied from the
     * argument, not from the cursor.
     */
    public Form readForm(String id) {
        String sql = "SELECT * FROM forms WHERE form_id = ?";
        MLog.d(LOG_TAG, sql);
        final Cursor cursor = dbr.rawQuery(
                sql,
                new String[]{"" + id});
        FormCursorWrapper formCursorWrapper = new FormCursorWrapper(cursor);
        Form result;
        try {
            if (formCursorWrapper.moveToFirst()) {
                result = new Form();
                result.id = id;
                result.name = formCursorWrapper.getName();
                result.fields = formCursorWrapper.getFields();
                result.divisionId = formCursorWrapper.getDivisionId();
                result.oncePersaleSpoint = formCursorWrapper.getOncePerSalesPoint();
                result.completedForSalesPointIds = formCursorWrapper.getCompletedSalesPointIds();
                result.emails = formCursorWrapper.getEmails();
                return result;
            }
        } finally {
            formCursorWrapper.close();
        }
        return null;
    }

    /**
     * Id-and-name pair built by readFormHeadsForSalesPoint. As a non-static inner class, each
     * instance is tied to a FormDao instance.
     */
    public class FormHead {
        public String id;
        public String name;
    }
}
