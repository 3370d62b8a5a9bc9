/*
 * Keeps the pricelists table in step with incoming PriceList objects, and reads single columns,
 * whole rows or lists of pricelists back out of it. insertOrReplace first removes the rows of
 * pricelists flagged as deleted. It then writes every other pricelist through one compiled
 * insert-or-replace statement, with both steps in a single transaction. Catalog-name lists are
 * stored as joined text: "," separates fulfilment and always-on names, and ":,:" separates
 * default-on names. They are read back through PriceListCursorWrapper, and each read method closes
 * its cursor in a finally block before returning.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.PriceListCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PriceListTable;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.PriceListUtils;
import net.jalraro.eorder2.util.Utils;

public class PriceListDao extends BaseDao implements PriceListTable, InsertOrReplaceItems<PriceList> {

    private static final String LOG_TAG = PriceListDao.class.getSimpleName();

    // queries
    private static final String DELETE_BY_PRICELIST_IDS_QUERY_FORMAT = "DELETE FROM pricelists WHERE pricelist_id IN (%s)";

    // columns
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = new String[]{
            "pricelist_id",
            "divisionid",
            "pricelist_name",
            "category_group_id",
            "decimal_points",
            "fulfilment_catalog_names",
            "default_catalog_filter_operator",
            "offerafterpurchasedays",
            "alwaysoncatalognames",
            "defaultoncatalognames",
            "shareable",
            "showfulfilmentallpricelistproducts",
            "showreturnallpricelistproducts",
            "showrevaluationallpricelistproducts",
            "revaluationdecimalpoints" };

    // statements
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "pricelists",
            COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);

    /**
     * Field initializers run after super(dbh) returns, so the compiled insert-or-replace statement
     * relies on dbw being set by then. One statement is compiled per instance and reused by every
     * insertOrReplace call.
     */
    public PriceListDao(DbHelper dbh) {
        super(dbh);
    }

    /**
     * Creates or replaces the given pricelists.
     *
     * @param priceLists The pricelists to create/replace database rows for.
     */
    @Override
    public void insertOrReplace(final List<PriceList> priceLists) {
        // A null or empty list returns before a transaction is opened, so nothing is written.
        if (priceLists == null || priceLists.size() == 0) {
            return;
        }

        // The delete and the inserts share one transaction. If any bind or execute throws,
        // endTransaction in the finally block runs without setTransactionSuccessful, and every
        // change made here is rolled back.
        dbw.beginTransactionNonExclusive();
        try {
            // The entries filtered by a deleted value of true are turned into IDs and removed in
            // one DELETE ... IN statement. The loop below skips entries whose deleted flag is set,
            // so such a pricelist ends with no row at all.
            final List<PriceList> deletedPriceLists = Entity.filterEntitiesByDeletedValue(priceLists, true);
            final List<String> deletedPriceListIds = PriceListUtils.getPriceListIdsFromPriceLists(deletedPriceLists);
            deletePriceListsByIds(deletedPriceListIds);

            for (PriceList pricelist : priceLists) {
                if (pricelist.deleted) {
                    continue;
                }

                // The statement is reused across iterations, so clearing is required. Without it,
                // an optional column that this pricelist leaves unbound would keep the previous
                // pricelist's value instead of becoming NULL. Bind indexes 1 to 15 follow the
                // order of COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT.
                insertOrReplaceStatement.clearBindings();

                // Values can be null.
                insertOrReplaceStatement.bindString(1, pricelist.getPricelistId());
                // An empty division ID is stored as NULL, the same as a missing one.
                if (!Utils.isStringEmpty(pricelist.getDivisionId())) {
                    insertOrReplaceStatement.bindString(2, pricelist.getDivisionId());
                }
                if (pricelist.getName() != null) {
                    insertOrReplaceStatement.bindString(3, pricelist.getName());
                }
                if (pricelist.getCategoryGroupId() != null) {
                    insertOrReplaceStatement.bindString(4, pricelist.getCategoryGroupId());
                }
                insertOrReplaceStatement.bindLong(5, pricelist.getDecimalPoints());
                // An empty list leaves the column NULL; otherwise the names are joined with
                // commas, so ["A", "B"] is stored as "A,B".
                if (!Utils.isCollectionEmpty(pricelist.getFulfilmentCatalogNames())) {
                    String fulfilmentCatalogNames = TextUtils.join(",", pricelist.getFulfilmentCatalogNames());
                    insertOrReplaceStatement.bindString(6, fulfilmentCatalogNames);
                }
                // Like the pricelist ID at index 1, this value is bound without a null check, and
                // SQLiteStatement.bindString throws IllegalArgumentException on null, so neither
                // may be null.
                insertOrReplaceStatement.bindString(7, pricelist.getDefaultCatalogFilterOperatorAsString());
                insertOrReplaceStatement.bindLong(8, pricelist.getOfferAfterPurchaseDays());
                if (!Utils.isCollectionEmpty(pricelist.getAlwaysOnCatalogNames())) {
                    String alwaysOnCatalogNames = TextUtils.join(",", pricelist.getAlwaysOnCatalogNames());
                    insertOrReplaceStatement.bindString(9, alwaysOnCatalogNames);
                }
                if (!Utils.isCollectionEmpty(pricelist.getDefaultOnCatalogNames())) {
                    // Default-on names use ":,:" as separator, so ["A", "B"] becomes "A:,:B";
                    // reading this column back must split on the same token, not on ",".
                    String defaultOnCatalogNames = TextUtils.join(":,:", pricelist.getDefaultOnCatalogNames());
                    insertOrReplaceStatement.bindString(10, defaultOnCatalogNames);
                }
                // Booleans are stored as integers through ObjectConverter.booleanToLong, for this
                // and the three flags below.
                insertOrReplaceStatement.bindLong(11, ObjectConverter.booleanToLong(pricelist.isShareable()));
                insertOrReplaceStatement.bindLong(12, ObjectConverter.booleanToLong(pricelist.isFulfilmentShowAllPriceListProducts()));
                insertOrReplaceStatement.bindLong(13, ObjectConverter.booleanToLong(pricelist.isReturnShowAllPriceListProducts()));
                insertOrReplaceStatement.bindLong(14, ObjectConverter.booleanToLong(pricelist.isRevaluationShowAllPriceListProducts()));
                insertOrReplaceStatement.bindLong(15, pricelist.getRevaluationDecimalPoints());

                insertOrReplaceStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the division ID of the first matching row, or null when no row matches.
     */
    public String readDivisionId(String pricelistId) {
        String sql = "SELECT divisionid FROM pricelists WHERE pricelist_id = ? LIMIT 1";
        MLog.d(LOG_TAG, sql);

        // A null ID leaves the placeholder unbound, so no row is found.
        Cursor cursor = dbr.rawQuery(sql, pricelistId == null ? null : new String[]{ pricelistId });
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                return wrapper.getDivisionId();
            }

            return null;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Same lookup as readDivisionId but for category_group_id; here the ID goes straight into the
     * argument array, so it must be non-null.
     */
    public String readCategoryGroupId(String pricelistId) {
        String sql = "SELECT category_group_id FROM pricelists WHERE pricelist_id = ? LIMIT 1";
        MLog.d(LOG_TAG, sql);

        Cursor cursor = dbr.rawQuery(sql, new String[]{ pricelistId });
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                return wrapper.getCategoryGroupId();
            }

            return null;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Returns the IDs of all pricelists in no set order; column 0 is pricelist_id, the only column
     * selected.
     */
    public List<String> readPriceListIds() {
        String sql = "SELECT pricelist_id FROM pricelists";
        MLog.d(LOG_TAG, sql);

        Cursor cursor = dbr.rawQuery(sql, null);
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);

        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * An empty list returns early, so no statement with an empty IN () list is built. The IDs are
     * written into the SQL text by prepareListForInQuery rather than bound. When called from
     * insertOrReplace, the delete runs inside that transaction.
     */
    public void deletePriceListsByIds(final List<String> priceListIds) {
        if (Utils.isCollectionEmpty(priceListIds)) {
            return;
        }

        final String sql = String.format(DELETE_BY_PRICELIST_IDS_QUERY_FORMAT, DataBaseUtils.prepareListForInQuery(priceListIds));
        dbw.execSQL(sql);
    }

    /**
     * Returns 2 when no pricelist has this ID; with no LIMIT, the first matching row is the one
     * read.
     */
    public int readDecimalPoints(String pricelistId) {
        String sql = "SELECT decimal_points" +
                " FROM pricelists" +
                " WHERE pricelist_id = ?";
        final Cursor cursor = dbw.rawQuery(sql, new String[] {pricelistId});
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                return wrapper.getDecimalPoints();
            }

            return 2;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Falls back to 2 in the same way when no row matches.
     */
    public int readRevaluationDecimalPoints(String pricelistId) {
        String sql = "SELECT revaluationdecimalpoints" +
                " FROM pricelists" +
                " WHERE pricelist_id = ?";
        final Cursor cursor = dbw.rawQuery(sql, new String[] {pricelistId});
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                return wrapper.getRevaluationDecimalPoints();
            }

            return 2;
        } finally {
            wrapper.close();
        }
    }

    /**
     * An empty ID, like a missing row, returns null rather than an empty list, so callers must
     * handle null.
     */
    public List<String> readAlwaysOnCatalogNames(String pricelistId) {
        if (Utils.isStringEmpty(pricelistId)) {
            return null;
        }

        String sql = "SELECT alwaysoncatalognames" +
                " FROM pricelists" +
                " WHERE pricelist_id = ?";
        Cursor cursor = dbw.rawQuery(sql, new String[] {pricelistId});
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                return wrapper.getAlwaysOnCatalogs();
            }

            return null;
        } finally {
            wrapper.close();
        }
    }

	/**
	 * Same contract as readAlwaysOnCatalogNames, for the ":,:"-joined default-on names.
	 */
	public List<String> readDefaultOnCatalogNames(String pricelistId) {
		if (Utils.isStringEmpty(pricelistId)) {
			return null;
		}

        String sql = "SELECT defaultoncatalognames" +
                " FROM pricelists" +
                " WHERE pricelist_id = ?";
        Cursor cursor = dbw.rawQuery(sql, new String[] {pricelistId});
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
				return wrapper.getDefaultOnCatalogNames();
            }

            return null;
        } finally {
            wrapper.close();
        }
	}

    /**
     * columnName is concatenated into the SQL, so it must be a real column of pricelists. The
     * value is read as an int, and 0 is returned when no row matches.
     */
    public int readIntColumn(String pricelistId, String columnName) {
		String query = "SELECT " + columnName + " FROM pricelists WHERE pricelist_id = ?";
		Cursor cursor = dbw.rawQuery(query, new String[]{pricelistId});
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return 0;
			}
		} finally {
			cursor.close();
		}
	}

    /**
     * Unlike the always-on and default-on readers, this returns an empty list instead of null,
     * both for an empty ID and for a missing row.
     */
    public List<String> readFulfilmentCatalogNames(String pricelistId) {
        if (Utils.isStringEmpty(pricelistId)) {
            return new ArrayList<>(0);
        }

        final String rawQuery = "SELECT fulfilment_catalog_names FROM pricelists WHERE pricelist_id = ? ";
        final Cursor cursor = dbw.rawQuery(rawQuery, new String [] { pricelistId });
        final PriceListCursorWrapper cursorWrapper = new PriceListCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getFulfilmentCatalogNames();
            }
        } finally {
            cursorWrapper.close();
        }

        return new ArrayList<>(0);
    }

    /**
     * Lists the pricelists linked to a sales point through salespointpricelists, ordered by name.
     * Only the ID, name, division and the three show-all flags are filled; other fields keep
     * PriceList's defaults.
     */
    public List<PriceList> readPriceListsForSalesPoint(String salesPointId) {
        String sql = "SELECT pl.*"
                + " FROM pricelists pl"
                + " INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = pl.pricelist_id)"
                + " WHERE sppl.salespoint_id = ?"
                + " ORDER BY pricelist_name";

        MLog.d(LOG_TAG, sql);

        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(dbw.rawQuery(
                sql,
                new String[]{ salesPointId }));

        try {
            if (!wrapper.moveToFirst()) {
                return new ArrayList<>(0);
            }

            // Sized from the row count, since exactly one PriceList is built per row.
            final List<PriceList> pricelists = new ArrayList<>(wrapper.getCount());

            do {
                final PriceList pricelist = new PriceList();
                pricelist.setPricelistId(wrapper.getPriceListId());
                pricelist.setName(wrapper.getPriceListName());
                pricelist.setDivisionId(wrapper.getDivisionId());
                pricelist.setIsFulfilmentShowAllPriceListProducts(wrapper.isFulfilmentShowAllPriceListProducts());
                pricelist.setIsReturnShowAllPriceListProducts(wrapper.isReturnShowAllPriceListProducts());
                pricelist.setIsRevaluationShowAllPriceListProducts(wrapper.isRevaluationShowAllPriceListProducts());

                pricelists.add(pricelist);
            } while (wrapper.moveToNext());

            return pricelists;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Reads a list of simple pricelists (ID and name).
     * If manufacturerCodes filter is not empty will filter pricelists by available products.
     *
     * @param productManufacturerCodes manufacturer codes of products. If
     *                                 provided will filter pricelists by available products.
     * @return A list of pricelists.
     */
    public List<PriceList> readSimplePriceListsForList(List<String> productManufacturerCodes) {
        // Without manufacturer codes, every pricelist is returned, with no ORDER BY.
        String sql = "SELECT pl.pricelist_id, pl.pricelist_name FROM pricelists pl ";

        if (!Utils.isCollectionEmpty(productManufacturerCodes)) {
            // A pricelist qualifies when it has a price with min_qnt_price = 1 for a product whose
            // manufacturercode is in the list. The codes are written into the SQL text, not bound.
            sql += "INNER JOIN prices pr ON (pl. pricelist_id = pr. pricelist_id and pr.min_qnt_price = 1) "
				+ "INNER JOIN products p ON (p.product_id = pr.product_id AND p.manufacturercode IN (" + DataBaseUtils.prepareListForInQuery(productManufacturerCodes) + ")) ";

            // A pricelist with several matching prices yields several joined rows; grouping by
            // pricelist_id collapses them so each pricelist appears once.
            sql += "GROUP BY pl.pricelist_id";
        }

        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(dbw.rawQuery(sql, null));

        try {
            if (wrapper.moveToFirst()) {
                List<PriceList> priceLists = new ArrayList<>();
                do {
                    PriceList pricelist = new PriceList();
                    pricelist.setPricelistId(wrapper.getPriceListId());
                    pricelist.setName(wrapper.getPriceListName());
                    priceLists.add(pricelist);
                } while (wrapper.moveToNext());

                return priceLists;
            }

            return new ArrayList<>(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Returns if the pricelist is sharable.
     *
     * @param pricelistId a pricelist ID to check.
     * @return is the pricelist is sharable.
     */
    public boolean isPriceListSharable(String pricelistId) {
        String sql = "SELECT shareable"
                + " FROM pricelists"
                + " WHERE pricelist_id = ? ";
        // The answer comes from DataBaseUtils.readBooleanValue over the shareable column of the
        // matching row.
        return DataBaseUtils.readBooleanValue(dbr, sql, new String[] {pricelistId});
    }

    /**
     * Builds a full PriceList from every stored column of the row, or returns null when no row has
     * this ID.
     */
    public PriceList readPriceList(String pricelistId) {
        String sql = "SELECT *"
                + " FROM pricelists"
                + " WHERE pricelist_id = ? ";
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(dbr.rawQuery(sql, new String[] {pricelistId}));

        try {
            if (wrapper.moveToFirst()) {
                PriceList pricelist = new PriceList();
                pricelist.setPricelistId(wrapper.getPriceListId());
                pricelist.setName(wrapper.getPriceListName());
                pricelist.setIsFulfilmentShowAllPriceListProducts(wrapper.isFulfilmentShowAllPriceListProducts());
                pricelist.setAlwaysOnCatalogNames(wrapper.getAlwaysOnCatalogs());
                pricelist.setCategoryGroupId(wrapper.getCategoryGroupId());
                pricelist.setDecimalPoints(wrapper.getDecimalPoints());
                pricelist.setRevaluationDecimalPoints(wrapper.getRevaluationDecimalPoints());
                pricelist.setDefaultCatalogFilterOperator(wrapper.getDefaultCatalogFilterOperator());
                pricelist.setDefaultOnCatalogNames(wrapper.getDefaultOnCatalogNames());
                pricelist.setDivisionId(wrapper.getDivisionId());
                pricelist.setFulfilmentCatalogNames(wrapper.getFulfilmentCatalogNames());
                pricelist.setOfferAfterPurchaseDays(wrapper.getOfferAfterPurchaseDays());
                pricelist.setShareable(wrapper.isShareable());
                pricelist.setIsReturnShowAllPriceListProducts(wrapper.isReturnShowAllPriceListProducts());
                pricelist.setIsRevaluationShowAllPriceListProducts(wrapper.isRevaluationShowAllPriceListProducts());

                return pricelist;
            }

            return null;
        } finally {
            wrapper.close();
        }
    }
}
