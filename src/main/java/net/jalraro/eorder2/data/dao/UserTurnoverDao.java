/*
 * Persists turnover rows (division, channel, day, amount with and without VAT, update time) in the
 * userturnover table and answers aggregate queries over them. Writes go through one reused
 * compiled INSERT OR REPLACE statement inside a transaction. Each reader builds its SQL, often
 * with optional date bounds, runs it on dbr and closes its cursor wrapper in a finally block.
 * Dates are compared as epoch milliseconds after DateUtils.getOnlyDate, the same normalization
 * insertOrUpdateTurnoverForToday applies when it stores a row, so that row matches equality
 * lookups for the same day. insertOrUpdateTurnoverForToday combines readTurnover with
 * insertOrReplace to keep a running daily total.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.UserTurnoverCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.UserTurnoverTable;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class UserTurnoverDao extends BaseDao implements UserTurnoverTable, InsertOrReplaceItems<UserTurnover> {
    private static final String LOG_TAG = UserTurnoverDao.class.getSimpleName();

    /**
     * Compiled once per DAO and reused for every row of every insertOrReplace call, so its
     * bindings must be cleared before each row; the seven columns map to bind indexes 1 to 7 in
     * this order. Field initializers run after super(dbHelper), so dbw must already be set by
     * then.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "userturnover", new String[]{
            "userturnoverid",
            "divisionid",
            "channelid",
            "date",
            "turnover",
            "turnoverwithoutvat",
            "updated",
    });

    public UserTurnoverDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<UserTurnover> userTurnovers) {
        // When Utils.isCollectionEmpty accepts the list, the method returns before any transaction
        // is opened.
        if(Utils.isCollectionEmpty(userTurnovers)) return;

        // All rows commit together: if any bind or execute throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole batch back.
        dbw.beginTransactionNonExclusive();
        try {
            for (UserTurnover uo : userTurnovers) {
                // Without clearing, a null turnover would leave the previous row's value bound at
                // index 5 or 6; clearing makes that column NULL instead.
                insertOrReplaceStatement.clearBindings();
                // Android's bindString throws IllegalArgumentException on a null value, so id,
                // divisionId and channelId must be non-null; a null date or updated fails with
                // NullPointerException at getTime.
                insertOrReplaceStatement.bindString(1, uo.getId());
                insertOrReplaceStatement.bindString(2, uo.divisionId);
                insertOrReplaceStatement.bindString(3, uo.channelId);
                insertOrReplaceStatement.bindLong(4, uo.date.getTime());
                // Amounts are bound as BigDecimal.toString text rather than as a double.
                if (uo.turnover != null) insertOrReplaceStatement.bindString(5, uo.turnover.toString());
                if (uo.turnoverWithoutVat != null) insertOrReplaceStatement.bindString(6, uo.turnoverWithoutVat.toString());
                insertOrReplaceStatement.bindLong(7, uo.updated.getTime());

                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteUserTurnoverOlderThan (Date date) {
        // Strict less-than against the normalized date: rows dated on that same day are kept, and
        // only earlier days are removed.
        dbw.execSQL("DELETE FROM userturnover WHERE date < ?", new String[]{"" + DateUtils.getOnlyDate(date).getTime()});
    }

    public void deleteUserTurnoversForDivisionIds(List<String> divisionIds) {
        // The division ids are put into the SQL text by DataBaseUtils.prepareListForInQuery rather
        // than bound as arguments.
        String query = "DELETE FROM userturnover WHERE divisionid IN (" + DataBaseUtils.prepareListForInQuery(divisionIds) + ")";
        dbw.execSQL(query);
    }

    /**
     * Reads the record with the latest date from all the records.
     *
     * @return the latest {@link UserTurnover} record, or null if there is none
     */
    public UserTurnover readLatestRecordDate() {
        UserTurnover latestTurnover2 = null;

        // An aggregate without GROUP BY always yields exactly one row, even on an empty table,
        // where MAX(date) is NULL; SQLite fills the bare turnover and updated columns from the row
        // that holds the maximum date.
        String query = "SELECT turnover , updated,  MAX(date) AS date FROM userturnover";
        Cursor cursor = dbr.rawQuery(query, null);
        UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                // The NULL date is what signals an empty table, so the method returns null instead
                // of an entity with no date.
                if (!wrapper.isNull(wrapper.getColumnIndexOrThrow("date"))) {
                    latestTurnover2 = new UserTurnover();
                    latestTurnover2.turnover = wrapper.getTurnover();
                    latestTurnover2.turnoverWithoutVat = wrapper.getTurnoverWithoutVat();
                    latestTurnover2.date = wrapper.getDate();
                    latestTurnover2.updated = wrapper.getUpdated();
                }
            }
        } finally {
            wrapper.close();
        }
        return latestTurnover2;
    }

    /**
     * Reads userTurnover between dateFrom [>=, <=] dateTo, summed per date
     *
     * @return list of {@link UserTurnover} entities
     */
    public List<UserTurnover> readUserTotalUserTurnovers(Date dateFrom, Date dateTo) {
        List<UserTurnover> resultList = new ArrayList<>();
        List<String> subsQuery = new ArrayList<>();

        // Sums all channels and divisions into one row per stored date, in ascending date order.
        StringBuilder query = new StringBuilder("SELECT "
                + "date, "
                + "SUM(turnover) AS turnover, "
                + "SUM(turnoverwithoutvat) AS turnoverwithoutvat "
                + "FROM userturnover ");
        // WHERE and AND are added only for the bounds given, and arguments are appended in the
        // same order as their placeholders. Example: only dateTo gives "WHERE date <= ?" with one
        // argument; both null read the whole table.
        if(dateFrom!=null || dateTo!=null) query.append("WHERE ");
        if(dateFrom != null) {
            query.append("date >= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateFrom).getTime());
        }
        if(dateTo != null) {
            if(dateFrom!=null) query.append("AND ");
            query.append("date <= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateTo).getTime());
        }
        query.append("GROUP BY date ");
        query.append("ORDER BY date ");
        MLog.d(LOG_TAG, query.toString()+ " " + "args: " + subsQuery.toString());
        Cursor cursor = dbr.rawQuery(query.toString(), subsQuery.toArray(new String[subsQuery.size()]));
        UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                do {
                    UserTurnover ut = new UserTurnover();
                    ut.date = wrapper.getDate();
                    ut.turnover = wrapper.getTurnover();
                    ut.turnoverWithoutVat = wrapper.getTurnoverWithoutVat();
                    // SUM yields NULL when every value in a group is NULL; such days are reported
                    // as zero instead of null.
                    if (ut.turnover == null) ut.turnover = BigDecimal.ZERO;
                    if (ut.turnoverWithoutVat == null) ut.turnoverWithoutVat = BigDecimal.ZERO;
                    resultList.add(ut);
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return resultList;
    }

    /**
     * Reads userTurnover between dateFrom [>=, <=] dateTo, summed per date and channel
     *
     * @return map of channel id to its list of {@link UserTurnover} entities
     */
    public Map<String, List<UserTurnover>> readUserTurnoversPerChannel(Date dateFrom, Date dateTo) {
        Map<String, List<UserTurnover>> resultMap = new HashMap<>();
        List<String> subsQuery = new ArrayList<>();

        StringBuilder query = new StringBuilder("SELECT "
                + "channelid, "
                + "date, "
                + "SUM(turnover) AS turnover, "
                + "SUM(turnoverwithoutvat) AS turnoverwithoutvat "
                + "FROM userturnover ");
        if(dateFrom!=null || dateTo!=null) query.append("WHERE ");
        if(dateFrom != null) {
            query.append("date >= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateFrom).getTime());
        }
        if(dateTo != null) {
            if(dateFrom!=null) query.append("AND ");
            query.append("date <= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateTo).getTime());
        }
        // Rows come back ordered by date, so each channel's list ends up in ascending date order.
        // Unlike readUserTotalUserTurnovers, NULL sums stay null here.
        query.append("GROUP BY date, channelid ");
        query.append("ORDER BY date ");
        MLog.d(LOG_TAG, query.toString()+ " " + "args: " + subsQuery.toString());
        Cursor cursor = dbr.rawQuery(query.toString(), subsQuery.toArray(new String[subsQuery.size()]));
        UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                do {
                    String channelId = wrapper.getChannelId();
                    // containsKey records whether the list is new, so the map is written only once
                    // per channel; later rows for that channel append to the list already stored.
                    boolean containsKey = true;
                    List<UserTurnover> resultList = resultMap.get(channelId);
                    if(resultList == null) {
                        resultList = new ArrayList<>();
                        containsKey = false;
                    }
                    UserTurnover ut = new UserTurnover();
                    ut.date = wrapper.getDate();
                    ut.turnover = wrapper.getTurnover();
                    ut.turnoverWithoutVat = wrapper.getTurnoverWithoutVat();
                    resultList.add(ut);
                    if(!containsKey) {
                        resultMap.put(channelId, resultList);
                    }
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return resultMap;
    }


    /**
     * Returns stored rows, not sums, so a date appears once for each row stored on it; both bounds
     * are optional and inclusive, and amounts may be null.
     */
    public List<UserTurnover> readKpiValues(Date dateFrom, Date dateTo) {
        boolean from = dateFrom != null;
        boolean to = dateTo != null;
        List<String> subsQuery = new ArrayList<>(2);

        final StringBuilder query = new StringBuilder("SELECT "
                + "date, "
                + "turnover, "
                + "turnoverwithoutvat "
                + "FROM userturnover ");
        if(from || to) query.append("WHERE ");
        if(from) {
            query.append("date>= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateFrom).getTime());
            if(to) query.append("AND ");
        }
        if(to) {
            query.append("date<= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateTo).getTime());
        }
        query.append(" ORDER BY date ");
        final Cursor cursor = dbr.rawQuery(query.toString(), subsQuery.toArray(new String[subsQuery.size()]));
        final UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {

            final List<UserTurnover> result;
            if(wrapper.moveToFirst()) {
                // Sized to the row count; with no rows an empty list is returned, never null.
                result = new ArrayList<>(wrapper.getCount());
                do {
                    UserTurnover kpi = new UserTurnover();
                    kpi.date = wrapper.getDate();
                    kpi.turnover = wrapper.getTurnover();
                    kpi.turnoverWithoutVat = wrapper.getTurnoverWithoutVat();
                    result.add(kpi);
                } while (wrapper.moveToNext());
            } else {
                result = new ArrayList<>(0);
            }
            // The finally block closes the wrapper before this return completes.
            return result;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Adds turnover to today's running total. readTurnover sums every row of the day regardless of
     * division or channel, and the result is written as one row tagged with the given division and
     * channel. Example: today's rows sum to 100 and turnover is 20, so the row stored holds 120.
     */
    public void insertOrUpdateTurnoverForToday(String divisionId, String channelId, BigDecimal turnover, BigDecimal turnoverWithoutVat) {
        // Nothing is recorded unless Utils.isBigDecimalMoreThan0 accepts turnover;
        // turnoverWithoutVat is not checked, and a null one fails at add below.
        if(!Utils.isBigDecimalMoreThan0(turnover)) return;
        Date now = new Date();
        BigDecimal turnoverForToday =  readTurnover(now, true);
        BigDecimal turnoverWithoutVatForToday = readTurnover(now, false);
        UserTurnover userTurnover = new UserTurnover();
        userTurnover.divisionId = divisionId;
        userTurnover.channelId = channelId;
        // The stored date uses the same getOnlyDate normalization that readTurnover matches with
        // "=", so a later call for the same day sums this row too.
        userTurnover.date = DateUtils.getOnlyDate(now);
        userTurnover.updated = now;
        userTurnover.turnover = turnoverForToday.add(turnover);
        userTurnover.turnoverWithoutVat = turnoverWithoutVatForToday.add(turnoverWithoutVat);
        List<UserTurnover> entities = new ArrayList<>(1);
        entities.add(userTurnover);
        insertOrReplace(entities);
    }

    /**
     * @return {@link BigDecimal#ZERO} if no turnover is found
     */
    public BigDecimal readTurnover(Date date, boolean withVat) {
        final StringBuilder query = new StringBuilder("SELECT ");
        // Both branches alias the sum as turnover, so getTurnover reads it whichever amount was
        // chosen.
        if(withVat) query.append("SUM(turnover) AS turnover ");
        else query.append("SUM(turnoverwithoutvat) AS turnover ");
        query.append("FROM userturnover WHERE date = ? ");

        MLog.d(LOG_TAG, query.toString());

        final Cursor cursor = dbr.rawQuery(query.toString(), new String[]{"" + DateUtils.getOnlyDate(date).getTime()});
        final UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            // One aggregate row always comes back; its sum is NULL when no row has that date,
            // which falls through to ZERO.
            if(wrapper.moveToFirst()) {
                BigDecimal result = wrapper.getTurnover();
                if(result != null) return result;
            }
        } finally {
            wrapper.close();
        }
        return BigDecimal.ZERO;
    }

    /**
     * @param withVat false - no vat, true - with vat
     * @return {@link BigDecimal#ZERO} if no turnover is found
     */
    public BigDecimal readSumTurnover(Date dateFrom, Date dateTo, boolean withVat) {
        boolean from = dateFrom != null;
        boolean to = dateTo != null;
        List<String> subsQuery = new ArrayList<>(2);

        final StringBuilder query = new StringBuilder("SELECT ");
        // No alias is given, so the value is read by column index 0 through CustomCursorWrapper
        // instead of by name.
        if(withVat) query.append("SUM(turnover) ");
        else query.append("SUM(turnoverwithoutvat) ");
        query.append("FROM userturnover ");
        // Bounds are optional and inclusive; with neither, the whole table is summed into one
        // value.
        if(from || to) query.append("WHERE ");
        if(from) {
            query.append("date>= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateFrom).getTime());
            if(to) query.append("AND ");
        }
        if(to) {
            query.append("date<= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateTo).getTime());
        }

        final Cursor cursor = dbr.rawQuery(query.toString(), subsQuery.toArray(new String[subsQuery.size()]));
        final CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                BigDecimal result = wrapper.getBigDecimal(0);
                if(result != null) return result;
            }
        } finally {
            wrapper.close();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Per-channel sums for the single normalized day; channels with no rows that day are absent
     * from the map.
     */
    public Map<String, BigDecimal> readTurnoversSumByChannel(Date date, boolean withVat) {
        Map<String, BigDecimal> retVal = new HashMap<>();
        final StringBuilder query = new StringBuilder("SELECT channelid, ");
        if(withVat) query.append("SUM(turnover) AS turnover ");
        else query.append("SUM(turnoverwithoutvat) AS turnover ");
        query.append("FROM userturnover WHERE date = ? ");
        query.append("GROUP BY channelid");
        final Cursor cursor = dbr.rawQuery(query.toString(), new String[]{"" + DateUtils.getOnlyDate(date).getTime()});
        final UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                do {
                    // Column 0 is channelid, so this skips groups whose channel is NULL, while a
                    // NULL sum is still put into the map.
                    if(!wrapper.isNull(0)) {
                        retVal.put(wrapper.getChannelId(), wrapper.getTurnover());
                    }
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return retVal;
    }

    /**
     * Same as the single-day overload, but over an optional inclusive range; with both bounds null
     * it sums each channel over the whole table.
     */
    public Map<String, BigDecimal> readTurnoversSumByChannel(Date dateFrom, Date dateTo, boolean withVat) {
        Map<String, BigDecimal> resultMap = new HashMap<>();
        List<String> subsQuery = new ArrayList<>(0);

        StringBuilder query = new StringBuilder("SELECT channelid, ");
        if(withVat) query.append("SUM(turnover) AS turnover ");
        else query.append("SUM(turnoverwithoutvat) AS turnover ");
        query.append("FROM userturnover ");
        if(dateFrom!=null || dateTo!=null) query.append("WHERE ");
        if(dateFrom != null) {
            query.append("date >= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateFrom).getTime());
        }
        if(dateTo != null) {
            if(dateFrom!=null) query.append("AND ");
            query.append("date <= ? ");
            subsQuery.add("" + DateUtils.getOnlyDate(dateTo).getTime());
        }
        query.append("GROUP BY channelid ");

        final Cursor cursor = dbr.rawQuery(query.toString(), subsQuery.toArray(new String[subsQuery.size()]));
        final UserTurnoverCursorWrapper wrapper = new UserTurnoverCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                do {
                    // Column 0 is channelid here as well, so only groups with a NULL channel are
                    // skipped.
                    if(!wrapper.isNull(0)) {
                        resultMap.put(wrapper.getChannelId(), wrapper.getTurnover());
                    }
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return resultMap;
    }


}
