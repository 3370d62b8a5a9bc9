/*
 * Stores and reads out-of-stock problem rows in the oosproblem table, each with its own id, a
 * reason id, a name and a position. insertOrReplace takes a batch, sends the ids of entries
 * selected as deleted to deleteProblems and upserts the rest with one precompiled statement, all
 * inside one transaction. readOOSProblems returns every row ordered by position, and
 * deleteAllProblems empties the table. The dbw and dbr handles come from BaseDao.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.OOSProblemCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OOSProblemTable;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.OOSProblemUtils;

public class OOSProblemDao extends BaseDao implements OOSProblemTable, InsertOrReplaceItems<OOSProblem> {

    /**
     * This initializer runs after the BaseDao constructor, so dbw is already set when the
     * statement is compiled; it is built once and reused for every row, and the column order fixes
     * bind indexes 1 to 4 in insertOrReplace.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,"oosproblem",new String[]{"oosproblemid", "oosreasonid", "name", "position"});

    public OOSProblemDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<OOSProblem> items) {
        if(CollectionUtils.isEmpty(items)) {
            return;
        }

        // The batch is split twice by its deleted value: ids of entries picked with true are
        // deleted, entries picked with false are written, e.g. three items with one deleted give
        // one id to delete and two rows to upsert.
        List<String> toDelete = OOSProblemUtils.getIds(EntityUtils.filterEntitiesByDeletedValue(items, true));
        List<OOSProblem> toInsert = EntityUtils.filterEntitiesByDeletedValue(items, false);
        // Deletes and upserts commit together; if any step throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole batch back.
        dbw.beginTransactionNonExclusive();
        try {
            deleteProblems(toDelete);
            for (OOSProblem oosProblem : toInsert) {
                // Clearing each pass stops a value from the previous row carrying over; bindString
                // throws on null, so id, reason id and name must all be set.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, oosProblem.oosProblemId);
                insertOrReplaceStatement.bindString(2, oosProblem.oosReasonId);
                insertOrReplaceStatement.bindString(3, oosProblem.name);
                insertOrReplaceStatement.bindLong(4, oosProblem.position);
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public List<OOSProblem> readOOSProblems() {
        // Ordering by position gives callers the stored display order.
        Cursor cursor = dbr.rawQuery("SELECT * FROM oosproblem ORDER BY position ", null);

        OOSProblemCursorWrapper wrapper = new OOSProblemCursorWrapper(cursor);
        try {
            // With no rows a new empty list is returned rather than null, and the finally block
            // closes the cursor on both paths.
            if (wrapper.moveToFirst()) {
                List<OOSProblem> oosProblems = new ArrayList<>(wrapper.getCount());
                do {
                    OOSProblem oosProblem = new OOSProblem();
                    oosProblem.oosProblemId = wrapper.getOOSProblemId();
                    oosProblem.oosReasonId = wrapper.getOOSReasonId();
                    oosProblem.name = wrapper.getName();
                    oosProblem.position = wrapper.getPosition();
                    oosProblems.add(oosProblem);
                } while (wrapper.moveToNext());

                return oosProblems;
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            wrapper.close();
        }
    }

    public void deleteProblems(Collection<String> problemIds) {
        if (CollectionUtils.isEmpty(problemIds)) {
            return;
        }
        // The ids are written into the SQL text by prepareListForInQuery rather than bound as
        // parameters; the early return above skips issuing a statement when there is nothing to
        // delete.
        String query = "DELETE FROM oosproblem" +
                " WHERE oosproblemid " +
                "IN (" + DataBaseUtils.prepareListForInQuery(problemIds) + ") ";
        dbw.execSQL(query);
    }

    public void deleteAllProblems() {
        DataBaseUtils.clearTable(dbw, "oosproblem");
    }
}
