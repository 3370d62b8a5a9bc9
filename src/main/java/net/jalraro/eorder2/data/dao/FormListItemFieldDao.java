/*
 * Keeps the formlistitemflieds table of rows holding a form id, an item unique id, a field id and
 * a value. FormListItemDao fills these rows from each item's default values and removes them with
 * the item. Writes delete all of an item's rows and then insert the current values inside one
 * transaction. getUniqueValuesByFields applies the same date and sales point visibility rules as
 * FormListItemDao's paged read and groups the distinct values by field id.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.FormListItemFieldCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormListItemFieldTable;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class FormListItemFieldDao extends BaseDao implements FormListItemFieldTable {

    /**
     * Shared prepared statement; insertFields clears its bindings before each row.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils
            .makeInsertOrReplaceStatement(dbw, "formlistitemflieds",
                    new String[] {"formid",
                            "formlistitemuniqueid",
                            "fieldid",
                            "value"});

    public FormListItemFieldDao(DbHelper dbh) {
        super(dbh);
    }

    /**
     * An empty value collection only deletes the item's rows. Otherwise delete and insert run in
     * one transaction, so a failure during insert keeps the old rows.
     */
    public void insertOtReplaceFields(String formId, String formListItemUniqueId,
            Collection<FormListItem.FormListItemDefaultValue> defaultValues) {
        if (CollectionUtils.isEmpty(defaultValues)) {
            deleteFields(formListItemUniqueId);
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            deleteFields(formListItemUniqueId);
            insertFields(formId, formListItemUniqueId, defaultValues);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Only String, Integer, Long, BigDecimal and BigInteger values are stored, as their toString
     * text; null and any other type, such as a Double 1.5, are skipped without error.
     */
    public void insertFields(String formId, String formListItemUniqueID,
            Collection<FormListItem.FormListItemDefaultValue> defaultValues) {
        if (CollectionUtils.isEmpty(defaultValues))
            return;
        dbw.beginTransactionNonExclusive();
        try {
            for (FormListItem.FormListItemDefaultValue defaultValue : defaultValues) {
                Object value = defaultValue.value;
                if (value == null
                        || !(value instanceof String || value instanceof Integer
                                || value instanceof Long || value instanceof BigDecimal || value instanceof BigInteger))
                    continue;
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, formId);
                insertOrReplaceStatement.bindString(2, formListItemUniqueID);
                insertOrReplaceStatement.bindLong(3, defaultValue.id);
                insertOrReplaceStatement.bindString(4, value.toString());
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteFields(String formListItemUniqueId) {
        deleteFields(CollectionUtils.getList(formListItemUniqueId));
    }

    /**
     * Opens no transaction of its own, so it commits with whatever transaction the caller has
     * open; empty input does nothing.
     */
    public void deleteFields(Collection<String> formListItemUniqueIds) {
        if (CollectionUtils.isEmpty(formListItemUniqueIds))
            return;
        String inQuery = DataBaseUtils.prepareListForInQuery(formListItemUniqueIds);
        dbw.execSQL("DELETE FROM formlistitemflieds WHERE "
                + "formlistitemuniqueid IN (" + inQuery + ")");
    }

    /**
     * Returns, for each requested field id, the distinct values found on items of the form that
     * are visible to the sales point today. An empty field id collection returns an empty map
     * without querying.
     */
    public Map<String, List<String>> getUniqueValuesByFields(String formId, String salespointId,
            Collection<String> fieldIds, Map<String, String> oldFilledFieldsLazy,
            String blackListField) {
        if (CollectionUtils.isEmpty(fieldIds))
            return new HashMap<String, List<String>>(0);

        long today = DateUtils.getOnlyDate(new Date()).getTime();

        String inFieldIdsQuery = DataBaseUtils.prepareListForInQuery(fieldIds);

        // Placeholder order is formId and salespointId twice, then two arguments per
        // already-filled field, then the optional blacklisted field id.
        List<String> args = new ArrayList<>();
        args.add(formId);
        args.add(salespointId);
        args.add(salespointId);

        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT flif.fieldid, flif.value ");
        query.append("FROM formlistitemflieds flif ");
        query.append("INNER JOIN formlistitem fli ON (fli.formlistitemuniqueid")
                .append(" = flif.formlistitemuniqueid) ");
        query.append("WHERE fli.formid = ? ");
        query.append("AND (fli.datefrom IS NULL OR fli.datefrom")
                .append(" <= ").append(today).append(") ");
        query.append("AND (fli.dateto IS NULL OR fli.dateto")
                .append(" >= ").append(today).append(") ");
        query.append("AND ((fli.issalespointids = 1 AND fli.formlistitemuniqueid")
                .append(" IN (SELECT formlistitemuniqueid FROM formlistitemsalespoint")
                .append(" WHERE salespointid = ? )) OR (fli.isposlistids = 1 AND fli.")
                .append("formlistitemuniqueid IN (SELECT fpl.formlistitemuniqueid")
                .append(" FROM formlistitemposlist fpl INNER JOIN poslistsalespoint")
                .append(" plsp ON (plsp.poslistid = fpl.poslistid) ");
        query.append("WHERE plsp.salespointid = ? )) OR (fli.issalespointids = 0 AND fli.")
                .append("isposlistids = 0)) ");
        query.append("AND flif.fieldid IN (").append(inFieldIdsQuery).append(") ");
        // When fields are already filled, values come only from items holding at least one of
        // those field/value pairs (OR, not AND). Rows of blackListField are kept regardless: with
        // filled {"3":"red"} and blacklist "3", field 3 lists values from all visible items and
        // other fields only from items where field 3 = red.
        if (!Utils.isMapEmpty(oldFilledFieldsLazy)) {
            query.append("AND (flif.formlistitemuniqueid");
            query.append(" IN (SELECT formlistitemuniqueid FROM formlistitemflieds WHERE ");
            int size = 0;
            for (Map.Entry<String, String> pair : oldFilledFieldsLazy.entrySet()) {
                // Each pair fragment starts and ends with a space, so the joined text reads "(...)
                // OR (...)".
                if (size != 0)
                    query.append("OR");
                query.append(" (fieldid = ? AND value = ?) ");
                args.add(String.valueOf(pair.getKey()));
                args.add(String.valueOf(pair.getValue()));
                size++;
            }
            // The first ")" here closes the IN subquery and the second closes the group opened by
            // "AND (" above; the else branch closes both without the extra OR.
            if (!Utils.isStringEmpty(blackListField)) {
                query.append(") OR flif.fieldid = ?) ");
                args.add(blackListField);
            } else
                query.append(")) ");

        }
        // Sorting by field id then value makes each grouped list come out in value order, although
        // the HashMap itself keeps no key order.
        query.append("ORDER BY flif.fieldid, flif.value");
        MLog.d(this, query.toString());
        Cursor cursor = dbr.rawQuery(query.toString(), args.toArray(new String[args.size()]));
        FormListItemFieldCursorWrapper wrapper = new FormListItemFieldCursorWrapper(cursor);
        try {
            if (!wrapper.moveToFirst())
                return new HashMap<String, List<String>>(0);
            // Rows are grouped by field id, creating a list the first time an id is seen.
            Map<String, List<String>> result = new HashMap<>();
            do {
                String fieldId = wrapper.getFieldId();
                List<String> fields = result.get(fieldId);
                if (fields == null) {
                    fields = new ArrayList<>();
                    result.put(fieldId, fields);
                }
                fields.add(wrapper.getValue());
            } while (wrapper.moveToNext());
            return result;
        } finally {
            wrapper.close();
        }
    }
}
