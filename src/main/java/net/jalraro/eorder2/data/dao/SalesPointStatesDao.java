/*
 * Counts, for each sales point, the documents created on the current day, keyed by
 * Calendar.DAY_OF_YEAR in salespointstates. The increment and decrement methods first insert a
 * bare row for the sales point if none exists, then update it, both steps in one transaction. A
 * stored day other than today resets the counter instead of adjusting it.
 * readSalesPointsForThoseThatWhomCreatedDocumentsToday then narrows a list of sales points to
 * those whose counter for today is above zero.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.SalesPointStatesCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SalesPointStatesTable;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Class that represents a DAO and contains a pre-defined set of useful operations that refer to
 * the SalesPointStatesTable table.
 */
public class SalesPointStatesDao extends BaseDao implements SalesPointStatesTable {

    private static final String LOG_TAG = SalesPointStatesDao.class.getSimpleName();

    /**
     * Constructor.
     */
    public SalesPointStatesDao(DbHelper dbh) {
        super(dbh);
    }

    public List<String> readSalesPointsForThoseThatWhomCreatedDocumentsToday(List<String> salesPointsIds) {
        // Empty input returns an empty list without querying.
        if (Utils.isCollectionEmpty(salesPointsIds)) return new ArrayList<>(0);
        String listStr = DataBaseUtils.prepareListForInQuery(salesPointsIds);

        // The day number comes from a Calendar in the device's default time zone.
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        final String query = "SELECT salespointid FROM salespointstates WHERE salespointid IN (" + listStr + ")"
                + " AND day_of_year = ? AND documents_created > 0";

        MLog.d(LOG_TAG, query);

        // The day is passed as a string bind argument. Example: with ids a and b, where a's row
        // has today's day and count 2 and b's row has an earlier day, only a is returned.
        Cursor cursor = dbw.rawQuery(query, new String[]{"" + dayOfYear});
        SalesPointStatesCursorWrapper statesCursor = new SalesPointStatesCursorWrapper(cursor);
        try {
            return statesCursor.getList(0);
        } finally {
            statesCursor.close();
        }
    }

    public void incrementDocumentsCreatedCountForToday(String salespointId) {
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        dbw.beginTransactionNonExclusive();
        try {
            //Добавление если не существует
            final String query2 = "INSERT OR IGNORE INTO salespointstates (salespointid) VALUES (?) ";
            dbw.execSQL(query2, new String[]{salespointId});

            //Обновление значений
            final String query = "UPDATE salespointstates SET "
                    + "day_of_year = ?, "
                    + "documents_created = CASE WHEN day_of_year = ? THEN documents_created + 1 ELSE 1 END "
                    + " WHERE salespointid = ?";
            // In an SQLite UPDATE every right-hand expression sees the row's old values, so the
            // CASE compares the previously stored day even though day_of_year is set in the same
            // statement. Example: stored day 100 and count 2 give count 3 on day 100, but day 101
            // and count 1 on day 101.
            dbw.execSQL(query, new String[]{dayOfYear + "", dayOfYear + "", salespointId});

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void decrementDocumentsCreatedCountForToday(String salespointId, Date lastModifiedDate) {
        // With a null date the counter is decremented unconditionally. A date that is not today
        // leaves it unchanged.
        if (lastModifiedDate != null) {// Уменьшаем счётчик только для документов, изменённых сегодня
            if (!DateUtils.isToday(lastModifiedDate)) return;
        }

        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        dbw.beginTransactionNonExclusive();
        try {
            //Добавление если не существует
            final String query2 = "INSERT OR IGNORE INTO salespointstates (salespointid) VALUES (?) ";
            dbw.execSQL(query2, new String[]{salespointId});

            //Обновление значений
            final String query = "UPDATE salespointstates SET "
                    + "day_of_year = ?, "
                    + "documents_created = CASE WHEN day_of_year = ? THEN MAX(documents_created - 1, 0) ELSE 0 END "
                    + " WHERE salespointid = ?";
            // MAX floors the counter at zero: a count of 1 becomes 0, and 0 stays 0. A row from
            // another day is moved to today with count 0.
            dbw.execSQL(query, new String[]{dayOfYear + "", dayOfYear + "", salespointId});

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
