/*
 * Keeps a per-sales-point tally of how many times each survey was created on the current day,
 * stored in one row per sales point and day of the year. The tally is a JSON object mapping survey
 * id to count. readTodaysSurveysCounts loads it for reads. Check and uncheck do a
 * read-modify-write inside one transaction and rewrite the whole map through the shared
 * insert-or-replace statement.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.SalesPointSurveyStateCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SalesPointSurveysStateTable;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class SalesPointSurveyStateDao extends BaseDao implements SalesPointSurveysStateTable {
    private static final String LOG_TAG = SalesPointSurveyStateDao.class.getSimpleName();

    /**
     * Compiled once in the constructor and reused by every write. insertOrReplace clears its
     * bindings before each use, so values from an earlier call never leak into the next one.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public SalesPointSurveyStateDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "salespointsurveysstates",
                new String[]{"salespointid", "day_of_the_year", "survey_ids_with_counts"});
    }

    /**
     * Keeps only the ids whose count today is above zero. For example, a stored map
     * {"s1":2,"s2":0} yields just "s1". When no row exists for today the map is empty and so is
     * the list.
     */
    public List<String> readTodayFilledSurveyIds(String salespointId) {
        Map<String, Integer> surveysNumbers = readTodaysSurveysCounts(salespointId);
        List<String> filledSurveyIds = new ArrayList<>();
        for (Map.Entry<String, Integer> surveyCountEntry : surveysNumbers.entrySet()) {
            if (surveyCountEntry.getValue() > 0) {
                filledSurveyIds.add(surveyCountEntry.getKey());
            }
        }
        return filledSurveyIds;
    }

    public void checkTodaysCreatedSurvey(String salesPointId, String surveyId) {
        changeTodayCreatedSurveyCount(salesPointId, surveyId, true);
    }

    public void uncheckTodaysCreatedSurvey(String salesPointId, String surveyId) {
        changeTodayCreatedSurveyCount(salesPointId, surveyId, false);
    }

    /**
     * A true flag adds one to the count and a false flag subtracts one, but never below zero: 3
     * becomes 2, and 0 stays 0. The survey id is written back even when its count ends at zero, so
     * unchecking an unknown id stores it with 0. The transaction keeps the read and the rewrite of
     * the map together.
     */
    private void changeTodayCreatedSurveyCount(String salesPointId, String surveyId, boolean flag) {
        dbw.beginTransactionNonExclusive();
        try {
            Map<String, Integer> surveyCounts = readTodaysSurveysCounts(salesPointId);
            int currentCount = 0;
            if (surveyCounts.containsKey(surveyId)) {
                currentCount = surveyCounts.get(surveyId);
            }
            if (flag) {
                currentCount += 1;
            } else {
                if (currentCount > 0) currentCount -= 1;
            }
            surveyCounts.put(surveyId, currentCount);
            insertOrReplace(salesPointId, surveyCounts);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * The day is the day of the year taken from the default Calendar, with no year in the key. The
     * first matching row's JSON map is returned, or an empty HashMap when none matches.
     * changeTodayCreatedSurveyCount puts into that empty HashMap directly.
     */
    private Map<String, Integer> readTodaysSurveysCounts(String salesPointId) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_YEAR);
        String SQL = "SELECT survey_ids_with_counts FROM salespointsurveysstates WHERE salespointid = ? AND day_of_the_year = ?";
        MLog.d(LOG_TAG, SQL);
        Cursor cursor = dbr.rawQuery(SQL, new String[]{salesPointId, day+""});
        SalesPointSurveyStateCursorWrapper cursorWrapper = new SalesPointSurveyStateCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getSurveyIds();
            }
        } finally {
            cursorWrapper.close();
        }
        return new HashMap<>(0);
    }

    private void insertOrReplace(String salesPointId, Map<String, Integer> surveyCounts) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_YEAR);
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, salesPointId);
        insertOrReplaceStatement.bindLong(2, day);
        // If serialization fails, the error is reported and the statement still executes with
        // column 3 unbound, so that column is written as NULL.
        try {
            String surveyCountsJson = Utils.getObjectMapper().writeValueAsString(surveyCounts);
            insertOrReplaceStatement.bindString(3, surveyCountsJson);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }
        insertOrReplaceStatement.execute();
    }
}
