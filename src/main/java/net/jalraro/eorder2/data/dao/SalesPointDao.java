/*
 * Stores and queries sales points in the local SQLite tables and keeps their derived flag columns
 * up to date. insertOrReplace writes a batch of points and, in the same transaction, replaces
 * their price lists, types, tags and full-text rows. Each location is stored with the sine and
 * cosine of its coordinates, so buildDistanceColumnQuery can rank points by closeness inside SQL.
 * The paged list query, getCustomerFilters and readSalesPointsWithReminders read the hasreminders,
 * hastasks, haspublictasks, hasspecialtasks, hasexpiringtasks and hastaskresults columns. The
 * findAndSet methods recompute those columns: each first clears the flags in scope and then sets
 * them again from the task and document tables.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.ClientCursorWrapper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.DivisionClientCursorWrapper;
import net.jalraro.eorder2.data.cursor.SalesPointCursorWrapper;
import net.jalraro.eorder2.data.cursor.TaskCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SalesPointTable;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomerFilters;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.PromoClientHead;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Visits;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.SalesPointUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.VisitsJsonArrayBuilder;
import net.jalraro.eorder2.util.VisitsManager;

/**
 * Methods that write to several tables run inside a dbw transaction and call
 * setTransactionSuccessful only as their last step. An exception thrown anywhere before that step
 * makes endTransaction roll back every statement the method ran.
 */
@SuppressWarnings("unused")
public class SalesPointDao extends BaseDao implements SalesPointTable, InsertOrReplaceItems<SalesPoint> {

    private static final String LOG_TAG = SalesPointDao.class.getSimpleName();
    /**
     * The position of each name in this array is its bind index in insertOrReplace, counting from
     * 1: salespoint_id is 1 and longitude_cos is 17. Reordering or inserting a column shifts every
     * bindString and bindDouble call below it.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = { "salespoint_id", "client_id",
            "address", "region", "city", "contactperson", "phone", "visits_json",
            "shopchain", "email", "shoplevel",
            "latitude", "longitude",
            "latitude_sin", "latitude_cos",
            "longitude_sin", "longitude_cos" };

    /**
     * The %s is filled by String.format with the output of DataBaseUtils.prepareListForInQuery, so
     * the ids are written straight into the SQL text rather than bound as arguments.
     */
    private static final String DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT = "DELETE FROM sales_points"
            + " WHERE salespoint_id"
            + " IN (%s)";

    /**
     * The statement is compiled once, when the DAO is constructed, and reused for every row in
     * every insertOrReplace call. It therefore keeps the bindings of the previous row until
     * clearBindings is called.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
            "sales_points", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);

    /**
     * Both helper DAOs are taken from the DbHelper in the constructor and used while type and tag
     * rows are written or deleted together with their sales points.
     */
    private final SalesPointTypeDao salesPointTypeDao;
    private final SalesPointTagDao salesPointTagDao;

    public SalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        salesPointTypeDao = dbHelper.getSalesPointTypeDao();
        salesPointTagDao = dbHelper.getSalesPointTagDao();
    }

    @Override
    public void insertOrReplace(List<SalesPoint> itemsForInserting) {
        // A null or empty list returns before any transaction is opened, so nothing is written,
        // not even to the full-text table.
        if (itemsForInserting == null || itemsForInserting.size() == 0) {
            return;
        }

        SalesPointPriceListsDao salesPointPriceListDao = dbHelper.getSalesPointPriceListDao();

        // Every delete, insert and child-table change below, including the full-text update,
        // commits or rolls back as one unit.
        dbw.beginTransactionNonExclusive();
        try {
            // Items whose deleted flag is true are removed first, as one batch, together with
            // their tag and price-list rows; the loop below then skips them apart from their
            // types.
            deleteSalesPointsByIds(SalesPointUtils.getSalesPointIdsFromSalesPoints(
                    Entity.filterEntitiesByDeletedValue(itemsForInserting, true)));

            for (SalesPoint salesPoint : itemsForInserting) {
                // Types are deleted for every item, deleted or not. A deleted point therefore
                // loses its types, and a kept point has its types created again from the item
                // further down.
                salesPointTypeDao.deleteSalesPointTypesBySalesPointId(salesPoint.getSalesPointId());
                if (!salesPoint.deleted) {
                    // An optional column that is skipped below would otherwise keep the previous
                    // row's value. After clearBindings it is written as NULL.
                    insertOrReplaceStatement.clearBindings();

                    // Android's bindString rejects null, so the sales point id and client id must
                    // both be non-null; every other text column is bound only when a value is
                    // present.
                    insertOrReplaceStatement.bindString(1, salesPoint.getSalesPointId());
                    insertOrReplaceStatement.bindString(2, salesPoint.getClientId());
                    if (salesPoint.getAddress() != null) {
                        insertOrReplaceStatement.bindString(3, salesPoint.getAddress());
                    }
                    if (salesPoint.getRegion() != null) {
                        insertOrReplaceStatement.bindString(4, salesPoint.getRegion());
                    }
                    // City, visits JSON and shop level are checked for emptiness, not just null,
                    // so an empty string is stored as NULL. Address, region, contact person,
                    // phone, shop chain and email keep an empty string as it is.
                    if (!StringUtils.isEmpty(salesPoint.getCity())) {
                        insertOrReplaceStatement.bindString(5, salesPoint.getCity());
                    }
                    if (salesPoint.getContactPerson() != null) {
                        insertOrReplaceStatement.bindString(6, salesPoint.getContactPerson());
                    }
                    if (salesPoint.getPhone() != null) {
                        insertOrReplaceStatement.bindString(7, salesPoint.getPhone());
                    }
                    // Because an empty visits string becomes NULL here,
                    // isAnySalesPointContainsVisits and the priority-date prefilter both treat
                    // such a point as having no visits.
                    if (!Utils.isStringEmpty(salesPoint.getVisitsJson())) {
                        insertOrReplaceStatement.bindString(8, salesPoint.getVisitsJson());
                    }
                    if (salesPoint.getShopChain() != null) {
                        insertOrReplaceStatement.bindString(9, salesPoint.getShopChain());
                    }
                    if (salesPoint.getEmail() != null) {
                        insertOrReplaceStatement.bindString(10, salesPoint.getEmail());
                    }
                    if(!StringUtils.isEmpty(salesPoint.getShopLevel())){
                        insertOrReplaceStatement.bindString(11, salesPoint.getShopLevel());
                    }
                    // The trig values feed the distance expression. For example, latitude 0 gives
                    // latitude_sin 0 and latitude_cos 1. Without a location, columns 12 to 17 stay
                    // NULL, the distance expression evaluates to NULL, and such points are sorted
                    // last in the list query.
                    if (salesPoint.getLocation() != null) {
                        double latitudeRadSin = Math.sin(Math.toRadians(salesPoint.getLocation().getLatitude()));
                        double latitudeRadCos = Math.cos(Math.toRadians(salesPoint.getLocation().getLatitude()));
                        double longitudeRadSin = Math.sin(Math.toRadians(salesPoint.getLocation().getLongitude()));
                        double longitudeRadCos = Math.cos(Math.toRadians(salesPoint.getLocation().getLongitude()));
                        insertOrReplaceStatement.bindDouble(12, salesPoint.getLocation().getLatitude());
                        insertOrReplaceStatement.bindDouble(13, salesPoint.getLocation().getLongitude());
                        insertOrReplaceStatement.bindDouble(14, latitudeRadSin);
                        insertOrReplaceStatement.bindDouble(15, latitudeRadCos);
                        insertOrReplaceStatement.bindDouble(16, longitudeRadSin);
                        insertOrReplaceStatement.bindDouble(17, longitudeRadCos);
                    }
                    // The statement runs with INSERT OR REPLACE conflict handling, so a row that
                    // clashes on a unique key is replaced by this one.
                    insertOrReplaceStatement.execute();

                    // Price lists are replaced rather than merged: the point's old links are
                    // deleted and then the links in the item are created.
                    salesPointPriceListDao.deletePriceListsForSalesPointId(salesPoint.getSalesPointId());
                    salesPointPriceListDao.createPriceListsForSalesPointId(salesPoint.getSalesPointId(),
                            salesPoint.getPriceLists());

                    // No delete is needed here because every item's types were already removed at
                    // the top of the loop.
                    salesPointTypeDao.createSalesPointTypesForSalesPointId(salesPoint.getSalesPointId(),
                            salesPoint.getSalesPointTypes());

                    // Tags follow the same delete-then-create replacement as price lists, using
                    // the tag ids carried by the item.
                    salesPointTagDao.deleteSalesPointTagsBySalesPointId(salesPoint.getSalesPointId());
                    salesPointTagDao.createSalesPointTagsForSalesPointId(salesPoint.getSalesPointId(),
                            salesPoint.getSalesPointTagIds());
                }
            }

            // The whole batch, including items flagged as deleted, is passed to the full-text DAO
            // inside this same transaction, so a failure there also undoes the table writes above.
            dbHelper.getFtsSalesPointDao().insertOrReplace(new ArrayList<AbsSalesPoint>(itemsForInserting));

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Counts the rows whose visits_json is not NULL. Empty strings were stored as NULL by
     * insertOrReplace, so they do not count. Returns false when the cursor has no row.
     */
    public boolean isAnySalesPointContainsVisits() {
        String query = "SELECT COUNT(*) FROM sales_points WHERE "
                + "visits_json IS NOT NULL ";
        Cursor cursor = dbr.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }

            return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the total number of sales point rows, or 0 if the cursor comes back without a row.
     */
    public int getCount() {
        String query = "SELECT COUNT(*) FROM sales_points ";
        Cursor cursor = dbr.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a single UPDATE from the map: each key is written into the SQL as a column name and
     * each value is bound as a text argument. Returns false without changing anything when no row
     * has the id; the empty transaction is still marked successful and ends normally.
     */
    public boolean updateSalesPointColumns(String salesPointId, Map<String, String> keyValues) {
        dbw.beginTransactionNonExclusive();
        try {
            Map<String, String> whereColumns = new HashMap<>(1);
            whereColumns.put("salespoint_id", salesPointId);
            if (!DataBaseUtils.isRowExists(dbr, "sales_points", whereColumns)) {
                dbw.setTransactionSuccessful();
                return false;
            }

            StringBuilder query = new StringBuilder("UPDATE sales_points SET ");
            List<String> args = new ArrayList<>(keyValues.size() + 1);
            // For a map holding only address "A", the loop leaves "UPDATE sales_points SET address
            // = ?, ". Deleting the character at length - 2 removes the final comma, and the WHERE
            // clause is appended after the remaining space.
            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                query.append(entry.getKey() + " = ?, ");
                args.add(entry.getValue());

            }
            query.deleteCharAt(query.length() - 2);
            query.append("WHERE salespoint_id = ? ");

            // The id is added last because its placeholder is the last one in the statement, after
            // all the SET placeholders.
            args.add(salesPointId);

            MLog.d(LOG_TAG, query.toString());
            dbw.execSQL(query.toString(), args.toArray(new String[args.size()]));

            // The sine and cosine columns are recomputed only when both coordinates are in the
            // map. A value that is not a number makes parseDouble throw, and the earlier UPDATE is
            // then rolled back with the transaction.
            if (keyValues.containsKey("longitude")
                    && keyValues.containsKey("latitude")) {

                updateSalesPointLocation(salesPointId, Double.parseDouble(keyValues.get("latitude")),
                        Double.parseDouble(keyValues.get("longitude")));
            }

            dbw.setTransactionSuccessful();

        } finally {
            dbw.endTransaction();
        }

        // Reached only after the transaction has been marked successful and ended.
        return true;
    }

    /**
     * Writes the coordinates together with their radian sine and cosine, using the same formulas
     * as insertOrReplace so that the distance ordering stays consistent. All values are passed as
     * decimal strings in the same order as the column array, followed by the id.
     */
    public void updateSalesPointLocation(String salesPointId, double latitude, double longitude) {
        double latitudeRadSin = Math.sin(Math.toRadians(latitude));
        double latitudeRadCos = Math.cos(Math.toRadians(latitude));
        double longitudeRadSin = Math.sin(Math.toRadians(longitude));
        double longitudeRadCos = Math.cos(Math.toRadians(longitude));

        StringBuilder query = new StringBuilder("UPDATE sales_points SET ");
        query.append(DataBaseUtils.makeValuesWithHooks(new String[] { "latitude", "longitude",
                "latitude_sin", "latitude_cos",
                "longitude_sin", "longitude_cos" }));
        query.append(" WHERE salespoint_id = ?");
        MLog.d(LOG_TAG, query.toString());
        dbr.execSQL(query.toString(), new String[] { latitude + "", longitude + "", latitudeRadSin + "",
                latitudeRadCos + "", longitudeRadSin + "", longitudeRadCos + "", salesPointId });
    }

    /**
     * The column name is written into the SQL text, not bound. Returns null for an empty id, for a
     * missing row, or when the column holds NULL.
     */
    public String readSalesPointColumn(String salesPointId, String columnName) {
        if (Utils.isStringEmpty(salesPointId)) {
            return null;
        }

        final String query = "SELECT " + columnName + " FROM sales_points"
                + " WHERE salespoint_id = ?";
        Cursor cursor = dbw.rawQuery(query, new String[] { salesPointId });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * LIMIT 1 stops the lookup at the first match; the result is true as soon as the cursor has
     * any row.
     */
    public boolean isSalesPointExists(String salesPointId) {
        boolean result = false;
        Cursor cursor = dbw.rawQuery("SELECT salespoint_id  FROM sales_points"
                + " WHERE salespoint_id=? LIMIT 1", new String[] { salesPointId });
        try {
            if (cursor.moveToFirst()) {
                result = true;
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes the sales point rows and then their tag and price-list rows, but not their type
     * rows, which insertOrReplace handles itself. This method opens no transaction of its own;
     * when insertOrReplace calls it, the work joins that transaction.
     */
    public void deleteSalesPointsByIds(List<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }

        String formattedIds = DataBaseUtils.prepareListForInQuery(salesPointIds);
        dbw.execSQL(String.format(DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT, formattedIds));
        salesPointTagDao.deleteSalesPointTagsBySalesPointIds(salesPointIds);
        dbHelper.getSalesPointPriceListDao().deletePriceListsBySalesPointIds(salesPointIds);
    }

    /**
     * Returns null for an empty id or an unknown point; otherwise the wrapper turns the stored
     * visits_json into Visits objects.
     */
    public List<Visits> readVisitsForSalesPoint(String salesPointId) {
        if (salesPointId == null || salesPointId.length() == 0) {
            return null;
        }

        String query = "SELECT visits_json FROM sales_points WHERE "
                + "salespoint_id = ?";
        Cursor cursor = dbw.rawQuery(query, new String[] { salesPointId});

        SalesPointCursorWrapper salesPointCursorWrapper = new SalesPointCursorWrapper(cursor);
        try {
            if (!salesPointCursorWrapper.moveToFirst()) {
                return null;
            }
            return salesPointCursorWrapper.getVisits();
        } finally {
            salesPointCursorWrapper.close();
        }
    }

    /**
     * Checks the given dates in order. For each date, VisitsManager builds a map from visit date
     * to flag, and the method returns true at the first entry that falls on that same calendar day
     * with a true flag. If a date yields a null or empty map the loop stops, so later dates are
     * not checked.
     */
    public boolean hasPriorityVisits(String salesPointId, List<Date> goodsDates) {
        List<Visits> visits = readVisitsForSalesPoint(salesPointId);
        if (Utils.isCollectionEmpty(visits)) {
            return false;
        }

        for (Date goodDate : goodsDates) {
            Map<Date, Boolean> visitMap = VisitsManager.getVisitDates(visits, goodDate);

            if (visitMap == null || visitMap.isEmpty()) {
                break;
            }

            for (Map.Entry<Date, Boolean> entry : visitMap.entrySet()) {
                boolean isProperDate = DateUtils.datesAreEqualWithoutTime(goodDate, entry.getKey());
                if (isProperDate && entry.getValue()) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Reads the full row with SELECT * and maps it through the wrapper. Returns null for an empty
     * id or a missing row.
     */
    public SalesPoint readSalesPoint(String salesPointId) {
        if (salesPointId == null || salesPointId.isEmpty()) {
            return null;
        }

        Cursor cursor = dbw.rawQuery("SELECT *" + " FROM sales_points" +
                " WHERE salespoint_id = ?", new String[]{ salesPointId });
        SalesPointCursorWrapper cursorWrapper = new SalesPointCursorWrapper(cursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return null;
            }

            return cursorWrapper.getSalesPoint();
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Returns one page of sales points with client names and per-division credit data. An optional
     * priority-date prefilter, reminder and task flags, a full-text search, distance ordering and
     * a tag filter narrow or order the page. Returns null, not an empty list, when the prefilter
     * finds nothing or the page has no rows.
     */
    public List<SalesPoint> readSalesPointsWithClientsByTagIds(List<Date> priorityGoodDays, SmartLocation position,
            long limit, long offset, String searchQuery,
            boolean hasReminders, boolean hasTasks, boolean hasTaskResults, boolean hasSpecialTasks, boolean hasExpiringTasks,
            List<String> filterSalesPointTagIds) {
        boolean useQuery = searchQuery != null && searchQuery.length() > 0;
        boolean usePriorityDates = priorityGoodDays != null && priorityGoodDays.size() != 0;
        // Location ordering is used only when both coordinates are non-zero; for example, a
        // position of (0.0, 30.0) falls back to ordering by name.
        boolean useLocation = position != null
                && position.getLongitude() != 0.0 && position.getLatitude() != 0.0;
        double latitude = position != null ? position.getLatitude() : 0.0;
        double longitude = position != null ? position.getLongitude() : 0.0;

        List<String> priorityFilterSalesPointIds = null;
        // The prefilter reads every point's visits_json and collects the non-empty ones into one
        // builder. It then parses them and keeps the ids of points with a visit on one of the
        // given days. Those ids become an IN list in the main query.
        if (usePriorityDates) {
            String prioritySubQuery = "SELECT salespoint_id, visits_json"
                    + " FROM sales_points";

            Cursor cursor = dbw.rawQuery(prioritySubQuery, null);
            SalesPointCursorWrapper cursorWrapper = new SalesPointCursorWrapper(cursor);
            VisitsJsonArrayBuilder visitBuilder = new VisitsJsonArrayBuilder();
            try {
                if (cursorWrapper.moveToFirst()) {
                    priorityFilterSalesPointIds = new ArrayList<>();

                    do {
                        String prioritySalesPointVisitJson = cursorWrapper.getVisitsJson();
                        if (!Utils.isStringEmpty(prioritySalesPointVisitJson)) {
                            visitBuilder.appendVisits(cursorWrapper.getSalesPointId(), prioritySalesPointVisitJson);
                        }
                    } while (cursorWrapper.moveToNext());
                }
            } finally {
                cursorWrapper.close();
            }

            List<VisitsJsonArrayBuilder.SalesPointVisits> prioritySalesPointDays = visitBuilder.parseJsonArrayStringToMap();
            if (Utils.isCollectionEmpty(prioritySalesPointDays)) {
                return null;
            }

            for (VisitsJsonArrayBuilder.SalesPointVisits salesPointDays : prioritySalesPointDays) {
                if (VisitsManager.isVisitsInDates(salesPointDays.visits, priorityGoodDays)) {
                    priorityFilterSalesPointIds.add(salesPointDays.id);
                }
            }

            if (priorityFilterSalesPointIds == null || priorityFilterSalesPointIds.size() == 0) {
                return null;
            }
        }

        // The inner subquery selects, filters, orders and pages the sales points before the
        // price-list and division joins. LIMIT and OFFSET therefore count sales points, not the
        // extra rows those joins add.
        StringBuilder query = new StringBuilder();
        query.append("SELECT  csp.name, csp.salespoint_id, csp.latitude, csp.longitude, ");
        query.append("csp.address, csp.shoplevel, csp.city, ");
        query.append("cc.credit_limit, cc.availablecredit, cc.blocked, cc.delayed");
        query.append(" FROM (");
        query.append("SELECT c.client_id AS client_id, c.name AS name, "
                + "sp.salespoint_id AS salespoint_id, "
                + "sp.address AS address, "
                + "sp.shoplevel AS shoplevel, "
                + "sp.city AS city, "
                + "sp.latitude AS latitude, "
                + "sp.longitude AS longitude ");
        if (useLocation) {
            query.append(" , " + buildDistanceColumnQuery(latitude, longitude) + " AS distance ");
        }
        query.append("FROM sales_points sp INNER JOIN clients c ON (c.client_id=sp.client_id)");

        // WHERE is added only when at least one condition follows. hasConditions then decides
        // whether each further condition needs a leading AND.
        if (useQuery || usePriorityDates || hasReminders || hasTasks || hasTaskResults || hasSpecialTasks
                || hasExpiringTasks) {
            query.append(" WHERE ");
        }
        boolean hasConditions = false;

        // When both reminders and tasks are requested, they are combined with OR; every other
        // condition is combined with AND.
        if (hasReminders && hasTasks) {
            query.append(" (sp.hasreminders = 1 OR hastasks = 1) ");
            hasConditions = true;
        } else {
            if (hasReminders) {
                query.append(" sp.hasreminders = 1 ");
                hasConditions = true;
            }

            if (hasTasks) {
                if (hasConditions) {
                    query.append(" AND ");
                }

                query.append(" sp.hastasks = 1 ");
                hasConditions = true;
            }
        }

        if (hasTaskResults) {
            if (hasConditions) {
                query.append(" AND ");
            }

            query.append(" sp.hastaskresults = 1 ");
            hasConditions = true;
        }

        // Special and expiring tasks are combined with OR when both are requested; either one
        // alone becomes a plain AND condition.
        if (hasSpecialTasks) {
            if (hasConditions) {
                query.append(" AND ");
            }

            if (hasExpiringTasks) {
                query.append(" (sp.hasspecialtasks = 1 OR sp.hasexpiringtasks = 1) ");
            } else {
                query.append(" sp.hasspecialtasks = 1 ");
            }
            hasConditions = true;
        } else if (hasExpiringTasks) {
            if (hasConditions) {
                query.append(" AND ");
            }

            query.append(" sp.hasexpiringtasks = 1 ");
            hasConditions = true;
        }

        if (usePriorityDates) {
            if (hasConditions) {
                query.append(" AND ");
            }

            // The prefiltered ids are written into the SQL text. The prefilter step returned early
            // if that list was null or empty, so the IN list here has at least one id.
            query.append(" sp.salespoint_id IN ("
                    + DataBaseUtils.prepareListForInQuery(priorityFilterSalesPointIds) + ") ");
            hasConditions = true;
        }

        if (useQuery) {
            if (hasConditions) {
                query.append(" AND ");
            }
            // A point matches the search if its own full-text row matches or its client's
            // full-text row matches. Both MATCH placeholders receive the same prepared search
            // string.
            query.append(" ( sp.salespoint_id IN (SELECT salespoint_id");
            query.append(" FROM ftssalespoints WHERE ftssalespoints MATCH ? ) ");
            query.append(" OR c.client_id IN (SELECT client_id FROM ");
            query.append("ftsclients WHERE ftsclients MATCH ? ) ) ");
        }

        if (!useLocation) {
            query.append(" ORDER BY ");
            query.append("name COLLATE NOCASE, ");
            query.append("address COLLATE NOCASE ");
        } else {
            // The distance column holds the cosine of the angle between the two positions, between
            // -1 and 1, where larger means closer; that is why it is sorted DESC. A NULL distance
            // is replaced by -2147483648, so points without coordinates come after every located
            // point.
            query.append(" ORDER BY CASE WHEN distance IS NULL THEN -2147483648 ELSE distance END DESC, ");
            query.append("name COLLATE NOCASE, ");
            query.append("address COLLATE NOCASE ");
        }

        // limit and offset are written into the SQL as numbers. The closing ") csp" ends the paged
        // subquery.
        query.append(" LIMIT " + limit + " OFFSET " + offset);
        query.append(" ) csp");

        // Each price list of a point adds a row, and each price-list division is matched to the
        // client's division_client credit row. A point with two price lists in different divisions
        // therefore produces two rows.
        query.append(" LEFT JOIN salespointpricelists pl ON (csp.salespoint_id");
        query.append("=pl.salespoint_id)");
        query.append(" LEFT JOIN pricelists spl ON (spl.pricelist_id");
        query.append("=pl.pricelist_id)");

        query.append(" LEFT JOIN division_client cc ON (cc.client_id");
        query.append("=csp.client_id AND ");
        query.append("cc.divisionid=spl.divisionid)");

        // The inner join keeps only points that carry at least one of the given tags. Each
        // matching tag adds another row for the point, and the grouping loop below turns each row
        // into another DivisionClient.
        if (filterSalesPointTagIds != null && !filterSalesPointTagIds.isEmpty()) {
            query.append(" INNER JOIN salespointtags spt ON (spt.");
            query.append("salespointid=csp.salespoint_id AND ");
            query.append("spt.tagid IN (");
            query.append(DataBaseUtils.prepareListForInQuery(filterSalesPointTagIds));
            query.append("))");
        }

        MLog.d(LOG_TAG, query.toString());
        Cursor cursor;
        // The search text has its accents removed and the full-text wildcard appended, the same
        // way findSalesPointIdsByQuery prepares it.
        if (useQuery) {
            String fixSearchQuery = DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchQuery));
            cursor = dbw.rawQuery(query.toString(), new String[] { fixSearchQuery, fixSearchQuery });
        } else {
            cursor = dbw.rawQuery(query.toString(), null);
        }

        //cursor will be used in wrappers until method execution finished
        SalesPointCursorWrapper salesPointCursorWrapper = new SalesPointCursorWrapper(cursor);
        // All three wrappers read the same cursor, so moving the sales point wrapper also
        // positions the client and division readers on the same row.
        ClientCursorWrapper clientCursorWrapper = new ClientCursorWrapper(cursor);
        DivisionClientCursorWrapper divisionClientCursorWrapper = new DivisionClientCursorWrapper(cursor);

        //configure result collections
        Map<String, SalesPoint> salesPointMap = new HashMap<>();
        List<SalesPoint> result = new ArrayList<>();
        try {
            if (!salesPointCursorWrapper.moveToFirst()) {
                return null;
            }
            do {
                // Rows are grouped by sales point id. The first row for an id creates the
                // SalesPoint and its Client and adds it to the result, which keeps the query's
                // order. Later rows for that id add another DivisionClient to the same client. For
                // example, point P with rows for divisions D1 and D2 yields one SalesPoint whose
                // client holds two DivisionClients.
                SalesPoint salesPoint = salesPointMap.get(salesPointCursorWrapper.getSalesPointId());
                DivisionClient divisionClient = new DivisionClient();
                Client client;
                boolean isSalesPointExists = true;

                if (salesPoint == null) {
                    isSalesPointExists = false;
                    salesPoint = new SalesPoint();
                    client = new Client();
                } else {
                    client = salesPoint.getClient();
                }

                //sales point filling
                salesPoint.setSalesPointId(salesPointCursorWrapper.getSalesPointId());
                salesPoint.setAddress(salesPointCursorWrapper.getAddress());
                salesPoint.setShopLevel(salesPointCursorWrapper.getShopLevel());
                salesPoint.setClient(client);
                salesPoint.setCity(salesPointCursorWrapper.getCity());
                salesPoint.setLocation(salesPointCursorWrapper.getLocation());

                //client filling
                client.setName(clientCursorWrapper.getName());

                //clientDivision filling
                divisionClient.setBlocked(divisionClientCursorWrapper.isBlocked());
                divisionClient.setDelayed(divisionClientCursorWrapper.isDelayed());
                divisionClient.setAvailableCredit(divisionClientCursorWrapper.getAvailableCredit());
                divisionClient.setCreditLimit(divisionClientCursorWrapper.getCreditLimit());

                if (client.getDivisionClients() == null) {
                    client.setDivisionClients(new ArrayList<DivisionClient>());
                }

                client.getDivisionClients().add(divisionClient);

                if (!isSalesPointExists) {
                    salesPointMap.put(salesPoint.getSalesPointId(), salesPoint);
                    result.add(salesPoint);
                }
            } while (salesPointCursorWrapper.moveToNext());

        } finally {
            // Closing this wrapper is the only close call; it also ends the use of the cursor
            // shared by the other two wrappers.
            salesPointCursorWrapper.close();
        }

        return result;
    }

    /**
     * Builds the SQL expression cos(latU)*cos(latP)*(cos(lonP)*cos(lonU)+sin(lonP)*sin(lonU)) +
     * sin(latU)*sin(latP). This is the cosine of the central angle between the user and the point.
     * For the same position it equals cos²lat·1 + sin²lat = 1; for opposite points on the globe it
     * equals -1. The user's values are written into the SQL as numbers and the point's values come
     * from the stored columns.
     */
    private static String buildDistanceColumnQuery(double latitude, double longitude) {
        double userLatitudeCos = Math.cos(Math.toRadians(latitude));
        double userLatitudeSin = Math.sin(Math.toRadians(latitude));
        double userLongitudeCos = Math.cos(Math.toRadians(longitude));
        double userLongitudeSin = Math.sin(Math.toRadians(longitude));

        StringBuilder query = new StringBuilder();
        query.append("(");
        query.append(userLatitudeCos);
        query.append("*").append("latitude_cos").append("*");
        query.append("(").append("longitude_cos").append("*");
        query.append(userLongitudeCos).append("+");
        query.append("longitude_sin").append("*").append(userLongitudeSin);
        query.append(")");
        query.append("+").append(userLatitudeSin).append("*").append("latitude_sin");
        query.append(")");

        return query.toString();
    }

    /**
     * Clears the reminder flag on every sales point, with no filter.
     */
    private void clearReminders() {
        dbw.execSQL("UPDATE sales_points SET hasreminders = 0 ");
    }

    /**
     * Sets the reminder flag for the given ids, which are written into the SQL text as an IN list.
     */
    private void setReminders(Collection<String> remindersSalesPointIds) {
        String remindersQuery = "UPDATE sales_points SET hasreminders = 1 "
                + "WHERE salespoint_id IN (" + DataBaseUtils.prepareListForInQuery(remindersSalesPointIds) + ") ";

        dbw.execSQL(remindersQuery);
    }

    /**
     * Returns the subset of the given ids whose reminder flag is set. GROUP BY returns each id
     * once even if the input repeats it. An empty or null input returns an empty list without
     * querying.
     */
    public List<String> readSalesPointsWithReminders(List<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return new ArrayList<>(0);
        }

        String query = "SELECT salespoint_id FROM sales_points WHERE "
                + "hasreminders = 1 AND salespoint_id"
                + " IN (" + DataBaseUtils.prepareListForInQuery(salesPointIds) + ") GROUP BY "
                + "salespoint_id ";
        Cursor cursor = dbr.rawQuery(query, null);
        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Builds one CustomerFilters object per existing point in the input, keyed by id; ids without
     * a row are simply missing from the map. hasPriorityVisits runs its own visits query for every
     * row. An empty or null input returns an empty map.
     */
    public Map<String, CustomerFilters> getCustomerFilters(Collection<String> salesPointIds, List<Date> priorityDates) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return new HashMap<>(0);
        }

        String query = "SELECT salespoint_id, hasreminders"
                + ", hastasks, hastaskresults"
                + ", haspublictasks, hasspecialtasks"
                + ", hasexpiringtasks"

                + " FROM sales_points WHERE "
                + "salespoint_id IN (" + DataBaseUtils.prepareListForInQuery(salesPointIds) + ") ";

        Cursor cursor = dbr.rawQuery(query, null);
        SalesPointCursorWrapper cursorWrapper = new SalesPointCursorWrapper(cursor);
        Map<String, CustomerFilters> customerFiltersMap = new HashMap<>(0);

        try {
            if (cursorWrapper.moveToFirst()) {
                customerFiltersMap = new HashMap<>(cursorWrapper.getCount());

                do {
                    CustomerFilters customerFilters = new CustomerFilters();
                    customerFilters.salesPointId = cursorWrapper.getSalesPointId();
                    customerFilters.hasReminders = cursorWrapper.hasReminders();
                    customerFilters.hasTasks = cursorWrapper.hasTasks();
                    customerFilters.hasTaskResults = cursorWrapper.hasTaskResults();
                    customerFilters.hasPublicTasks = cursorWrapper.hasPublicTasks();
                    customerFilters.hasSpecialTasks = cursorWrapper.hasSpecialTasks();
                    customerFilters.hasExpiringTasks = cursorWrapper.hasExpiringTasks();
                    customerFilters.hasPriorityVisits = hasPriorityVisits(cursorWrapper.getSalesPointId(), priorityDates);

                    customerFiltersMap.put(customerFilters.salesPointId, customerFilters);
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }

        return customerFiltersMap;
    }

    /**
     * Returns the id, address and client name of each given point that exists, ordered by client
     * name. It returns an empty list when the input is empty or nothing matches.
     */
    public List<PromoClientHead> readPromoClientHeads(Collection<String> salesPointIds, int salesPointGroup, int salesPointGroupsNumber) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return new ArrayList<>(0);
        }

        String query = "SELECT sp.salespoint_id, sp.address, c.name"
                + " FROM sales_points sp INNER JOIN clients c ON (c."
                + "client_id = sp.client_id) WHERE sp."
                + "salespoint_id IN (" + DataBaseUtils.prepareListForInQuery(salesPointIds) + ") "
                + "ORDER BY c.name";
        Cursor cursor = dbw.rawQuery(query, null );
        SalesPointCursorWrapper cursorWrapper = new SalesPointCursorWrapper(cursor);
        ClientCursorWrapper clientCursorWrapper = new ClientCursorWrapper(cursor);

        try {
            if (cursorWrapper.moveToFirst()) {
                List<PromoClientHead> heads = new ArrayList<>(cursorWrapper.getCount());
                do {
                    PromoClientHead head = new PromoClientHead();
                    head.salesPointId = cursorWrapper.getSalesPointId();
                    head.address = cursorWrapper.getAddress();
                    head.name = clientCursorWrapper.getName();
                    heads.add(head);
                } while (cursorWrapper.moveToNext());
                return heads;
            }
        } finally {
            cursorWrapper.close();
        }
        return new ArrayList<>(0);
    }

    /**
     * First clears hastaskresults on every point, then sets it again for points that have an open
     * document of the TASK_RESULT type. When isOnlyHisTaskResults is false, the documents are also
     * restricted to taskuserid equal to userId; when it is true, no user condition is added and
     * args stays empty.
     */
    public void findAndSetSalesPointsWithTaskResults(int userId, boolean isOnlyHisTaskResults) {
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("UPDATE sales_points SET hastaskresults = 0 ");
            List<String> args = new ArrayList<>();
            StringBuilder query = new StringBuilder("SELECT dd.salespoint_id "
                    + "FROM document_details dd WHERE dd."
                    + "document_type = '" + DocumentType.TASK_RESULT.name() + "' "
                    + "AND dd.closed = 0 ");

            if (!isOnlyHisTaskResults) {
                args.add(userId + "");
                query.append(" AND dd.taskuserid = ? ");
            }

            String updateQuery = "UPDATE sales_points SET hastaskresults = 1 "
                    + "WHERE salespoint_id IN (" + query.toString() + ") ";

            dbw.execSQL(updateQuery, args.toArray(new String[args.size()]));

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Recomputes hasexpiringtasks for all points. It keeps open, non-private, once-per-sales-point
     * tasks that the point has not completed, that have started by tomorrowDate, and whose validto
     * falls between tomorrowDate and today plus three days. Dates are compared as epoch
     * milliseconds passed as strings.
     */
    public void findAndSetSalesPointsWithExpiringTasks() {
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("UPDATE sales_points SET hasexpiringtasks = 0 "
                    + "WHERE hasexpiringtasks = 1");

            Date tomorrowDate = DateUtils.getTomorrowDate();
            Date currentDatePlus3Days = DateUtils.addDaysToDate(DateUtils.getOnlyDate(new Date()), 3);

            // The union has three branches, each with three placeholders in the same order:
            // validfrom <= tomorrow, validto >= tomorrow, validto <= today + 3 days. That gives
            // nine arguments, and their order must match the SQL.
            List<String> argList = new ArrayList<>();
            argList.add(tomorrowDate.getTime() + "");
            argList.add(tomorrowDate.getTime() + "");
            argList.add(currentDatePlus3Days.getTime() + "");

            argList.add(tomorrowDate.getTime() + "");
            argList.add(tomorrowDate.getTime() + "");
            argList.add(currentDatePlus3Days.getTime() + "");

            argList.add(tomorrowDate.getTime() + "");
            argList.add(tomorrowDate.getTime() + "");
            argList.add(currentDatePlus3Days.getTime() + "");

            // The first branch covers tasks linked to specific points, the second covers tasks
            // reached through pos lists, and the third covers tasks not assigned to any point. In
            // the third branch, the LEFT JOIN of sales_points with no ON clause pairs each such
            // task with every sales point. UNION removes duplicate ids.
            String query = "SELECT tsp.salespointid"
                    + "\n  FROM tasks t  "
                    + "\n  INNER JOIN tasksalespoints tsp ON (tsp.taskid =  t.taskid)"
                    + "\n  LEFT JOIN taskcompletedsalespoints tcsp ON ("
                    + "tcsp.taskid = t.taskid "
                    + "AND tcsp.salespointid = tsp.salespointid)"
                    + "\n WHERE t.isclosed = 0 AND \n"
                    + "       t.isprivate = 0 AND \n"
                    + "       t.oncepersalespoint = 1 AND\n"
                    + "       t.issalespointids = 1  AND\n"
                    + "       tcsp.salespointid IS NULL AND\n"
                    + "       (t.validfrom IS NULL OR t.validfrom <= ?) AND \n"
                    + "       t.validto >= ? AND \n"
                    + "       t.validto <= ? \n"
                    + "UNION\n"
                    + "SELECT plsp.salespointid"
                    + "\n  FROM tasks t  "
                    + "\n  INNER JOIN taskposlist tpl ON (tpl.taskid = t.taskid)"
                    + "\n  INNER JOIN poslistsalespoint plsp ON ("
                    + "plsp.poslistid = tpl.poslistid)"
                    + "\n  LEFT JOIN taskcompletedsalespoints tcsp ON ("
                    + "tcsp.taskid = t.taskid "
                    + "AND tcsp.salespointid = plsp.salespointid)"
                    + "\n WHERE t.isclosed = 0 AND \n"
                    + "       t.isprivate = 0 AND \n"
                    + "       t.oncepersalespoint = 1 AND\n"
                    + "       t.isposlistids = 1  AND\n"
                    + "       tcsp.salespointid IS NULL AND\n"
                    + "       (t.validfrom IS NULL OR t.validfrom <= ?) AND \n"
                    + "       t.validto >= ? AND \n"
                    + "       t.validto <= ? \n"
                    + "UNION\n"
                    + "SELECT sp.salespoint_id AS 'salespointid'"
                    + "\n  FROM tasks t  "
                    + "\n  LEFT JOIN sales_points sp "
                    + "\n  LEFT JOIN taskcompletedsalespoints tcsp ON ("
                    + "tcsp.taskid = t.taskid "
                    + "AND tcsp.salespointid = sp.salespoint_id)"
                    + "\n WHERE t.isclosed = 0 AND \n"
                    + "       t.isprivate = 0 AND \n"
                    + "       t.oncepersalespoint = 1 AND\n"
                    + "       t.isassignedtosalespoint = 0  AND\n"
                    + "       tcsp.salespointid IS NULL AND\n"
                    + "       (t.validfrom IS NULL OR t.validfrom <= ?) AND \n"
                    + "       t.validto >= ? AND \n"
                    + "       t.validto <= ? ";

            CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(dbw.rawQuery(query, argList.toArray(new String[argList.size()])));
            List<String> constantTaskSalesPoints;

            try {
                constantTaskSalesPoints = cursorWrapper.getList(0);
            } finally {
                cursorWrapper.close();
            }

            // argList is cleared and reused for the ids, which are bound through one placeholder
            // each rather than written into the SQL.
            if (!CollectionUtils.isEmpty(constantTaskSalesPoints)) {
                argList.clear();
                String updateQuery = "UPDATE sales_points SET hasexpiringtasks = 1 "
                        + "WHERE salespoint_id IN (" + DataBaseUtils.makeHooksForValues(constantTaskSalesPoints.size()) + ") ";

                argList.addAll(constantTaskSalesPoints);
                dbw.execSQL(updateQuery, argList.toArray(new String[argList.size()]));
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Recomputes hastasks, haspublictasks and hasspecialtasks, and clears hasexpiringtasks, within
     * one transaction. The flags are cleared for the given ids, or for all points when none are
     * given, and then set again in stages. Nothing changes if getUserId is empty. currentDate is
     * the epoch-millis value of the date DateUtils.getOnlyDate returns for now, and it is written
     * into every validity check as a number.
     */
    public void findAndSetIsSalesPointsWithTasks(Collection<String> salesPointIds, boolean isPrivateTasksOnly, boolean showAllTasks) {
        long currentDate = DateUtils.getOnlyDate(new Date()).getTime();
        String salesPointIdsFilterSqlPart = null;
        boolean useSalesPointIdsFilter = false;
        if (!Utils.isCollectionEmpty(salesPointIds)) {
            salesPointIdsFilterSqlPart = DataBaseUtils.prepareListForInQuery(salesPointIds);
            useSalesPointIdsFilter = true;
        }
        if (StringUtils.isEmpty(getUserId())) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            StringBuilder query = new StringBuilder("UPDATE sales_points"
                    + " SET hastasks = 0, "
                    + "haspublictasks = 0, "
                    + "hasspecialtasks = 0, "
                    + "hasexpiringtasks = 0 ");
            if (useSalesPointIdsFilter) {
                query.append("WHERE salespoint_id IN (" + salesPointIdsFilterSqlPart + ") ");
            }
            dbw.execSQL(query.toString());

            // Special-task flags are skipped entirely when only private tasks are wanted. For each
            // open, currently valid task linked to a point, a user marked as a special task
            // creator sets the flag on that point. If that task row has no point id, the flag is
            // set on every point.
            if (!isPrivateTasksOnly) {
                //Special Tasks
                String specialTasksQuery = "SELECT t.taskid, tsp.salespointid"
                        + ", t.user"
                        + " FROM tasks t"
                        + " INNER JOIN tasksalespoints tsp ON tsp.taskid = t.taskid"
                        + " WHERE t.isclosed = 0"
                        + " AND ( t.validfrom <= " + currentDate
                        + " OR t.validfrom IS NULL )"
                        + " AND ( t.validto >= " + currentDate
                        + " OR t.validto IS NULL ) ";
                MLog.d(this, specialTasksQuery);
                TaskCursorWrapper specialTasksCursorWrapper = new TaskCursorWrapper(dbr.rawQuery(specialTasksQuery, null));
                try {
                    int columnIndex = specialTasksCursorWrapper.getColumnIndex("salespointid");
                    if (specialTasksCursorWrapper.moveToFirst()) {
                        do {
                            String specialTaskSalesPointId = specialTasksCursorWrapper.getString(columnIndex);
                            User user = specialTasksCursorWrapper.getUser();
                            boolean isSpecialTaskCreator = user != null ? user.isSpecialTaskCreator : false;
                            if (isSpecialTaskCreator && !Utils.isStringEmpty(specialTaskSalesPointId)) {
                                String updateSpecialTasksQuery = "UPDATE sales_points SET " +
                                        "hasspecialtasks = 1 " +
                                        "WHERE salespoint_id = ? ";
                                MLog.d(this, updateSpecialTasksQuery);
                                dbw.execSQL(updateSpecialTasksQuery, new String[]{specialTaskSalesPointId});
                            } else if (isSpecialTaskCreator) {
                                String updateSpecialTasksQuery = "UPDATE sales_points SET " +
                                        "hasspecialtasks = 1";
                                MLog.d(this, updateSpecialTasksQuery);
                                dbw.execSQL(updateSpecialTasksQuery, null);
                            }
                        } while (specialTasksCursorWrapper.moveToNext());
                    }
                } finally {
                    specialTasksCursorWrapper.close();
                }
            }

            //Find global tasks
            boolean hasGlobalTasks = dbHelper.getTaskDao().isExistsNotClosedTaskForAllSalesPoints();
            // getUserId must hold a decimal integer here. Otherwise parseInt throws, and the reset
            // above is rolled back.
            boolean hasGlobalPublicTasks = dbHelper.getTaskDao().isExistsNotClosedOtherUserPublicTaskForAllSalesPoints(Integer.parseInt(getUserId()));
            boolean hasGlobalSpecialTaskCreatorTasks = dbHelper.getTaskDao().isExistsNotClosedGlobalSpecialTaskCreatorTasks();

            // Unlike the next block, this update is never limited by the id filter; it sets
            // hasspecialtasks on every point.
            if (hasGlobalSpecialTaskCreatorTasks && !isPrivateTasksOnly) {
                StringBuilder globalTasksQuery = new StringBuilder("UPDATE sales_points SET ");
                globalTasksQuery.append("hasspecialtasks = 1 ");
                MLog.d(this, globalTasksQuery.toString());
                dbw.execSQL(globalTasksQuery.toString());
            }

            // Open tasks meant for all points set the flags on every point, or on the filtered
            // points only. When both kinds exist, every point in scope already carries both flags,
            // so the method commits and returns before the per-task queries.
            if ((hasGlobalTasks || hasGlobalPublicTasks) && !isPrivateTasksOnly) {
                StringBuilder globalTasksQuery = new StringBuilder("UPDATE sales_points SET ");
                if (hasGlobalTasks) {
                    globalTasksQuery.append("hastasks = 1 ");
                }
                if (hasGlobalPublicTasks) {
                    if (hasGlobalTasks) {
                        globalTasksQuery.append(", ");
                    }
                    globalTasksQuery.append("haspublictasks = 1 ");
                }
                if (useSalesPointIdsFilter) {
                    globalTasksQuery.append(" WHERE salespoint_id IN (" + salesPointIdsFilterSqlPart + ") ");
                }

                MLog.d(this, globalTasksQuery.toString());
                dbw.execSQL(globalTasksQuery.toString());

                //if set of sales points contains all other then the quantity sets of tasks is not needed to generate
                if (hasGlobalTasks && hasGlobalPublicTasks) {
                    dbw.setTransactionSuccessful();
                    return;
                }
            }
            // Collects the points that have an open, currently valid task linked to them directly.
            // A once-per-sales-point task counts only where the point has not completed it, and a
            // once-per-agent task counts only if the current user has not completed it. The
            // placeholder in the taskcompletedusers subquery takes the user id.
            String fullTasksSubQuery =
                    "SELECT tsp.salespointid FROM tasksalespoints tsp"
                            + " INNER JOIN tasks t ON (t.taskid = tsp.taskid) "
                            + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                            + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                            + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                            + "LEFT JOIN taskcompletedsalespoints tcs ON (tcs.taskid"
                            + " = t.taskid AND tcs.salespointid"
                            + " = tsp.salespointid) " + "WHERE t.isclosed = 0 "
                            + "AND (t.validfrom <= " + currentDate + " OR t.validfrom IS NULL) "
                            + "AND (t.validto >= " + currentDate + " OR t.validto IS NULL) "
                            + "AND ((t.oncepersalespoint = 1 AND tcs.salespointid IS NULL)"
                            + " OR t.oncepersalespoint = 0) "
                            + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                            " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                            + " WHERE userid = ?)))";
            // The visibility condition accepts tasks the user authored, tasks assigned to them
            // directly or through a team, and tasks with no user or team assignment. It adds three
            // placeholders to each branch.
            if (!showAllTasks) {
                fullTasksSubQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                        + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
            }

            if (isPrivateTasksOnly) {
                fullTasksSubQuery += "AND t.userid = ? ";
            }

            // The second branch repeats the same conditions for points reached through pos lists.
            // Each branch therefore has 1 placeholder, plus 3 when showAllTasks is false, plus 1
            // when isPrivateTasksOnly is true.
            String fullTasksDbQuery =
                    fullTasksSubQuery
                            + "UNION "
                            + //Pos lists AND positions with authors
                            "SELECT plsp.salespointid FROM poslistsalespoint plsp"
                            + " INNER JOIN taskposlist tpl ON( tpl.poslistid = plsp.poslistid ) "
                            + "INNER JOIN tasks t ON ( t.taskid = tpl.taskid ) "
                            + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                            + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                            + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                            + "LEFT JOIN taskcompletedsalespoints tcs ON ( tcs.taskid = t.taskid"
                            + " AND tcs.salespointid = plsp.salespointid ) "
                            + "WHERE t.isclosed = 0 "
                            + "AND ( t.validfrom <= " + currentDate + " OR t.validfrom IS NULL ) "
                            + "AND ( t.validto >= " + currentDate + " OR t.validto IS NULL ) "
                            + "AND ( ( t.oncepersalespoint = 1 AND tcs.salespointid IS NULL ) "
                            + "OR t.oncepersalespoint = 0 )"
                            + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                            " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                            + " WHERE userid = ?)))";
            if (!showAllTasks) {
                fullTasksDbQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                        + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
            }

            if (isPrivateTasksOnly) {
                fullTasksDbQuery += "AND t.userid = ? ";
            }

            fullTasksDbQuery = "UPDATE sales_points SET "
                    + "hastasks = 1 "
                    + "WHERE salespoint_id IN ("
                    + fullTasksDbQuery
                    + ") ";

            MLog.d(this, fullTasksDbQuery);
            // Exactly one of these four calls runs. The argument counts follow from two branches
            // times the per-branch placeholders: private without showAll is 2×5 = 10, neither flag
            // is 2×4 = 8, private with showAll is 2×2 = 4, and showAll alone is 2×1 = 2.
            if (isPrivateTasksOnly && !showAllTasks) {
                dbw.execSQL(fullTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId() });
            }
            if (!isPrivateTasksOnly && !showAllTasks) {
                dbw.execSQL(fullTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId() });
            }

            if (isPrivateTasksOnly && showAllTasks) {
                dbw.execSQL(fullTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId() });
            }

            if (!isPrivateTasksOnly && showAllTasks) {
                dbw.execSQL(fullTasksDbQuery, new String[] { getUserId(), getUserId() });
            }

            //find perpetual tasks
            String subTasksDbQuery = "SELECT * FROM tasks t "
                    + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                    + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                    + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                    + "WHERE t.isassignedtosalespoint = 0 "
                    + "AND t.oncepersalespoint = 0 "
                    + "AND t.isclosed = 0 "
                    + "AND ( t.validfrom <= " + currentDate
                    + " OR t.validfrom IS NULL ) "
                    + "AND ( t.validto >= " + currentDate
                    + " OR t.validto IS NULL ) "
                    + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                    " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                    + " WHERE userid = ?)))";
            if (!showAllTasks) {
                subTasksDbQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                        + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
            }

            subTasksDbQuery = "UPDATE sales_points SET "
                    + "hastasks = 1 "
                    + "WHERE EXISTS (" + (isPrivateTasksOnly ? subTasksDbQuery + "AND t.userid = ? " : subTasksDbQuery) + ") ";

            // There is one query body here, so the argument count is 1, plus 3 without
            // showAllTasks, plus 1 with isPrivateTasksOnly: 5, 4, 2 or 1 for the four flag
            // combinations.
            if (isPrivateTasksOnly && !showAllTasks) {
                dbw.execSQL(subTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId(), getUserId() });
            }

            if (!isPrivateTasksOnly && !showAllTasks) {
                dbw.execSQL(subTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId() });
            }

            if (isPrivateTasksOnly && showAllTasks) {
                dbw.execSQL(subTasksDbQuery, new String[] { getUserId(), getUserId() });
            }

            if (!isPrivateTasksOnly && showAllTasks) {
                dbw.execSQL(subTasksDbQuery, new String[] { getUserId() });
            }

            if (!isPrivateTasksOnly) {
                // Public tasks are open, non-private tasks authored by someone other than the
                // current user. Each branch starts with two placeholders, for t.userid != ? and
                // the taskcompletedusers check, before any visibility placeholders.
                String publicTasksSubQuery =
                        "SELECT DISTINCT tsp.salespointid FROM tasksalespoints tsp"
                                + " INNER JOIN tasks t ON (t.taskid = tsp.taskid) "
                                + "LEFT JOIN taskcompletedsalespoints tcs ON (tcs.taskid"
                                + " = t.taskid AND tcs.salespointid"
                                + " = tsp.salespointid) "
                                + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                                + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                                + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                                + "WHERE t.isclosed = 0 AND t.userid"
                                + " != ? AND t.isprivate = 0 "
                                + "AND (t.validfrom <= " + currentDate + " OR t.validfrom IS NULL) "
                                + "AND (t.validto >= " + currentDate + " OR t.validto IS NULL) "
                                + "AND ((t.oncepersalespoint = 1 AND "
                                + "tcs.salespointid IS NULL) "
                                + "OR t.oncepersalespoint = 0) "
                                + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                                " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                                + " WHERE userid = ?)))";
                if (!showAllTasks) {
                    publicTasksSubQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                            + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
                }

                String publicTasksDbQuery =
                        publicTasksSubQuery
                                + "UNION "
                                + //Pos lists AND positions without authors
                                "SELECT DISTINCT plsp.salespointid FROM poslistsalespoint plsp"
                                + " INNER JOIN taskposlist tpl ON( tpl.poslistid = plsp.poslistid ) "
                                + "INNER JOIN tasks t ON ( t.taskid = tpl.taskid ) "
                                + "LEFT JOIN taskcompletedsalespoints tcs ON ( tcs.taskid"
                                + " = t.taskid AND tcs.salespointid"
                                + " = plsp.salespointid ) "
                                + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                                + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                                + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                                + "WHERE t.isclosed = 0 "
                                + "AND t.userid != ? AND t.isprivate = 0 "
                                + "AND ( t.validfrom <= " + currentDate + " OR t.validfrom IS NULL ) "
                                + "AND ( t.validto >= " + currentDate + " OR t.validto IS NULL ) "
                                + "AND ( ( t.oncepersalespoint = 1 AND tcs.salespointid IS NULL ) "
                                + "OR t.oncepersalespoint = 0 )"
                                + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                                " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                                + " WHERE userid = ?)))";

                if (!showAllTasks) {
                    publicTasksDbQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                            + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
                }
                publicTasksDbQuery = "UPDATE sales_points SET "
                        + "haspublictasks = 1 "
                        + "WHERE salespoint_id IN ("
                        + publicTasksDbQuery
                        + ") ";

                MLog.d(this, publicTasksDbQuery);

                // Two branches of 2 + 3 placeholders give 10 arguments when visibility is
                // filtered; two branches of 2 give 4 when every task is shown.
                if (!showAllTasks) {
                    dbw.execSQL(publicTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId(), getUserId() });
                } else {
                    dbw.execSQL(publicTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId() });
                }

                //find perpetual tasks
                subTasksDbQuery = "SELECT * FROM tasks t "
                        + "LEFT JOIN task_users tu ON tu.task_id = t.taskid "
                        + "LEFT JOIN task_teams ttm ON ttm.task_id = t.taskid "
                        + "LEFT JOIN team_users tmu ON tmu.team_id = ttm.team_id "
                        + "WHERE t.isassignedtosalespoint = 0 "
                        + "AND t.oncepersalespoint = 0 "
                        + "AND t.userid != ? "
                        + "AND t.isclosed = 0 "
                        + "AND ( t.validfrom <= " + currentDate
                        + " OR t.validfrom IS NULL ) "
                        + "AND ( t.validto >= " + currentDate
                        + " OR t.validto IS NULL ) "
                        + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid" +
                        " NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers"
                        + " WHERE userid = ?)))";
                if (!showAllTasks) {
                    subTasksDbQuery += "AND (t.userid = ? OR tu.user_id = ? OR tmu.user_id"
                            + " = ? OR (tu.user_id IS NULL AND tmu.user_id IS NULL)) ";
                }

                subTasksDbQuery = "UPDATE sales_points SET "
                        + "haspublictasks = 1 "
                        + "WHERE EXISTS (" + subTasksDbQuery + ") ";

                if (!showAllTasks) {
                    dbw.execSQL(subTasksDbQuery, new String[] { getUserId(), getUserId(), getUserId(), getUserId(), getUserId() });
                } else {
                    dbw.execSQL(subTasksDbQuery, new String[] { getUserId(), getUserId() });
                }
            }

            // Finds open, currently valid once-per-sales-point tasks that are not assigned to any
            // point. Each such task applies to every point that has not yet completed it.
            String constantSalesPointsForCompleteQuery =
                    "SELECT taskid "
                            + "FROM tasks"
                            + " WHERE isclosed = 0 "
                            + "AND isassignedtosalespoint = 0 "
                            + "AND oncepersalespoint = 1 "
                            + "AND (validfrom <= " + currentDate + " OR validfrom IS NULL) "
                            + "AND (validto >= " + currentDate + " OR validto IS NULL) ";
            MLog.d(this, constantSalesPointsForCompleteQuery);

            CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(dbr.rawQuery(constantSalesPointsForCompleteQuery, null));
            List<String> salesPointConstantTasks;
            try {
                salesPointConstantTasks = cursorWrapper.getList(0);
            } finally {
                cursorWrapper.close();
            }

            if (!CollectionUtils.isEmpty(salesPointConstantTasks)) {
                List<String> subQueryCollection = new ArrayList<>(salesPointConstantTasks.size());
                for (String taskId : salesPointConstantTasks) {
                    // The task id is passed through escapeSql and written into the SQL unquoted.
                    // One subquery per task lists the points without a completion for it, and the
                    // subqueries are joined with UNION into a single IN list.
                    String subQuery = "SELECT sp.salespoint_id FROM sales_points sp "
                            + "WHERE sp.salespoint_id NOT IN " + "(SELECT "
                            + "salespointid FROM taskcompletedsalespoints" +
                            " WHERE taskid = " + DataBaseUtils.escapeSql(taskId) + " )";
                    subQueryCollection.add(subQuery);
                }

                String updateGlobalPublicTaskForSalesPoints = "UPDATE sales_points"
                        + " SET hastasks = 1 WHERE "
                        + "salespoint_id IN (" + TextUtils.join(" UNION ", subQueryCollection) + ") ";
                MLog.d(this, updateGlobalPublicTaskForSalesPoints);
                dbw.execSQL(updateGlobalPublicTaskForSalesPoints);
            }

            //Find global complete tasks
            String globalPublicTasksQuery =
                    "SELECT taskid "
                            + "FROM tasks"
                            + " WHERE isclosed = 0 "
                            + "AND userid != ? "
                            + "AND isprivate = 0 "
                            + "AND (validfrom <= " + currentDate + " OR validfrom IS NULL) "
                            + "AND (validto >= " + currentDate + " OR validto IS NULL) "
                            + "AND (oncepersalespoint = 1) "
                            + "AND isassignedtosalespoint = 0";

            MLog.d(this, globalPublicTasksQuery);
            cursorWrapper = new CustomCursorWrapper(dbr.rawQuery(globalPublicTasksQuery, new String[] { getUserId() }));
            List<String> globalPublicTasks;
            try {
                globalPublicTasks = cursorWrapper.getList(0);
            } finally {
                cursorWrapper.close();
            }

            if (!CollectionUtils.isEmpty(globalPublicTasks)) {
                List<String> subQueryCollection = new ArrayList<>(globalPublicTasks.size());
                for (String taskId : globalPublicTasks) {
                    String subQuery = "SELECT sp.salespoint_id FROM sales_points sp "
                            + "WHERE sp.salespoint_id NOT IN " + "(SELECT "
                            + "salespointid FROM taskcompletedsalespoints" +
                            " WHERE taskid = " + DataBaseUtils.escapeSql(taskId) + " )";
                    subQueryCollection.add(subQuery);
                }

                String updateGlobalPublicTaskForSalesPoints = "UPDATE sales_points"
                        + " SET haspublictasks = 1 WHERE "
                        + "salespoint_id IN (" + TextUtils.join(" UNION ", subQueryCollection) + ") ";
                MLog.d(this, updateGlobalPublicTaskForSalesPoints);
                dbw.execSQL(updateGlobalPublicTaskForSalesPoints);
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * This is the scoped form of findAndSetSalesPointsWithTaskResults. The reset and the open
     * TASK_RESULT document check cover only the given ids, which are written into the SQL text. An
     * empty or null collection returns before any transaction is opened.
     */
    public void findAndSetIsSalesPointsWithTaskResults(Collection<String> salesPointIds, int userId,
                                                       boolean isOnlyHisTaskResults) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }

        String salesPointIdsFilterSqlPart = DataBaseUtils.prepareListForInQuery(salesPointIds);
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("UPDATE sales_points SET hastaskresults = 0 "
                    + "WHERE salespoint_id IN (" + salesPointIdsFilterSqlPart + ") ");

            List<String> args = new ArrayList<>();
            StringBuilder query = new StringBuilder("SELECT dd.salespoint_id "
                    + "FROM document_details"
                    + " dd WHERE dd.document_type = '" + DocumentType.TASK_RESULT.name() + "' "
                    + "AND dd.closed = 0 AND dd.salespoint_id"
                    + " IN (" + salesPointIdsFilterSqlPart + ") ");
            // As in the unscoped method, a false isOnlyHisTaskResults adds the taskuserid filter
            // with userId bound as a string; a true value leaves args empty.
            if (!isOnlyHisTaskResults) {
                args.add(userId + "");
                query.append(" AND dd.taskuserid = ? ");
            }

            String updateQuery =
                    "UPDATE sales_points SET hastaskresults = 1 "
                            + "WHERE salespoint_id IN ("
                            + query
                            + ") ";
            dbw.execSQL(updateQuery, args.toArray(new String[args.size()]));
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the ids of points whose own full-text row or whose client's full-text row matches
     * the search. When filterSalesPointIds is non-empty, the result is limited to those ids, which
     * are written into the SQL. The search is prepared the same way as in the list query and bound
     * to both MATCH placeholders.
     */
    public List<String> findSalesPointIdsByQuery(String searchQuery, Collection<String> filterSalesPointIds) {
        List<String> queryParamList = new ArrayList<>();
        String query;

        if (!Utils.isCollectionEmpty(filterSalesPointIds)) {
            query = "SELECT sp.salespoint_id "
                    + "FROM sales_points sp INNER JOIN clients"
                    + " c ON (c.client_id = sp.client_id) "
                    + "WHERE (sp.salespoint_id IN (SELECT "
                    + "salespoint_id FROM ftssalespoints"
                    + " WHERE ftssalespoints MATCH ? ) "
                    + "OR c.client_id IN (SELECT client_id"
                    + " FROM ftsclients WHERE ftsclients MATCH ? )) "
                    + "AND sp.salespoint_id IN (" + DataBaseUtils.prepareListForInQuery(filterSalesPointIds) + ") ";
        } else {
            query = "SELECT sp.salespoint_id "
                    + "FROM sales_points sp INNER JOIN clients"
                    + " c ON (c.client_id = sp.client_id) "
                    + "WHERE (sp.salespoint_id IN (SELECT "
                    + "salespoint_id FROM ftssalespoints"
                    + " WHERE ftssalespoints MATCH ? ) "
                    + "OR c.client_id IN (SELECT client_id"
                    + " FROM ftsclients WHERE ftsclients MATCH ? )) ";
        }

        String fixSearchQuery = DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchQuery));
        queryParamList.add(fixSearchQuery);
        queryParamList.add(fixSearchQuery);

        Cursor cursor = dbr.rawQuery(query, queryParamList.toArray(new String[queryParamList.size()]));
        // Only getList(0) is used here, which reads the first column of each row into the returned
        // list of ids.
        CustomCursorWrapper cursorWrapper = new ClientCursorWrapper(cursor);
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Names the two orderings produced by the list query: by client name and then address, or by
     * distance first.
     */
    public enum CustomersSortType {
        BY_NAME,
        BY_DISTANCE
    }
}
