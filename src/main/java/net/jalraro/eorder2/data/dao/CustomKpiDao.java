/*
 * Stores custom KPI rows in the customkpi table and reads them back, combined with display
 * settings from customkpihead, in two shapes: per division for one sales point, and aggregated
 * over all rows for the dashboard. Writes go through one precompiled insert-or-replace statement
 * inside a transaction, after rows flagged deleted are removed by custom KPI id. Each read first
 * loads the heads and keeps only those whose function is in CustomKpiHead.ALL_FUNCTIONS. It then
 * runs current-month, previous-month and constant queries and merges their values per KPI type.
 * Nested types hold the SQL texts, the merged result objects and a SharedPreferences cache of
 * aggregated KPIs stored as JSON.
 */
package net.jalraro.eorder2.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomKpiCursorWrapper;
import net.jalraro.eorder2.data.cursor.CustomKpiHeadCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.CustomKpiTable;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CustomKpiUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.Utils;

public class CustomKpiDao extends BaseDao implements CustomKpiTable, InsertOrReplaceItems<CustomKpiModel> {
    private static final String LOG_TAG = CustomKpiDao.class.getSimpleName();

    /**
     * Compiled once by the constructor against dbw and reused for every row; its eight parameter
     * indexes follow the column order in buildInsertOrReplaceStatement, so the two must change
     * together.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public CustomKpiDao(DbHelper dbHelper) {
        super(dbHelper);

        insertOrReplaceStatement = buildInsertOrReplaceStatement();
    }

    /**
     * Splits the input with EntityUtils.separateEntitiesByDeletedValue, deletes the deleted
     * group's rows by custom KPI id, then writes each remaining KPI; both steps share one
     * transaction, so a failure in either rolls everything back and the table never holds half a
     * batch.
     */
    @Override
    public void insertOrReplace(List<CustomKpiModel> customKpis) {
        // An empty batch returns before any transaction is opened.
        if (Utils.isCollectionEmpty(customKpis)) {
            return;
        }

        EntityUtils.SeparatedEntitiesByDeletedValue<CustomKpiModel> separatedEntities =
                EntityUtils.separateEntitiesByDeletedValue(customKpis);

        dbw.beginTransactionNonExclusive();
        try {
            // deleteKpisByIds also returns early on an empty id list; this check avoids extracting
            // ids at all when nothing is flagged deleted.
            if (!separatedEntities.deletedEntities.isEmpty()) {
                deleteKpisByIds(CustomKpiUtils.getCustomKpiIdsFromCustomKpis(separatedEntities.deletedEntities));
            }

            for (CustomKpiModel customKpi : separatedEntities.nonDeletedEntities) {
                // Clearing leaves every parameter NULL, so the optional columns skipped below
                // (division, sales point, period start, text value) are stored as NULL instead of
                // keeping the previous row's bindings.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, customKpi.getId());
                if (!Utils.isStringEmpty(customKpi.divisionId)) {
                    insertOrReplaceStatement.bindString(2, customKpi.divisionId);
                }
                if (!Utils.isStringEmpty(customKpi.salesPointId)) {
                    insertOrReplaceStatement.bindString(3, customKpi.salesPointId);
                }
                // kpiType and value are bound without checks and must be non-null, since
                // SQLiteStatement.bindString rejects null.
                insertOrReplaceStatement.bindString(4, customKpi.kpiType);
                insertOrReplaceStatement.bindLong(5, customKpi.periodType);
                // A null periodStart stores NULL, which marks a constant KPI: the constant queries
                // select exactly the rows with periodstart IS NULL, and deleteKpisOlderThan never
                // removes them.
                if (customKpi.periodStart != null) {
                    insertOrReplaceStatement.bindLong(6, customKpi.periodStart.getTime());
                }
                // The BigDecimal is stored as its toString text, so scale is kept, e.g. 12.50 is
                // written as "12.50".
                insertOrReplaceStatement.bindString(7, customKpi.value.toString());
                if (!Utils.isStringEmpty(customKpi.textValue)) {
                    insertOrReplaceStatement.bindString(8, customKpi.textValue);
                }

                insertOrReplaceStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns, for one sales point, a map from division id to that division's KPI entries sorted
     * by head position. Three queries fill monthPeriod for the given month, previousMonthPeriod
     * for the month before, and value/textValue from constant rows; kpiMap merges them so one KPI
     * type seen by several queries for the same division yields one object.
     */
    public Map<String, List<CustomKpiData>> getCustomKpiDatasPerDivision(Date month, String salesPointId) {
        Cursor customKpiHeadCursor = dbr.rawQuery(Statements.READ_CUSTOM_KPI_HEADS_FOR_SALES_POINTS_QUERY, new String[]{salesPointId});
        CustomKpiHeadCursorWrapper wrapper = new CustomKpiHeadCursorWrapper(customKpiHeadCursor);

        Map<String, CustomKpiHead> customKpiHeadMap = null;
        try {
            if (wrapper.moveToFirst()) {
                customKpiHeadMap = new HashMap<>(wrapper.getCount());
                do {
                    CustomKpiHead customKpiHead = new CustomKpiHead();
                    customKpiHead.name = wrapper.getName();
                    customKpiHead.tolerancePercent = wrapper.getTolerancePercent();
                    customKpiHead.kpiType = wrapper.getKpiType();
                    customKpiHead.position = wrapper.getPosition();
                    customKpiHead.isBold = wrapper.isBold();
                    customKpiHead.isInversed = wrapper.isInversed();
                    customKpiHead.function = wrapper.getFunction();
                    customKpiHead.color = wrapper.getColor();
                    customKpiHead.useTextValue = wrapper.isUseTextValue();
                    // Heads whose function is not in CustomKpiHead.ALL_FUNCTIONS are dropped, and
                    // so are all their KPI rows, because kpiTypes below is built only from this
                    // map's keys.
                    if (CustomKpiHead.ALL_FUNCTIONS.contains(customKpiHead.function)) {
                        customKpiHeadMap.put(customKpiHead.kpiType, customKpiHead);
                    }
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }

        // The map is still null when no head row came back; with no qualifying head no KPI query
        // runs and an empty map is returned.
        if (Utils.isMapEmpty(customKpiHeadMap)) {
            return new HashMap<>(0);
        }

        Map<String, List<CustomKpiData>> customKpis = new HashMap<>();
        // keyed by "kpiType|divisionId"
        Map<String, CustomKpiData> kpiMap = new HashMap<>();
        // The IN list is spliced into the SQL text through SUBSTITUTE_STRING; the other values are
        // bound as ? parameters in query order: period type, period start millis, sales point id.
        String kpiTypes = DataBaseUtils.prepareListForInQuery(customKpiHeadMap.keySet());
        List<String> arguments = new ArrayList<>();
        String rawQuery = Statements.READ_CUSTOM_KPI_FOR_DIVISIONS_PER_SALES_POINT_QUERY.replace(Statements.SUBSTITUTE_STRING, kpiTypes);
        arguments.add("30");
        // The bound period start is the millisecond value of DateUtils.getFirstMonthDayDate(month)
        // and is compared for equality with periodstart, so it must match the value
        // insertOrReplace wrote exactly.
        Date periodStart = DateUtils.getFirstMonthDayDate(month);
        arguments.add(periodStart.getTime() + "");
        arguments.add(salesPointId);
        Cursor customKpiDataCursor = dbr.rawQuery(rawQuery, arguments.toArray(new String[arguments.size()]));
        CustomKpiCursorWrapper cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

        try {
            if (cursorWrapper.moveToFirst()) {
                do {
                    String divisionId = cursorWrapper.getDivisionId();
                    String kpiType = cursorWrapper.getKpiType();
                    BigDecimal on = cursorWrapper.getValue();
                    CustomKpiHead head = customKpiHeadMap.get(kpiType);
                    List<CustomKpiData> divisionCustomKpis = customKpis.get(divisionId);
                    if (divisionCustomKpis == null) {
                        divisionCustomKpis = new ArrayList<>();
                    }
                    // Every current-month row creates a new object and appends it to its
                    // division's list; kpiMap remembers it under kpiType|divisionId so the later
                    // queries update that same object.
                    CustomKpiData kpiData = new CustomKpiData(head);
                    kpiData.monthPeriod = on;
                    kpiData.kpiType = kpiType;
                    divisionCustomKpis.add(kpiData);
                    kpiMap.put(kpiType + "|" + divisionId, kpiData);
                    customKpis.put(divisionId, divisionCustomKpis);
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }

        arguments.clear();
        rawQuery = Statements.READ_CUSTOM_KPI_FOR_DIVISIONS_PER_SALES_POINT_PREV_QUERY.replace(Statements.SUBSTITUTE_STRING, kpiTypes);
        arguments.add("30");
        // Calendar.add clamps the day, so a month date of 31 March becomes 28 or 29 February,
        // still the previous month, before getFirstMonthDayDate is applied.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month);
        calendar.add(Calendar.MONTH, -1);
        Date prevPeriodStart = DateUtils.getFirstMonthDayDate(calendar.getTime());
        arguments.add(prevPeriodStart.getTime() + "");
        arguments.add(salesPointId);
        customKpiDataCursor = dbr.rawQuery(rawQuery, arguments.toArray(new String[arguments.size()]));
        cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

        try {
            if (cursorWrapper.moveToFirst()) {
                do {
                    String kpiType = cursorWrapper.getKpiType();
                    String divisionId = cursorWrapper.getDivisionId();
                    BigDecimal on = cursorWrapper.getValue();
                    CustomKpiHead head = customKpiHeadMap.get(kpiType);
                    // A previous-month value with no current-month entry creates an object whose
                    // monthPeriod stays null; it is appended to its division's list, which is
                    // created when the division is new.
                    CustomKpiData kpiData = kpiMap.get(kpiType + "|" + divisionId);
                    boolean newKpiData = false;
                    if (kpiData == null) {
                        kpiData = new CustomKpiData(head);
                        newKpiData = true;
                    }
                    kpiData.previousMonthPeriod = on;
                    if (newKpiData) {
                        kpiMap.put(kpiType + "|" + divisionId, kpiData);
                        List<CustomKpiData> divisionCustomKpis = customKpis.get(divisionId);
                        if (divisionCustomKpis == null) {
                            divisionCustomKpis = new ArrayList<>();
                            customKpis.put(divisionId, divisionCustomKpis);
                        }
                        divisionCustomKpis.add(kpiData);
                    }
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }

        arguments.clear();
        rawQuery = Statements.READ_CUSTOM_KPI_CONST_FOR_DIVISIONS_PER_SALES_POINT_QUERY.replace(Statements.SUBSTITUTE_STRING, kpiTypes);
        // Constant rows are selected by period type "0" and periodstart IS NULL, so no date is
        // bound here, only period type and sales point before the IN list.
        arguments.add("0");
        arguments.add(salesPointId);
        customKpiDataCursor = dbr.rawQuery(rawQuery, arguments.toArray(new String[arguments.size()]));
        cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

        try {
            if (cursorWrapper.moveToFirst()) {
                do {
                    String kpiType = cursorWrapper.getKpiType();
                    String divisionId = cursorWrapper.getDivisionId();
                    BigDecimal on = cursorWrapper.getValue();
                    String text = cursorWrapper.getTextValue();
                    CustomKpiHead head = customKpiHeadMap.get(kpiType);
                    CustomKpiData kpiData = kpiMap.get(kpiType + "|" + divisionId);
                    boolean newKpiData = false;
                    if (kpiData == null) {
                        kpiData = new CustomKpiData(head);
                        newKpiData = true;
                    }
                    // Constant rows fill value and textValue rather than the month fields, and
                    // isConstantKpi tells callers which fields carry the data.
                    kpiData.textValue = text;
                    kpiData.value = on;
                    kpiData.isConstantKpi = true;
                    if (newKpiData) {
                        kpiMap.put(kpiType + "|" + divisionId, kpiData);
                        List<CustomKpiData> divisionCustomKpis = customKpis.get(divisionId);
                        if (divisionCustomKpis == null) {
                            divisionCustomKpis = new ArrayList<>();
                            customKpis.put(divisionId, divisionCustomKpis);
                        }
                        divisionCustomKpis.add(kpiData);
                    }
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }

        // Collections.sort uses CustomKpiData.compareTo, ordering each list by ascending head
        // position; the sort is stable, so equal positions keep query order.
        for (Map.Entry<String, List<CustomKpiData>> entry : customKpis.entrySet()) {
            Collections.sort(entry.getValue());
        }

        return customKpis;
    }

    /**
     * Builds one aggregated entry per dashboard KPI type across all divisions and sales points,
     * keyed by kpiType and ordered by head position. Each head costs three queries, so N heads run
     * 3N queries; a type is absent from the result when all three find nothing.
     */
    public Map<String, CustomKpiData> readDashboardCustomKpis() {
        Cursor customKpiHeadCursor = dbr.rawQuery(Statements.READ_CUSTOM_KPI_HEADS_FOR_DASHBOARD_QUERY, null);
        CustomKpiHeadCursorWrapper wrapper = new CustomKpiHeadCursorWrapper(customKpiHeadCursor);

        Map<String, CustomKpiHead> customKpiHeadMap = null;
        try {
            if (wrapper.moveToFirst()) {
                customKpiHeadMap = new HashMap<>(wrapper.getCount());
                do {
                    CustomKpiHead customKpiHead = new CustomKpiHead();
                    customKpiHead.name = wrapper.getName();
                    customKpiHead.tolerancePercent = wrapper.getTolerancePercent();
                    customKpiHead.kpiType = wrapper.getKpiType();
                    customKpiHead.position = wrapper.getPosition();
                    customKpiHead.isBold = wrapper.isBold();
                    customKpiHead.isInversed = wrapper.isInversed();
                    customKpiHead.function = wrapper.getFunction();
                    customKpiHead.color = wrapper.getColor();
                    customKpiHead.useTextValue = wrapper.isUseTextValue();
                    customKpiHead.kpiType = wrapper.getKpiType();
                    if (CustomKpiHead.ALL_FUNCTIONS.contains(customKpiHead.function)) {
                        customKpiHeadMap.put(customKpiHead.kpiType, customKpiHead);
                    }
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }

        if (Utils.isMapEmpty(customKpiHeadMap)) {
            return new HashMap<>(0);
        }

        // Both period starts derive from the device's current time; the previous-month date is now
        // minus one month before getFirstMonthDayDate is applied.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        Date prevMonthPeriodStart = DateUtils.getFirstMonthDayDate(calendar.getTime());
        Date monthPeriodStart = DateUtils.getFirstMonthDayDate();
        Map<String, CustomKpiData> customKpis = new HashMap<>();

        for (CustomKpiHead head : customKpiHeadMap.values()) {
            // The head's function is spliced in upper-cased as the SQL aggregate, e.g. function
            // "sum" gives SELECT SUM(value) AS value ...; kpiType, period type and period start
            // are bound.
            String rawQuery = Statements.READ_CUSTOM_KPI_CONSOLIDATED_QUERY.replace(Statements.FUNCTION_MARKER, head.function.toUpperCase());
            Cursor customKpiDataCursor = dbr.rawQuery(rawQuery, new String[]{head.kpiType, "30", monthPeriodStart.getTime() + ""});
            CustomKpiCursorWrapper cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

            try {
                if (cursorWrapper.moveToFirst()) {
                    do {
                        // An aggregate without GROUP BY returns one row, and SUM, AVG, MIN and MAX
                        // yield NULL in it when nothing matched; that NULL row is skipped so no
                        // entry with an empty monthPeriod is created.
                        if (cursorWrapper.isNull(0)) {
                            break;
                        }
                        CustomKpiData kpiData = new CustomKpiData(head);
                        kpiData.monthPeriod = cursorWrapper.getValue();
                        customKpis.put(head.kpiType, kpiData);
                    } while (cursorWrapper.moveToNext());
                }
            } finally {
                cursorWrapper.close();
            }

            rawQuery = Statements.READ_CUSTOM_KPI_CONSOLIDATED_QUERY.replace(Statements.FUNCTION_MARKER, head.function.toUpperCase());
            customKpiDataCursor = dbr.rawQuery(rawQuery, new String[]{head.kpiType, "30", prevMonthPeriodStart.getTime() + ""});
            cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

            try {
                if (cursorWrapper.moveToFirst()) {
                    do {
                        if (cursorWrapper.isNull(0)) {
                            break;
                        }
                        // Reuses the entry from the current-month query when there is one,
                        // otherwise starts a new one that has only previousMonthPeriod set.
                        CustomKpiData kpiData = customKpis.get(head.kpiType);
                        if (kpiData == null) {
                            kpiData = new CustomKpiData(head);
                        }
                        kpiData.previousMonthPeriod = cursorWrapper.getValue();
                        customKpis.put(head.kpiType, kpiData);
                    } while (cursorWrapper.moveToNext());
                }
            } finally {
                cursorWrapper.close();
            }

            // Constant rows are not aggregated: every matching row, from any division or sales
            // point, overwrites value and textValue in turn, so the last row returned is the one
            // kept.
            customKpiDataCursor = dbr.rawQuery(Statements.READ_CUSTOM_KPI_CONST_CONSOLIDATED_QUERY, new String[]{head.kpiType, "0"});
            cursorWrapper = new CustomKpiCursorWrapper(customKpiDataCursor);

            try {
                if (cursorWrapper.moveToFirst()) {
                    do {
                        CustomKpiData kpiData = customKpis.get(head.kpiType);
                        if (kpiData == null) {
                            kpiData = new CustomKpiData(head);
                        }
                        kpiData.value = cursorWrapper.getValue();
                        kpiData.textValue = cursorWrapper.getTextValue();
                        kpiData.isConstantKpi = true;
                        customKpis.put(head.kpiType, kpiData);
                    } while (cursorWrapper.moveToNext());
                }
            } finally {
                cursorWrapper.close();
            }
        }

        // MapComparator orders keys by their entry's position in customKpis, then by kpiType text;
        // the tie-break keeps types with equal positions as separate keys, since TreeMap treats a
        // comparison of 0 as the same key. Every compared key must exist in customKpis, which
        // holds because putAll copies from that same map.
        Map<String, CustomKpiData> sortedCustomKpis = new TreeMap<>(new CustomKpiData.MapComparator(customKpis));
        sortedCustomKpis.putAll(customKpis);

        return sortedCustomKpis;
    }

    /**
     * Deletes every KPI row of the given divisions; the ids are spliced into the SQL text as an IN
     * list, and an empty list runs nothing.
     */
    public void deleteKpisByDivisionIds(List<String> divisionIdsToDelete) {
        if (Utils.isCollectionEmpty(divisionIdsToDelete)) {
            return;
        }

        String divisionIds = DataBaseUtils.prepareListForInQuery(divisionIdsToDelete);
        dbw.execSQL(Statements.DELETE_KPIS_BY_DIVISION_IDS_QUERY.replace(Statements.SUBSTITUTE_STRING, divisionIds));
    }

    /**
     * Called inside insertOrReplace's transaction, so this delete commits or rolls back together
     * with the inserts.
     */
    private void deleteKpisByIds(List<String> customKpiIdsToDelete) {
        if (Utils.isCollectionEmpty(customKpiIdsToDelete)) {
            return;
        }

        String customKpiIds = DataBaseUtils.prepareListForInQuery(customKpiIdsToDelete);
        dbw.execSQL(Statements.DELETE_KPIS_BY_CUSTOM_KPI_IDS_QUERY.replace(Statements.SUBSTITUTE_STRING, customKpiIds));
    }

    /**
     * The column order here fixes the bind indexes 1 to 8 used in insertOrReplace.
     */
    private SQLiteStatement buildInsertOrReplaceStatement() {
        String[] columns = {
                "customkpiid",
                "divisionid",
                "salespointid",
                "kpitype",
                "periodtype",
                "periodstart",
                "value",
                "textvalue"};
        return DataBaseUtils.makeInsertOrReplaceStatement(dbw, "customkpi", columns);
    }

    /**
     * Deletes dated rows whose periodstart millis are below lastMonth's; constant rows with NULL
     * periodstart are kept.
     */
    public void deleteKpisOlderThan(Date lastMonth) {
        dbw.execSQL(Statements.DELETE_KPIS_OLDER_THAN_QUERY, new String[]{lastMonth.getTime() + ""});
    }

    /**
     * Queries with ? parameters take bound arguments; those containing SUBSTITUTE_STRING or
     * FUNCTION_MARKER need it replaced first via String.replace, which swaps every occurrence.
     */
    private static class Statements {
        // replaced with the comma separated list of values for an IN clause
        public static final String SUBSTITUTE_STRING = "#";
        // replaced with the SQL aggregate function name
        public static final String FUNCTION_MARKER = "$F";
        public static final String DELETE_KPIS_OLDER_THAN_QUERY =
                "DELETE FROM customkpi WHERE periodstart < ? AND periodstart IS NOT NULL ";
        public static final String DELETE_KPIS_BY_DIVISION_IDS_QUERY =
                "DELETE FROM customkpi WHERE divisionid IN (" + SUBSTITUTE_STRING + ")";
        public static final String DELETE_KPIS_BY_CUSTOM_KPI_IDS_QUERY =
                "DELETE FROM customkpi WHERE customkpiid IN (" + SUBSTITUTE_STRING + ")";
        public static final String READ_CUSTOM_KPI_HEADS_FOR_DASHBOARD_QUERY =
                "SELECT * FROM customkpihead WHERE fordashboard = 1";
        /**
         * Only heads whose type has at least one row for the given sales point are returned, so
         * heads without data never reach the per-division queries.
         */
        public static final String READ_CUSTOM_KPI_HEADS_FOR_SALES_POINTS_QUERY =
                "SELECT * FROM customkpihead WHERE forsalespoint = 1 AND kpitype IN (SELECT DISTINCT kpitype FROM customkpi WHERE salespointid = ?)";
        /**
         * The alias keeps the result column named value whatever aggregate is substituted.
         */
        public static final String READ_CUSTOM_KPI_CONSOLIDATED_QUERY = "SELECT " + FUNCTION_MARKER
                + "(value) AS value FROM customkpi WHERE kpitype = ? AND periodtype = ? AND periodstart = ?";
        public static final String READ_CUSTOM_KPI_CONST_CONSOLIDATED_QUERY =
                "SELECT value, textvalue FROM customkpi WHERE kpitype = ? AND periodtype = ? AND periodstart IS NULL ";
        public static final String READ_CUSTOM_KPI_FOR_DIVISIONS_PER_SALES_POINT_QUERY =
                "SELECT kpitype, divisionid, value, textvalue FROM customkpi WHERE periodtype = ? AND periodstart = ? AND salespointid = ? AND kpitype IN ("
                        + SUBSTITUTE_STRING + ")";
        /**
         * Unlike the current-month query, this one does not select textvalue.
         */
        public static final String READ_CUSTOM_KPI_FOR_DIVISIONS_PER_SALES_POINT_PREV_QUERY =
                "SELECT kpitype, divisionid, value FROM customkpi WHERE periodtype = ? AND periodstart = ? AND salespointid = ? AND kpitype IN ("
                        + SUBSTITUTE_STRING + ")";
        public static final String READ_CUSTOM_KPI_CONST_FOR_DIVISIONS_PER_SALES_POINT_QUERY =
                "SELECT kpitype, divisionid, value, textvalue FROM customkpi WHERE periodtype = ? AND periodstart IS NULL AND salespointid = ? AND kpitype IN ("
                        + SUBSTITUTE_STRING + ")";
    }

    /**
     * Merged view of one KPI: display attributes copied from its head plus values filled by the
     * queries; monthPeriod and previousMonthPeriod hold dated values, value and textValue constant
     * ones, and any field no query found stays null.
     */
    public static class CustomKpiData implements Comparable<CustomKpiData> {
        public String name;
        public int tolerancePercent;
        public boolean isBold;
        public boolean isInversed;
        public int position;
        public boolean useTextValue;
        public String color;
        public BigDecimal monthPeriod;
        public BigDecimal previousMonthPeriod;
        public BigDecimal value;
        public String textValue;
        public boolean isConstantKpi;
        public String kpiType;

        /**
         * kpiType is not copied from the head; callers set it where they need it.
         */
        public CustomKpiData(CustomKpiHead head) {
            this.name = head.name;
            this.tolerancePercent = head.tolerancePercent;
            this.isBold = head.isBold;
            this.isInversed = head.isInversed;
            this.position = head.position;
            this.useTextValue = head.useTextValue;
            this.color = head.color;
        }

        /**
         * Builds an instance without a head, e.g. when Jackson creates values while reading the
         * cache in readKpi.
         */
        public CustomKpiData() {

        }

        /**
         * Orders by position only, e.g. positions 2 and 5 give -1; different KPIs with the same
         * position compare as 0.
         */
        @Override
        public int compareTo(CustomKpiData o) {
            return position < o.position ? -1 : (position == o.position ? 0 : 1);
        }

        /**
         * Comparator form of compareTo, used by MapComparator to compare the entries behind two
         * keys.
         */
        public static final Comparator<CustomKpiData> COMPARATOR = new Comparator<CustomKpiData>() {
            @Override
            public int compare(CustomKpiData customKpiData, CustomKpiData other) {
                return customKpiData.compareTo(other);
            }
        };

        public static class MapComparator implements Comparator<String> {
            /**
             * Holds the map itself, not a copy, so ordering depends on the map's contents at
             * compare time.
             */
            private Map<String, CustomKpiData> baseMap;

            public MapComparator(Map<String, CustomKpiData> base) {
                this.baseMap = base;
            }

            @Override
            public int compare(String a, String b) {
                int result = CustomKpiData.COMPARATOR.compare(baseMap.get(a), baseMap.get(b));
                return result != 0 ? result : a.compareTo(b);
            }
        }
    }

    /**
     * Caches aggregated KPI maps as JSON strings in a private SharedPreferences file, one entry
     * per kpiType key.
     */
    public static class CashedAggregatedKpisPreferences {
        private static final String PREF_NAME = "cached_aggregated_custom_kpis";

        /**
         * Captures the generic HashMap<String, CustomKpiData> type so Jackson builds CustomKpiData
         * values instead of plain maps.
         */
        private static final TypeReference<HashMap<String, CustomKpiData>> TYPE_REFERENCE =
                new TypeReference<HashMap<String, CustomKpiData>>() {
                };

        private SharedPreferences prefs;

        public CashedAggregatedKpisPreferences(Context context) {
            this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        public void clear() {
            // commit writes synchronously; its boolean result is ignored.
            prefs.edit().clear().commit();
        }

        private void saveKpi(String kpiType, String kpi) {
            prefs.edit().putString(kpiType, kpi).commit();
        }

        /**
         * Returns null both when nothing is stored under kpiType and when the stored JSON cannot
         * be parsed; parse failures are also sent to CrashReporter.
         */
        private Map<String, CustomKpiData> readKpi(String kpiType) {
            String kpi = prefs.getString(kpiType, null);
            if (kpi == null) {
                return null;
            }

            try {
                return Utils.getObjectMapper().readValue(kpi, TYPE_REFERENCE);
            } catch (IOException e) {
                CrashReporter.sendException(e);
                return null;
            }
        }
    }
}
