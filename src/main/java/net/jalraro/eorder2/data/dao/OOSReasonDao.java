/*
 * Keeps out-of-stock reasons in the oosreason table, each with an id, a name and a position.
 * insertOrReplace removes the ids of entries selected as deleted through deleteReasons and upserts
 * the remaining entries with one precompiled statement, both in a single transaction.
 * readOOSReasons returns all rows sorted by position, and deleteAllReasons clears the table.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.OOSReasonCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OOSReasonTable;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.OOSReasonUtils;

public class OOSReasonDao extends BaseDao implements OOSReasonTable, InsertOrReplaceItems<net.jalraro.eorder2.entity.data.OOSReason> {

    /**
     * Compiled once on the write handle after BaseDao has set dbw; the order of the three columns
     * matches bind indexes 1 to 3 used below.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "oosreason", new String[]{"oosreasonid", "name", "position"});

    public OOSReasonDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<net.jalraro.eorder2.entity.data.OOSReason> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        // Entries picked by filterEntitiesByDeletedValue with true only contribute their ids for
        // deletion, while those picked with false become rows to upsert.
        List<String> toDelete = OOSReasonUtils.getIds(EntityUtils.filterEntitiesByDeletedValue(items, true));
        List<net.jalraro.eorder2.entity.data.OOSReason> toInsert = EntityUtils.filterEntitiesByDeletedValue(items, false);
        // Deletion runs before the upserts inside the same transaction; an exception skips
        // setTransactionSuccessful, so endTransaction rolls back both steps.
        dbw.beginTransactionNonExclusive();
        try {
            deleteReasons(toDelete);
            for (net.jalraro.eorder2.entity.data.OOSReason oosReason : toInsert) {
                // Bindings are reset per row; bindString throws on a null id or name, and position
                // is a long bound unconditionally.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, oosReason.oosReasonId);
                insertOrReplaceStatement.bindString(2, oosReason.name);
                insertOrReplaceStatement.bindLong(3, oosReason.position);
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<net.jalraro.eorder2.entity.data.OOSReason> readOOSReasons() {
        // Rows come back sorted by position so callers get the stored order.
        Cursor cursor = dbr.rawQuery("SELECT * FROM oosreason ORDER BY position ", null);

        OOSReasonCursorWrapper wrapper = new OOSReasonCursorWrapper(cursor);
        try {
            // An empty table yields a new empty list, never null, and the wrapper closes the
            // cursor in finally either way.
            if (wrapper.moveToFirst()) {
                List<OOSReason> oosReasons = new ArrayList<>(wrapper.getCount());
                do {
                    OOSReason oosReason = new OOSReason();
                    oosReason.oosReasonId = wrapper.getOOSReasonId();
                    oosReason.name = wrapper.getName();
                    oosReason.position = wrapper.getPosition();
                    oosReasons.add(oosReason);
                } while (wrapper.moveToNext());

                return oosReasons;
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            wrapper.close();
        }
    }

    public void deleteReasons(Collection<String> reasonIds) {
        if (CollectionUtils.isEmpty(reasonIds)) {
            return;
        }
        // Ids are inlined as text by prepareListForInQuery instead of being bound, and a null or
        // empty collection returns before any SQL is run.
        String query = "DELETE FROM oosreason" +
                " WHERE oosreasonid" +
                " IN (" + DataBaseUtils.prepareListForInQuery(reasonIds) + ") ";
        dbw.execSQL(query);
    }

    public void deleteAllReasons() {
        DataBaseUtils.clearTable(dbw, "oosreason");
    }
}
