/*
 * Stores form list items in the formlistitem table and keeps their dependent rows in step inside
 * insertOrReplace's write transaction: sales point links, pos list links, field values and the
 * full-text index. Each item is keyed by a "formId-formListItemId" unique id. Child rows are
 * handed to the three DAOs taken from DbHelper in the constructor, and items flagged deleted are
 * removed in one batch after the loop. Reads map cursor rows back to FormListItem objects through
 * FormListItemCursorWrapper. The paged read filters by date window, sales point visibility,
 * full-text title match and field values, and isMandatoryFormListItems reports whether a mandatory
 * item is still unfilled for the sales point's current visit.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.FormListItemCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormListItemTable;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class FormListItemDao extends BaseDao implements FormListItemTable,
        InsertOrReplaceItems<FormListItem> {
    /**
     * One prepared statement is reused for every item; its column order fixes the bind indices 1
     * to 14 used in insertOrReplace.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "formlistitem", new String[] {"formlistitemuniqueid",
            "formlistitemid", "formid", "title",
            "description", "tags", "datefrom", "dateto",
            "issalespointids", "isposlistids", "defaultvalues",
            "categoryitems", "mandatory", "position"});
    /**
     * Child DAOs are fetched once from DbHelper so that insertOrReplace and deleteFormListItems
     * write link and field rows through the same helper's database.
     */
    private final FormListItemSalesPointDao formListItemSalesPointDao;
    private final FormListItemPosListDao formListItemPosListDao;
    private final FormListItemFieldDao formListItemFieldDao;

    public FormListItemDao(DbHelper dbHelper) {
        super(dbHelper);
        formListItemSalesPointDao = dbHelper.getFormListItemSalesPointDao();
        formListItemPosListDao = dbHelper.getFormListItemPosListDao();
        formListItemFieldDao = dbHelper.getFormListItemFieldDao();
    }

    @Override
    public void insertOrReplace(List<FormListItem> items) {
        // Empty input returns before any transaction is opened.
        if (Utils.isCollectionEmpty(items))
            return;
        // Deleted items are only collected here and removed after the loop, still inside the same
        // transaction.
        List<String> deletedItems = new ArrayList<>();
        dbw.beginTransactionNonExclusive();
        try {
            for (FormListItem item : items) {
                // For example form "F1" and item "7" give the unique id "F1-7", which also keys
                // the link and field rows.
                String uniqueFormListItemId = buildFormListItemUniqueId(item.formId,
                        item.formListItemId);
                if (item.deleted)
                    deletedItems.add(uniqueFormListItemId);
                else {
                    // Optional columns below are bound only when present, so clearing is needed or
                    // a previous item's title, dates or JSON would be written into this row;
                    // unbound parameters are stored as NULL.
                    insertOrReplaceStatement.clearBindings();
                    insertOrReplaceStatement.bindString(1, uniqueFormListItemId);
                    insertOrReplaceStatement.bindString(2, item.formListItemId);
                    insertOrReplaceStatement.bindString(3, item.formId);
                    if (!StringUtils.isEmpty(item.title))
                        insertOrReplaceStatement.bindString(4, item.title);
                    if (!StringUtils.isEmpty(item.description))
                        insertOrReplaceStatement.bindString(5, item.description);
                    if (!CollectionUtils.isEmpty(item.tags))
                        insertOrReplaceStatement.bindString(6, JsonUtils.encode(item.tags));
                    if (item.dateFrom != null)
                        insertOrReplaceStatement.bindLong(7, item.dateFrom.getTime());
                    if (item.dateTo != null)
                        insertOrReplaceStatement.bindLong(8, item.dateTo.getTime());
                    // These two flags drive visibility in the read queries: 1 means the item is
                    // restricted through the matching link table, and both 0 means every sales
                    // point sees it.
                    insertOrReplaceStatement.bindLong(9,
                            ObjectConverter.booleanToLong(!CollectionUtils.isEmpty(item.salesPointIds)));
                    insertOrReplaceStatement.bindLong(10,
                            ObjectConverter.booleanToLong(!CollectionUtils.isEmpty(item.posListIds)));
                    if (!CollectionUtils.isEmpty(item.defaultValues))
                        insertOrReplaceStatement.bindString(11,
                                JsonUtils.encode(item.defaultValues));
                    if (!CollectionUtils.isEmpty(item.categoryItems))
                        insertOrReplaceStatement.bindString(12,
                                JsonUtils.encode(item.categoryItems));
                    insertOrReplaceStatement.bindLong(13, ObjectConverter.booleanToLong(item.isMandatory));
                    // New items without a position are appended after the current last one
                    if (item.position == 0)
                        item.position = getMaxFormListItemPosition() + 1;
                    // If the table's highest position is 5, an item arriving with position 0 gets
                    // 6, and that value is also written back into the item object.
                    insertOrReplaceStatement.bindLong(14, item.position);
                    insertOrReplaceStatement.execute();
                    // Links and field values are rewritten under the same unique id after the
                    // parent row. The pos list and field DAOs clear an item's existing rows when
                    // given an empty collection, so an item that lost its links drops them here.
                    formListItemSalesPointDao.replaceSalesPointIds(uniqueFormListItemId,
                            item.salesPointIds);
                    formListItemPosListDao.replacePosListIds(uniqueFormListItemId, item.posListIds);
                    formListItemFieldDao.insertOtReplaceFields(item.formId, uniqueFormListItemId,
                            item.defaultValues);
                }
            }
            deleteFormListItems(deletedItems);
            // The whole input list, including items flagged deleted, is passed to the full-text
            // DAO.
            dbHelper.getFtsFormListItemDao().insertOrReplace(items);
            // Reached only when nothing above threw; otherwise endTransaction rolls back the
            // parent rows, child rows and deletions together.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Deletes the parent rows and their sales point, pos list and field rows by unique id. The id
     * list is built into the SQL text by prepareListForInQuery, and the transaction joins a
     * caller's open one, as in insertOrReplace.
     */
    public void deleteFormListItems(Collection<String> formListItemUniqueIds) {
        if (CollectionUtils.isEmpty(formListItemUniqueIds))
            return;
        String inQuery = DataBaseUtils.prepareListForInQuery(formListItemUniqueIds);
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("DELETE FROM formlistitem WHERE formlistitemuniqueid" +
                    " IN (" + inQuery + ") ");
            formListItemSalesPointDao.deleteSalesPointIds(formListItemUniqueIds);
            formListItemPosListDao.deletePosListIds(formListItemUniqueIds);
            formListItemFieldDao.deleteFields(formListItemUniqueIds);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * MAX over an empty table still returns one row holding NULL, which Cursor.getInt reads as 0,
     * so the first appended item gets position 1.
     */
    public int getMaxFormListItemPosition() {
        Cursor cursor = dbr.rawQuery("SELECT MAX(position) FROM formlistitem",
                null);
        try {
            if (!cursor.moveToFirst())
                return 0;
            else
                return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks the item up by its unique id and returns null when no row exists. Only the
     * formlistitem columns are mapped, so salesPointIds and posListIds are left as a new
     * FormListItem has them.
     */
    public FormListItem readFormListItem(String formId, String listItemId) {
        FormListItem result = null;
        String formListItemUniqueId = buildFormListItemUniqueId(formId, listItemId);
        String sql = "SELECT * FROM formlistitem WHERE formlistitemuniqueid" +
                " = ? ";
        Cursor cursor = dbr.rawQuery(sql, new String[] {formListItemUniqueId});
        FormListItemCursorWrapper wrapper = new FormListItemCursorWrapper(cursor);
        try {
            if (!wrapper.moveToFirst())
                return null;
            result = new FormListItem();
            result.formId = wrapper.getFormId();
            result.formListItemId = wrapper.getFormListItemId();
            result.dateTo = wrapper.getDateTo();
            result.dateFrom = wrapper.getDateFrom();
            result.defaultValues = wrapper.getDefaultValues();
            result.categoryItems = wrapper.getCategoryItems();
            result.description = wrapper.getDescription();
            result.tags = wrapper.getTags();
            result.title = wrapper.getTitle();
            result.isMandatory = wrapper.getMandatory();
            result.position = wrapper.getPosition();
        } finally {
            wrapper.close();
        }
        return result;
    }

    /**
     * Matches on formid plus the plain formlistitemid values rather than the unique id. An empty
     * id collection returns an empty list without querying.
     */
    public List<FormListItem> readFormListItems(String formId, Collection<String> formListItemIds) {
        if (CollectionUtils.isEmpty(formListItemIds))
            return new ArrayList<FormListItem>(0);
        String query = "SELECT * FROM formlistitem WHERE formid" +
                " = ? AND formlistitemid IN (" +
                DataBaseUtils.prepareListForInQuery(formListItemIds) + ") ";
        Cursor cursor = dbr.rawQuery(query, new String[] {formId});
        FormListItemCursorWrapper wrapper = new FormListItemCursorWrapper(cursor);
        return readFormListItems(wrapper);
    }

    /**
     * Shared row mapper for the public reads: an empty cursor yields an empty list, the list is
     * pre-sized to the row count, and the cursor is closed on every path.
     */
    private static List<FormListItem> readFormListItems(FormListItemCursorWrapper wrapper) {
        try {
            if (!wrapper.moveToFirst())
                return new ArrayList<FormListItem>(0);
            List<FormListItem> result = new ArrayList<FormListItem>(wrapper.getCount());
            do {
                FormListItem formListItem = new FormListItem();
                formListItem.formId = wrapper.getFormId();
                formListItem.formListItemId = wrapper.getFormListItemId();
                formListItem.dateTo = wrapper.getDateTo();
                formListItem.dateFrom = wrapper.getDateFrom();
                formListItem.defaultValues = wrapper.getDefaultValues();
                formListItem.categoryItems = wrapper.getCategoryItems();
                formListItem.description = wrapper.getDescription();
                formListItem.tags = wrapper.getTags();
                formListItem.title = wrapper.getTitle();
                formListItem.isMandatory = wrapper.getMandatory();
                formListItem.position = wrapper.getPosition();
                result.add(formListItem);
            } while (wrapper.moveToNext());
            return result;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Paged read of items visible today for one sales point. An item qualifies when it is linked
     * directly to the sales point, or linked to a pos list that contains it, or has neither kind
     * of link. Title and field filters then narrow the result before sorting and paging.
     */
    public List<FormListItem> readFormListItems(String formId, String salespointId, int skip,
            int take, Map<String, String> filterFields, String filterByTitle,
            FormListItemsSortType sortType) {
        if (sortType == null)
            sortType = FormListItemsSortType.BY_DEFAULT;
        // Start of today in milliseconds, compared with dates stored via Date.getTime; an item
        // whose dateto is today's midnight still passes the dateto >= today check.
        long today = DateUtils.getOnlyDate(new Date()).getTime();
        String query = "SELECT * FROM formlistitem WHERE formid = ? AND (" +
                "datefrom IS NULL OR datefrom <= " + today + ") " +
                "AND (dateto IS NULL OR dateto >= " +
                today + ") AND ((issalespointids = 1 AND " +
                "formlistitemuniqueid IN (SELECT formlistitemuniqueid" +
                " FROM formlistitemsalespoint WHERE salespointid" +
                " = ? )) OR (isposlistids = 1 AND " +
                "formlistitemuniqueid IN (SELECT fpl." +
                "formlistitemuniqueid FROM formlistitemposlist" +
                " fpl INNER JOIN poslistsalespoint" +
                " plsp ON (plsp.poslistid = fpl.poslistid" +
                ") WHERE plsp.salespointid = ? )) OR (" +
                "issalespointids = 0 AND isposlistids = 0)) ";
        // Only null skips the full-text filter; an empty string still adds a MATCH clause.
        boolean isFiltered = filterByTitle != null;
        boolean isFilteredByFields = !MapUtils.isEmpty(filterFields);
        // Argument order follows the placeholders: formId, then salespointId for the direct-link
        // subquery and again for the pos list subquery, then the optional MATCH term.
        List<String> args = new ArrayList<>();
        args.add(formId);
        args.add(salespointId);
        args.add(salespointId);
        if (isFiltered) {
            // The full-text table is matched on formlistitem_id against the plain formlistitemid,
            // so it is the formid = ? clause above that keeps results within one form.
            query += " AND (formlistitemid IN (SELECT ftsf.formlistitem_id" +
                    " FROM ftsformlistitems ftsf" +
                    " WHERE ftsf.ftsformlistitems MATCH ?)) ";
            // Accents are stripped and a wildcard appended so the typed text also matches longer
            // words in the index.
            args.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(filterByTitle)));
        }
        if (isFilteredByFields) {
            // Each field/value pair becomes its own subquery joined by INTERSECT, so an item must
            // match every pair. For {"3":"red","5":"L"} only items having field 3 = red and field
            // 5 = L remain. Keys and values are escaped and written into the SQL text rather than
            // bound.
            String subQuery = "";
            for (Map.Entry<String, String> pair : filterFields.entrySet()) {
                if (!StringUtils.isEmpty(subQuery)) {
                    subQuery += "INTERSECT ";
                }
                subQuery += "SELECT `formlistitemuniqueid` FROM `" +
                        "formlistitemflieds` WHERE `" +
                        "fieldid` = " +
                        DataBaseUtils.escapeSql(pair.getKey()) + " AND `" +
                        "value` = " +
                        DataBaseUtils.escapeSql(pair.getValue()) + " ";
            }
            query += "AND formlistitemuniqueid IN (" + subQuery + ") ";
        }
        // sortType is non-null here because null was replaced with BY_DEFAULT at the top.
        switch (sortType) {
            case BY_NAME:
                query += " ORDER BY title ";
                break;
            case BY_DEFAULT:
            default:
                query += " ORDER BY position ";
                break;
        }
        // skip and take are written into the SQL text; skip 20 with take 10 returns rows 21 to 30
        // of the chosen order.
        query += "LIMIT " + take + " OFFSET " + skip + " ";
        Cursor cursor = dbr.rawQuery(query, args.toArray(new String[args.size()]));
        FormListItemCursorWrapper wrapper = new FormListItemCursorWrapper(cursor);
        return readFormListItems(wrapper);
    }

    /**
     * Builds the key shared by formlistitem and its link, field and delete queries, e.g. ("F1",
     * "7") gives "F1-7".
     */
    private static String buildFormListItemUniqueId(String formId, String formListItemId) {
        return formId + '-' + formListItemId;
    }

    public static enum FormListItemsSortType {
        BY_NAME, BY_DEFAULT
    }

    /**
     * Returns false when the sales point has no visit document id. Otherwise the query looks for a
     * mandatory item in a listed form of a division served by one of the sales point's price
     * lists. The form must be open to this sales point, and a once-per-sales-point form must not
     * be completed yet. The item must not already be filled for this sales point and visit, and
     * must be visible to it. LIMIT 1 lets readIntValue return 1 as soon as one such item exists.
     */
    public boolean isMandatoryFormListItems(String salesPointId) {
        boolean result = false;
        VisitDocumentDao visitDocumentDao = dbHelper.getVisitDocumentDao();
        String visitDocumentId = visitDocumentDao.getVisitDocumentId(salesPointId, false);
        if (StringUtils.isEmpty(visitDocumentId))
            return result;
        String sql = "SELECT 1 " +
                "FROM forms f " +
                  "INNER JOIN formlistitem fli ON (fli.formid = f.form_id AND fli.mandatory = 1) " +
                "WHERE f.islisted = 1 AND f.divisionid IN " +
                "( " +
                  "SELECT DISTINCT divisionid pl " +
                  "FROM pricelists pl " +
                    "INNER JOIN salespointpricelists spl ON (spl.pricelist_id = pl.pricelist_id) " +
                  "WHERE spl.salespoint_id = ? " + // 1
                ") " +
                "AND (f.issalespointids = 0 OR f.form_id IN " +
                "( " +
                    "SELECT formid " +
                    "FROM formsalespoints " +
                    "WHERE salespointid = ? " + // 2
                ") ) " +
                "AND (f.oncepersalespoint = 0 OR " +
                    "(f.oncepersalespoint = 1 AND f.form_id NOT IN " +
                    "( " +
                        "SELECT formid " +
                        "FROM formscompletedsalespoints " +
                        "WHERE salespointid = ? " + // 3
                    ") " +
                ") ) " +
                "AND fli.formlistitemid NOT IN " +
                "(" +
                    "SELECT ffli.formlistitemid " +
                    "FROM formfilling ff " +
                      "INNER JOIN formfillingformlistitem ffli ON " +
                          "(ffli.formfillingid = ff.formfillingid) " +
                    "WHERE ff.salespointid = ? AND ff.visitid" +
                    " = ?" + // 4, 5
                ") " +
                "AND " +
                "((fli.issalespointids = 0 and fli.isposlistids = 0) OR " +
                    "fli.formlistitemuniqueid IN " +
                    "(" +
                        "SELECT formlistitemuniqueid " +
                        "FROM formlistitemsalespoint " +
                        "WHERE formlistitemuniqueid = formlistitemuniqueid AND salespointid" +
                            " = ?" + // 6
                    ")" +
                    " OR (fli.isposlistids = 1 AND fli.formlistitemuniqueid IN " +
                    "(" +
                        "SELECT fpl.formlistitemuniqueid " +
                        "FROM formlistitemposlist fpl " +
                          "INNER JOIN poslistsalespoint plsp ON (plsp.poslistid = fpl.poslistid) " +
                        "WHERE plsp.salespointid = ?" + // 7
                    "))" +
                ") " +
                "LIMIT 1 ;";
        MLog.d(this, sql);
        // The array must follow the numbered markers in the SQL: the sales point for 1-4, the
        // visit document id for 5 and the sales point again for 6 and 7.
        result = DataBaseUtils.readIntValue(dbr, sql,
                new String[]{salesPointId, salesPointId, salesPointId, salesPointId,
                        visitDocumentId, salesPointId, salesPointId}) == 1;
        return result;
    }
}
