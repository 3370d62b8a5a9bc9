/*
 * Stores, per sales point, the type it has under each price list (type id, type name, price list
 * id) in salespointtypes. Reads use raw queries wrapped in SalesPointTypeCursorWrapper. Inserts
 * and deletes reuse statements compiled once in the constructor, and the bulk operations wrap them
 * in one transaction.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.SalesPointTypeCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SalesPointTypeTable;
import net.jalraro.eorder2.entity.data.SalesPointType;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class SalesPointTypeDao extends BaseDao implements SalesPointTypeTable {
    private final SQLiteStatement insertStatement;
    private final SQLiteStatement deleteStatement;

    public SalesPointTypeDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "salespointtypes",
                new String[]{"salespointid", "pricelistid", "typeid", "typename"});
        deleteStatement = dbw.compileStatement("DELETE FROM salespointtypes WHERE salespointid = ?");
    }

    /**
     * Returns the typeid of the first row matching both the sales point and the price list. It
     * returns null when either id is empty or when no row matches.
     */
    public String readSalesPointTypeId(String salesPointId, String priceListId) {
        if (Utils.isStringEmpty(salesPointId) || Utils.isStringEmpty(priceListId)) {
            return null;
        }
        String SQL = "SELECT typeid FROM salespointtypes WHERE salespointid = ? AND pricelistid = ?";
        Cursor cursor = dbw.rawQuery(SQL, new String[]{salesPointId, priceListId});
        SalesPointTypeCursorWrapper cursorWrapper = new SalesPointTypeCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getTypeId();
            }
        } finally {
            cursorWrapper.close();
        }
        return null;
    }

    /**
     * Returns null, not an empty list, both when the id is empty and when no rows exist, so
     * callers must check for null. The joined column list produces "SELECT typeid, typename,
     * pricelistid FROM ...".
     */
    public List<SalesPointType> readSalesPointTypes(String salesPointId) {
        if (Utils.isStringEmpty(salesPointId)) return null;
        String SQL = "SELECT " + TextUtils.join(", ", new String[]{"typeid", "typename", "pricelistid"}) + " FROM salespointtypes WHERE salespointid = ?";
        Cursor cursor = dbw.rawQuery(SQL, new String[]{salesPointId});
        SalesPointTypeCursorWrapper cursorWrapper = new SalesPointTypeCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                List<SalesPointType> result = new ArrayList<>();
                do {
                    SalesPointType item = new SalesPointType();
                    item.setTypeId(cursorWrapper.getTypeId());
                    item.setTypeName(cursorWrapper.getTypeName());
                    item.setPriceListId(cursorWrapper.getPriceListId());
                    result.add(item);
                } while (cursorWrapper.moveToNext());
                return result;
            }
        } finally {
            cursorWrapper.close();
        }
        return null;
    }

    /**
     * Each type needs a non-null price list id, type id and name, because SQLiteProgram.bindString
     * throws IllegalArgumentException on null. Such a throw skips setTransactionSuccessful, so all
     * inserts of this call are rolled back.
     */
    public void createSalesPointTypesForSalesPointId(String salesPointId, List<SalesPointType> salesPointTypes) {
        if (Utils.isStringEmpty(salesPointId) || Utils.isCollectionEmpty(salesPointTypes)) return;
        dbw.beginTransactionNonExclusive();
        try {
            for (SalesPointType type : salesPointTypes) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, salesPointId);
                insertStatement.bindString(2, type.getPriceListId());
                insertStatement.bindString(3, type.getTypeId());
                insertStatement.bindString(4, type.getTypeName());

                insertStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Unlike the tag DAO, all per-id deletes share one transaction, and an empty or null-checked
     * list returns early.
     */
    public void deleteSalesPointTypesBySalesPointIds(List<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) return;
        dbw.beginTransactionNonExclusive();
        try {
            for (String id : salesPointIds) {
                deleteSalesPointTypesBySalesPointId(id);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Used alone, this runs outside any transaction unless the caller already holds one.
     */
    public void deleteSalesPointTypesBySalesPointId(String id) {
        deleteStatement.clearBindings();
        deleteStatement.bindString(1, id);
        deleteStatement.execute();
    }
}
