/*
 * Reads and writes sales catalogs in the local SQLite database, together with the product links
 * kept in catalog_products. Catalogs arrive in batches through insertOrReplace, which deletes
 * flagged catalogs and upserts the rest in one transaction. The read methods filter catalogs by
 * price list, sales point, sales point type and client. In each filter a NULL column matches
 * anything, and a missing caller value matches only NULL. Results come back as Catalog lists,
 * product-to-catalog maps, per-product bit masks or an SQL fragment that restricts products by
 * catalog groups. Several methods look up the sales point's client id and type through the
 * DbHelper's other DAOs before building their queries.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CatalogCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.CatalogTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * DAO for the catalogs table; the compiled upsert statement and the product-link DAO are
 * per-instance state shared by the write methods.
 */
public class CatalogDao extends BaseDao implements CatalogTable, InsertOrReplaceItems<Catalog> {
	private static final String LOG_TAG = CatalogDao.class.getSimpleName();

    /**
     * A sort using this comparator puts all "and" pairs first, then pairs with any other operator
     * (such as null), then "or" pairs; the string part is ignored, so ties keep whatever order the
     * sort algorithm gives equal elements.
     */
    public static final Comparator<Pair<String, AndOrOperator>> AND_OR_OPERATOR_COMPARATOR = new Comparator<Pair<String, AndOrOperator>>() {
        @Override
        public int compare(Pair<String, AndOrOperator> lhs, Pair<String, AndOrOperator> rhs) {
            // Ranks pairs by operator only. "or" compares as greater, "and" as smaller,
            // anything else in between.
            int l = lhs.second == AndOrOperator.or ? 1 : (lhs.second == AndOrOperator.and ? -1 : 0);
            int r = rhs.second == AndOrOperator.or ? 1 : (rhs.second == AndOrOperator.and ? -1 : 0);
            // Maps the two ranks (-1, 0, 1) to a three-way result; for example l = -1 and r = 1
            // gives -1.
            return l < r ? -1 : (l == r ? 0 : 1);
        }
    };

	/**
	 * The position of each name here is the bind index used in insertOrReplace, starting at 1:
	 * catalog_id is 1 and is_background is 14. Reordering this array means rewriting every bind
	 * call.
	 */
	public static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = { "catalog_id",
			"catalog_name", "color", "priority", "sales_point_type",
			"clientid", "pricelist_id", "salespoint_id",
			"filter_operator", "is_promo", "is_recommended", "is_bold",
			"is_logo", "is_background" };

	/**
	 * Field initializers run after the BaseDao constructor, so dbw must already be set there; the
	 * statement is compiled once and reused for every row.
	 */
	private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
			"catalogs", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);

	private final SalesPointTypeDao salesPointTypeDao;

    /**
     * Not final, because the second constructor takes an instance from the caller instead of
     * creating one.
     */
    private CatalogProductDao catalogProductDao;

	public CatalogDao(DbHelper dbHelper) {
		super(dbHelper);
		salesPointTypeDao = dbHelper.getSalesPointTypeDao();
        catalogProductDao = new CatalogProductDao(dbHelper);
	}

    /**
     * Takes the catalog product DAO from the caller instead of creating it, unlike the
     * one-argument constructor.
     */
    public CatalogDao(DbHelper helper, SQLiteOpenHelper sqLiteOpenHelper, CatalogProductDao catalogProductDao) {
        super(helper, sqLiteOpenHelper);
        salesPointTypeDao = helper.getSalesPointTypeDao();
        this.catalogProductDao = catalogProductDao;
    }

    @Override
	public void insertOrReplace(List<Catalog> objects) {
		// A null or empty batch returns before any transaction is opened.
		if (objects == null || objects.size() == 0) {
			return;
		}

		// All deletes, upserts and product-link rewrites below commit together; if anything throws
		// before setTransactionSuccessful, endTransaction in the finally block rolls the whole
		// batch back.
		dbw.beginTransactionNonExclusive();

		try {

			// Catalogs flagged deleted are removed by id first, and their catalog_products rows go
			// with them; the loop then skips them.
			List<Catalog> catalogsToDelete = Entity.filterEntitiesByDeletedValue(objects, true);

			deleteCatalogsByIds(CatalogUtils.getCatalogIdsFromCatalogs(catalogsToDelete));

			for (Catalog catalog : objects) {
				if (catalog.deleted) {
					continue;
				}
				// Optional columns below are bound only when they have a value. Clearing first
				// makes a skipped column bind NULL rather than keep the previous catalog's value.
				insertOrReplaceStatement.clearBindings();

				insertOrReplaceStatement.bindString(1, catalog.getCatalogId());
				if (!Utils.isStringEmpty(catalog.getCatalogName())) {
					insertOrReplaceStatement.bindString(2, catalog.getCatalogName());
				}
				if (!Utils.isStringEmpty(catalog.getColor())) {
					insertOrReplaceStatement.bindString(3, catalog.getColor());
				}
				// A priority of 0 is stored as NULL, not as 0.
				if (catalog.getPriority() != 0) {
					insertOrReplaceStatement.bindLong(4, catalog.getPriority());
				}
				if (!Utils.isStringEmpty(catalog.getSalesPointType())) {
					insertOrReplaceStatement.bindString(5, catalog.getSalesPointType());
				}
				if (!Utils.isStringEmpty(catalog.getClientId())) {
					insertOrReplaceStatement.bindString(6, catalog.getClientId());
				}
				if (!Utils.isStringEmpty(catalog.getPriceListId())) {
					insertOrReplaceStatement.bindString(7, catalog.getPriceListId());
				}
				if (!Utils.isStringEmpty(catalog.getSalespointId())) {
					insertOrReplaceStatement.bindString(8, catalog.getSalespointId());
				}
				if (!Utils.isStringEmpty(catalog.getFilterOperatorAsString())) {
					insertOrReplaceStatement.bindString(9, catalog.getFilterOperatorAsString());
				}

				// The five flags are always bound, as whatever ObjectConverter.booleanToLong
				// returns for each boolean.
				insertOrReplaceStatement.bindLong(10, ObjectConverter.booleanToLong(catalog.isPromo()));
				insertOrReplaceStatement.bindLong(11, ObjectConverter.booleanToLong(catalog.isRecommended()));
				insertOrReplaceStatement.bindLong(12, ObjectConverter.booleanToLong(catalog.isBold()));
				insertOrReplaceStatement.bindLong(13, ObjectConverter.booleanToLong(catalog.isLogo()));
				insertOrReplaceStatement.bindLong(14, ObjectConverter.booleanToLong(catalog.isBackground()));

				insertOrReplaceStatement.execute();

                // Product links are replaced rather than merged: every existing link for this
                // catalog is removed, then one is created per id in getProductIds.
                catalogProductDao.deleteCatalogProductsForCatalogId(catalog.getCatalogId());

                catalogProductDao.createCatalogProductsForCatalogId(catalog.getCatalogId(), catalog.getProductIds());
			}
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
		}

	}

    /**
     * Checks for a row whose catalog_id equals the given id, using the read database.
     */
    public boolean isCatalogExists(String catalogId) {
        Map<String, String> values = new HashMap<String, String>(1);
        values.put("catalog_id", catalogId);
        return DataBaseUtils.isRowExists(dbr, "catalogs", values);
    }

    /**
     * Deletes the catalogs and their catalog_products rows with the same IN list; an empty or null
     * list does nothing. When called from insertOrReplace, both deletes run inside that method's
     * transaction.
     */
    public void deleteCatalogsByIds(List<String> catalogIds) {
        if (Utils.isCollectionEmpty(catalogIds)) {
            return;
        }

        String inList = DataBaseUtils.prepareListForInQuery(catalogIds);

        String sqlstmt = "DELETE FROM catalogs WHERE catalog_id IN ("
                + inList + ")";
        dbw.execSQL(sqlstmt);

        // Uses the helper's CatalogProductDao, which may differ from the catalogProductDao field
        // set by the second constructor.
        dbHelper.getCatalogProductDao().deleteCatalogProductsForCatalogIds(inList);

    }

    /**
     * Looks up the sales point's client_id and delegates with no catalog-name filter, so the
     * result is null when the inputs are empty or nothing matches.
     */
    public List<Catalog> readCatalogs(String priceListId, String salesPointId, String salesPointType) {

        SalesPointDao salesPointDao = dbHelper.getSalesPointDao();

        String clientId = salesPointDao.readSalesPointColumn(salesPointId, "client_id");

        return readCatalogs(priceListId, clientId, salesPointId, salesPointType, null);

    }

    /**
     * Catalogs whose id is not a key in operators get a null operator; an empty list or map leaves
     * every catalog untouched.
     */
    public static void mapCatalogsWithAndOrOperators(List<Catalog> catalogs, HashMap<String, AndOrOperator> operators) {
        if (Utils.isCollectionEmpty(catalogs) || Utils.isMapEmpty(operators)) {
            return;
        }
        for (Catalog catalog : catalogs) {
            catalog.setFilterOperator(operators.get(catalog.getCatalogId()));
        }
    }

    /**
     * Reads the catalogs for the ids, groups similar ones via CatalogUtils and returns the ids of
     * each group; an empty input gives an empty list.
     */
    public List<List<String>> groupCatalogIds(List<String> catalogIds) {
        if (Utils.isCollectionEmpty(catalogIds)) {
            return new ArrayList<List<String>>(0);
        }
        List<Catalog> catalogs = readCatalogs(catalogIds);
        return CatalogUtils.getCatalogIdsFromCatalogGroups(CatalogUtils.groupSimilarCatalogs(catalogs));
    }

    /**
     * Fills only the columns selected below; priority, price list, sales point, client and filter
     * operator stay at Catalog's defaults. Rows come in SQLite's order, not the order of
     * catalogIds, and unknown ids are simply absent.
     */
    public List<Catalog> readCatalogs(List<String> catalogIds) {
        // intrare validare
        if (Utils.isCollectionEmpty(catalogIds)) {
            return new ArrayList<Catalog>(0);
        }

        // constructie
        List<String> colsForSelect = new ArrayList<String>(8);

        colsForSelect.add("catalog_id");
        colsForSelect.add("catalog_name");
        colsForSelect.add("color");

        colsForSelect.add("is_background");
        colsForSelect.add("is_bold");
        colsForSelect.add("is_logo");
        colsForSelect.add("is_promo");
        colsForSelect.add("is_recommended");

        // The ids are inlined through prepareListForInQuery rather than bound as parameters.
        String sqlstmt = "SELECT "+TextUtils.join(",", colsForSelect)+" FROM catalogs WHERE catalog_id IN ("+ DataBaseUtils.prepareListForInQuery(catalogIds)+")";

        Cursor cursor = dbr.rawQuery(sqlstmt, null);

        CatalogCursorWrapper catalogCursorWrapper = new CatalogCursorWrapper(cursor);

        try {

            // getCount sizes the list to the number of matching rows.
            List<Catalog> catalogs = new ArrayList<Catalog>(catalogCursorWrapper.getCount());

            if (catalogCursorWrapper.moveToFirst()) {
                do {

                    Catalog catalog = new Catalog();

                    catalog.setCatalogId(catalogCursorWrapper.getCatalogId());
                    catalog.setCatalogName(catalogCursorWrapper.getCatalogName());
                    catalog.setColor(catalogCursorWrapper.getColor());

                    catalog.setBackground(catalogCursorWrapper.isBackground());
                    catalog.setBold(catalogCursorWrapper.isBold());
                    catalog.setLogo(catalogCursorWrapper.isLogo());
                    catalog.setPromo(catalogCursorWrapper.isPromo());
                    catalog.setRecommended(catalogCursorWrapper.isRecommended());

                    catalogs.add(catalog);

                } while (catalogCursorWrapper.moveToNext());
            }

            return catalogs;

        } finally {
            catalogCursorWrapper.close();
        }

    }

    /**
     * For each requested catalog, returns its own filter_operator, or the price list's
     * default_catalog_filter_operator when the catalog's value is NULL. The join pairs every
     * listed catalog with the one price list row, so an unknown price list id yields no rows and
     * null. For example, catalog A with NULL and a price list default of "or" maps A to the
     * operator the wrapper reads for "or".
     */
    public HashMap<String, AndOrOperator> readCatalogOperatorsAsHasMap(List<String> catalogIds, String priceListId) {
        if (Utils.isCollectionEmpty(catalogIds) || Utils.isStringEmpty(priceListId)) {
            return null;
        }
        String sqlstmt = "SELECT c.catalog_id, "
                + "ifnull(c.filter_operator,"
                + "pl.default_catalog_filter_operator) AS filter_operator "
                + "FROM catalogs c "
                + "INNER JOIN pricelists pl ON (c.catalog_id IN ("
                + DataBaseUtils.prepareListForInQuery(catalogIds) + ") AND pl.pricelist_id"
                + " = ?)";
        Cursor cursor = dbw.rawQuery(sqlstmt, new String[]{priceListId});
        CatalogCursorWrapper catalogCursorWrapper = new CatalogCursorWrapper(cursor);
        try {
            if (!catalogCursorWrapper.moveToFirst()) {
                return null;
            }
            // Sized by the requested ids; ids not found in catalogs are left out of the map.
            HashMap<String, AndOrOperator> operators = new HashMap<String, AndOrOperator>(catalogIds.size());
            do {
                operators.put(catalogCursorWrapper.getCatalogId(), catalogCursorWrapper.getFilterOperator());
            } while (catalogCursorWrapper.moveToNext());
            return operators;
        } finally {
            catalogCursorWrapper.close();
        }
    }
	/**
	 * Splits groups into two lists by operator: only AndOrOperator.or goes to the or list, while
	 * "and", null or any other value goes to the and list. Both keys are always present, even when
	 * a list is empty, so callers can read either without a null check.
	 */
	public static HashMap<AndOrOperator, List<List<String>>> separateCatalogGroupsByAndOrOperator(List<Pair<List<String>, AndOrOperator>> catalogGroups) {

        List<List<String>> orGroups = new ArrayList<List<String>>();
        List<List<String>> andGroups = new ArrayList<List<String>>();


        for (Pair<List<String>, AndOrOperator> catalogGroup : catalogGroups) {
            if (catalogGroup.second == AndOrOperator.or) {
                orGroups.add(catalogGroup.first);
            } else {
                andGroups.add(catalogGroup.first);
            }
        }

        HashMap<AndOrOperator, List<List<String>>> result = new HashMap<AndOrOperator, List<List<String>>>(2);

        result.put(AndOrOperator.or, orGroups);
        result.put(AndOrOperator.and, andGroups);

        return result;
    }

    /**
     * Returns null when the price list or sales point id is empty, or when no row matches;
     * otherwise each catalog carries the selected columns and priority. A NULL in salespoint_id,
     * pricelist_id, sales_point_type or clientid acts as a wildcard. When the caller passes no
     * type or client id, only catalogs with NULL in that column qualify: with type "T" a catalog
     * of type "U" is excluded, and with no type given, a catalog of type "T" is excluded.
     */
    public List<Catalog> readCatalogs(String priceListId, String clientId, String salesPointId, String salesPointType, List<String> catalogNames) {

        List<String> params = new ArrayList<String>();

        boolean isSalesPointTypeSet = false;
        boolean isCatalogNamesSet = false;

        if (priceListId == null || priceListId.length() == 0
                || salesPointId == null || salesPointId.length() == 0 ) {
            return null;
        }

        if (salesPointType != null && salesPointType.length() > 0 ) {
            isSalesPointTypeSet = true;
        }

        if (!Utils.isCollectionEmpty(catalogNames)) {
            isCatalogNamesSet = true;
        }

        boolean isClientIdSet = false;

        if (!Utils.isStringEmpty(clientId)) {
            isClientIdSet = true;
        }


        // The opening "( (" groups all scope conditions; the outer parenthesis is closed after the
        // client clause, before any name filter is added.
        StringBuilder sqlstmt = new StringBuilder("SELECT catalog_id, catalog_name"
                + ", color, priority, is_bold"
                + ", is_logo, is_promo,"
                + "is_recommended, is_background" +
                " FROM catalogs WHERE ( ( salespoint_id IS NULL OR "
                + "salespoint_id = ? ) AND ( pricelist_id IS NULL OR "
                + "pricelist_id = ? )");


        // Parameter order must follow the placeholder order: sales point, price list, then type
        // and client only when their clauses add a placeholder.
        params.add(salesPointId);
        params.add(priceListId);

        if (isSalesPointTypeSet) {
            sqlstmt.append(" AND ( sales_point_type IS NULL OR "
                    + "sales_point_type = ? ) ");
            params.add(salesPointType);
        }
        else {
            sqlstmt.append(" AND  sales_point_type IS NULL ");
        }

        if (isClientIdSet) {
            sqlstmt.append(" AND ( clientid IS NULL OR "
                    + "clientid = ? ) ");
            params.add(clientId);
        }
        else {
            sqlstmt.append(" AND  clientid IS NULL ");
        }
        sqlstmt.append(") ");

        // Catalog names are inlined through prepareListForInQuery and applied outside the scope
        // parentheses.
        if(isCatalogNamesSet) {
            sqlstmt.append(" AND catalog_name IN ("
                    + DataBaseUtils.prepareListForInQuery(catalogNames) + ")");
        }

        MLog.d(LOG_TAG, sqlstmt.toString());

        // Runs the query on the writable handle.
        Cursor cursor = dbw.rawQuery(sqlstmt.toString(), params.toArray(new String[params.size()]));

        CatalogCursorWrapper catalogCursorWrapper = new CatalogCursorWrapper(cursor);

        try {
            if (!catalogCursorWrapper.moveToFirst()) {
                return null;
            }

            List<Catalog> catalogs = new ArrayList<Catalog>();

            do {

                Catalog catalog = new Catalog();

                catalog.setCatalogId(catalogCursorWrapper.getCatalogId());
                catalog.setCatalogName(catalogCursorWrapper.getCatalogName());
                catalog.setColor(catalogCursorWrapper.getColor());
                catalog.setPriority(catalogCursorWrapper.getPriority());
                catalog.setBold(catalogCursorWrapper.isBold());
                catalog.setLogo(catalogCursorWrapper.isLogo());
                catalog.setRecommended(catalogCursorWrapper.isRecommended());
                catalog.setPromo(catalogCursorWrapper.isPromo());
                catalog.setBackground(catalogCursorWrapper.isBackground());

                catalogs.add(catalog);

            } while (catalogCursorWrapper.moveToNext());

            return catalogs;

        } finally {
            catalogCursorWrapper.close();
        }

    }

    /**
     * Returns a map from product id to the ids of every catalog that links it and fits the sales
     * point's scope. The type comes from the sales point and price list, and the client id from
     * the sales point. Products with no qualifying catalog are absent. When the input is empty or
     * no row matches, the result is null, not an empty map.
     */
    public Map<String, List<String>> readCatalogIdsForProducts(List<String> productIds, String priceListId, String salesPointId) {

        // validare parametri de intrare
        if (Utils.isCollectionEmpty(productIds)
                || Utils.isStringEmpty(priceListId)
                || Utils.isStringEmpty(salesPointId)) {
            return null;
        }

        // variabile utilizate pe parcurs
        String salesPointType = salesPointTypeDao.readSalesPointTypeId(salesPointId, priceListId);
        String salesPointClientId = dbHelper.getSalesPointDao().readSalesPointColumn(salesPointId,
                "client_id");

        boolean isSalesPointTypeSet = !Utils.isStringEmpty(salesPointType);

        boolean isSalesPointClientIdSet = !Utils.isStringEmpty(salesPointClientId);

        String productIdsStringForSqlInOperator = DataBaseUtils.prepareListForInQuery(productIds);

        // constructie
        StringBuilder sqlstmt = new StringBuilder("SELECT cp.product_id, c."
                + "catalog_id  FROM catalogs c INNER JOIN "
                + "catalog_products cp ON (c.catalog_id=cp."
                + "catalog_id) WHERE cp.product_id IN ("
                + productIdsStringForSqlInOperator + ") AND ( ( c.salespoint_id IS NULL OR c."
                + "salespoint_id = ? ) AND ( c.pricelist_id IS NULL OR c."
                + "pricelist_id = ? ) ");

        List<String> params = new ArrayList<String>();

        params.add(salesPointId);
        params.add(priceListId);

        if (isSalesPointTypeSet) {
            sqlstmt.append(" AND ( c.sales_point_type IS NULL OR c."
                    + "sales_point_type = ? ) ");
            params.add(salesPointType);
        }
        else {
            sqlstmt.append(" AND  c.sales_point_type IS NULL ");
        }

        if (isSalesPointClientIdSet) {
            sqlstmt.append(" AND ( c.clientid IS NULL OR c.clientid"
                    + " = ? ) ");
            params.add(salesPointClientId);
        }
        else {
            sqlstmt.append(" AND  c.clientid IS NULL ");
        }

        // Closes the scope group opened after the product IN list.
        sqlstmt.append(" ) ");


        MLog.d(LOG_TAG, "spId: "+salesPointId + " pricelistid: "+ priceListId + " spType: "+ salesPointType);
        MLog.d(LOG_TAG,sqlstmt.toString());


        Cursor cursor = dbw.rawQuery(sqlstmt.toString(), params.toArray(new String[params.size()]));

        // mapare data
        try {
            // Stays null when the cursor has no rows, which callers receive as "no catalogs".
            Map<String, List<String>> productIdCatalogIds = null;

            int cidx_product_id = cursor.getColumnIndex("product_id");

            int cidx_catalog_id = cursor.getColumnIndex("catalog_id");

            if (cursor.moveToFirst()) {
                productIdCatalogIds = new HashMap<String, List<String>>();
                do {
                    String product_id = cursor.getString(cidx_product_id);

                    String catalog_id = cursor.getString(cidx_catalog_id);

                    boolean isProductIdContained = false;

                    // Groups rows by product: the first row for a product creates and stores its
                    // list, and later rows append to that list. For example, rows (p1,A), (p1,B)
                    // and (p2,A) give p1 -> [A, B] and p2 -> [A].
                    List<String> productCatalogIds = productIdCatalogIds.get(product_id);

                    if (productCatalogIds != null) {
                        isProductIdContained = true;
                    }

                    if (!isProductIdContained) {
                        productCatalogIds = new ArrayList<String>();
                    }

                    productCatalogIds.add(catalog_id);

                    if (!isProductIdContained) {
                        productIdCatalogIds.put(product_id, productCatalogIds);
                    }

                } while (cursor.moveToNext());

            }

            return productIdCatalogIds;

        }
        finally {
            cursor.close();
        }
    }

    /**
     * @param catalogIds
     * trebuie pastrata ordinea pentru catalog_ids
     *
     * @return map of productIds and bitwise catalogIds
     */
    public Map<String, Integer> readCatalogsBitwiseForProducts(List<String> productIds, String priceListId, String agentId, List<String> catalogIds) {
        if (Utils.isCollectionEmpty(productIds) || Utils.isStringEmpty(priceListId) || Utils.isStringEmpty(agentId)) {
            return null;
        }

        String salesPointType = salesPointTypeDao.readSalesPointTypeId(agentId, priceListId);
        String salesPointClientId = dbHelper.getSalesPointDao().readSalesPointColumn(agentId,
                "client_id");

        boolean isSalesPointTypeSet = !Utils.isStringEmpty(salesPointType);
        boolean isSalesPointClientIdSet = !Utils.isStringEmpty(salesPointClientId);

        String productIdsStringForSqlInOperator = DataBaseUtils.prepareListForInQuery(productIds);
        String catalogIdsStringForSqlInOperator = DataBaseUtils.prepareListForInQuery(catalogIds);

        StringBuilder sqlstmt = new StringBuilder("SELECT cp.product_id, c."
                + "catalog_id  FROM catalogs c INNER JOIN catalog_products cp ON "
                + "(c.catalog_id=cp.catalog_id AND c.catalog_id IN ("+catalogIdsStringForSqlInOperator+")) WHERE cp.product_id IN ("
                + productIdsStringForSqlInOperator + ") AND ( ( c.salespoint_id IS NULL OR c.salespoint_id = ? ) "
                + "AND ( c.pricelist_id IS NULL OR c.pricelist_id = ? ) ");

        List<String> params = new ArrayList<String>();
        params.add(agentId);
        params.add(priceListId);

        if (isSalesPointTypeSet) {
            sqlstmt.append(" AND ( c.sales_point_type IS NULL OR c."
                    + "sales_point_type = ? ) ");
            params.add(salesPointType);
        }
        else {
            sqlstmt.append(" AND  c.sales_point_type IS NULL ");
        }

        if (isSalesPointClientIdSet) {
            sqlstmt.append(" AND ( c.clientid IS NULL OR c.clientid"
                    + " = ? ) ");
            params.add(salesPointClientId);
        }
        else {
            sqlstmt.append(" AND  c.clientid IS NULL ");
        }

        sqlstmt.append(" ) ");

        MLog.d(LOG_TAG, "readCatalogsBitwiseForProducts2");
        MLog.d(LOG_TAG, sqlstmt.toString());


        // Every requested product starts at 0, so products with no qualifying catalog are still
        // present with mask 0.
        Map<String, Integer> result = new HashMap<String, Integer>();
        for(String productId : productIds) {
            result.put(productId, 0);
        }

        Cursor cursor = dbw.rawQuery(sqlstmt.toString(), params.toArray(new String[params.size()]));

        // mapare data
        try {
            int cidx_product_id = cursor.getColumnIndex("product_id");
            int cidx_catalog_id = cursor.getColumnIndex("catalog_id");

            if (cursor.moveToFirst()) {
                do {
                    String product_id = cursor.getString(cidx_product_id);
                    String catalog_id = cursor.getString(cidx_catalog_id);

                    // Product ids come from the IN list and are pre-filled, so the fallback to 0
                    // applies only to an id the cursor returns in a form not among the keys.
                    int old_value = (result.containsKey(product_id))?result.get(product_id):0;


                    // XOR toggles the bit, so each (product, catalog) row flips it once; a second
                    // row for the same pair would clear it again.
                    int new_value = old_value ^ (1<<catalogIds.indexOf(catalog_id));

                    result.put(product_id, new_value );
                } while (cursor.moveToNext());
            }

            return result;

        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the catalogs linked to one product, as full rows, ordered by priority from highest
     * to lowest. With no agentId only the product and price list filters apply. Otherwise client,
     * sales point and type filters are added, and an unknown sales point gives an empty list. The
     * result is never null.
     */
    public List<Catalog> readProductCatalogs(String productId, String priceListId, String agentId) {

        List<String> params = new ArrayList<String>();

        params.add(productId);
        params.add(priceListId);

        boolean isSalesPointEmpty = StringUtils.isEmpty(agentId);

        String sqlstmt = "SELECT c.* FROM catalogs c "
                + "INNER JOIN catalog_products cp ON (cp.catalog_id = c.catalog_id) "
                + "WHERE cp.product_id = ? AND (c.pricelist_id IS NULL OR c.pricelist_id = ?) ";

        if (!isSalesPointEmpty) {
            SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(agentId);
            if (salesPoint == null) {
                return new ArrayList<Catalog>(0);
            }
            // Only null counts as no client here; an empty client id still adds the equality
            // clause and is bound as "".
            boolean hasClientId = salesPoint.getClientId() != null;
            sqlstmt = sqlstmt + (hasClientId ? "AND (c.clientid IS NULL OR c.clientid = ?) " : "AND c.clientid IS NULL ")
                    + "AND (c.salespoint_id IS NULL OR c.salespoint_id = ?) "
                    + "AND (c.sales_point_type IS NULL OR c.sales_point_type IN "
                    + "(SELECT typeid FROM salespointtypes WHERE salespointid = ? AND pricelistid = ? )) ";

            // These values follow the order of the placeholders just appended, after
            // productId and priceListId.
            if (hasClientId) {
                params.add(salesPoint.getClientId());
            }
            params.add(agentId);
            params.add(agentId);
            params.add(priceListId);
        }
        // Appended last so it follows whichever WHERE clauses were added.
        sqlstmt += "ORDER BY priority DESC";

        return readCatalogs(dbr.rawQuery(sqlstmt, params.toArray(new String[params.size()])));

    }

    /**
     * Maps every row with getCatalog and closes the cursor in the finally block, so callers pass
     * the cursor and must not use it afterwards. No rows gives an empty list, not null.
     */
    private static List<Catalog> readCatalogs(Cursor cursor) {
        CatalogCursorWrapper catalogCursorWrapper = null;
        try {
            catalogCursorWrapper = new CatalogCursorWrapper(cursor);
            if (catalogCursorWrapper.moveToFirst()) {
                List<Catalog> catalogs = new ArrayList<Catalog>(catalogCursorWrapper.getCount());
                do {
                    catalogs.add(catalogCursorWrapper.getCatalog());
                } while (catalogCursorWrapper.moveToNext());
                return catalogs;
            } else {
                return new ArrayList<Catalog>(0);
            }
        } finally {
            cursor.close();
        }
    }

	/**
	 * Build catalog filtering query based on pairs of {list of catalog names,
	 * and/or operator}. The special catalogs (OFFERS/MISDELIVERS) are matched
	 * against the product ids read from the history sales database.
	 *
	 * @param fieldName
	 *            alias of the table whose product_id column is filtered
	 *
	 * @return SQL query fragment usefull in search of products that reference
	 *         catalogs having names in passed catalog groups.
	 */
    public String buildCatalogFilteringQuery(String salespointId, String priceListId, int offerMode, List<Pair<List<String>, AndOrOperator>> catalogGroups,  String fieldName) {
        HashMap<AndOrOperator, List<List<String>>> separatedCatalogGroups = CatalogDao
                .separateCatalogGroupsByAndOrOperator(catalogGroups);

        StringBuilder catalogConditionsQuery = new StringBuilder();

        List<List<String>> andCatalogGroups = separatedCatalogGroups.get(AndOrOperator.and);
        List<List<String>> orCatalogGroups = separatedCatalogGroups.get(AndOrOperator.or);

        // Collects every name so the history lookups below run at most once each, only when a
        // special name is present.
        Set<String> catalogNames = new HashSet<String>();
        for (List<String> orGroup : orCatalogGroups) {
            catalogNames.addAll(orGroup);
        }

        for (List<String> andGroup : andCatalogGroups) {
            catalogNames.addAll(andGroup);
        }

        String misdelivers = null;
        // MISDELIVERS is answered from the history sales database, by the product ids it returns
        // for this sales point; misdelivers stays null when that data is not available.
        if (catalogNames.contains("MISDELIVERS")) {
            
            SalesApplication app = (SalesApplication) dbHelper.getContext().getApplicationContext();
            boolean isHistoryDataAvailable = app.getObjectManager().getHistorySalesDataBaseManager()
                    .isDataAvailable();
            if (isHistoryDataAvailable) {
                List<String> pids = app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()
                        .readMisdeliverCatalogProductIds(salespointId, null);
                misdelivers = DataBaseUtils.prepareListForInQuery(pids);
            }
        }

        String offers = null;
        // The offer lookup runs whatever offerMode is, but its result is used only when offerMode
        // is above 0.
        if (catalogNames.contains("OFFERS")) {

            SalesApplication app = (SalesApplication) dbHelper.getContext().getApplicationContext();
            boolean isHistoryDataAvailable = app.getObjectManager().getHistorySalesDataBaseManager()
                    .isDataAvailable();
            if (isHistoryDataAvailable) {
                List<String> pids = app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()
                        .readOfferCatalogProductIds(salespointId, priceListId, offerMode, null);
                offers = DataBaseUtils.prepareListForInQuery(pids);
            }
        }
        // index and productIndex are 1-based counters: a separator is added after every item
        // except the last, as its position is compared with the list size.
        int index = 1;
        // process OR catalog groups
        for (List<String> orCatalogGroup : orCatalogGroups) {
            catalogConditionsQuery.append(" ( ");
            int productIndex = 1;
            for (String catalogName : orCatalogGroup) {

                if (catalogName.equals("MISDELIVERS")) {
                    if (!StringUtils.isEmpty(misdelivers)) {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ("+misdelivers+") ");
                    } else {
                        // An empty or missing id list becomes IN ('__no'), which keeps the clause
                        // valid SQL instead of leaving IN () with nothing in it.
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ('__no') ");
                    }
                }
                else if (catalogName.equals("OFFERS")) {
                    if (offerMode>0 && !StringUtils.isEmpty(offers)) {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ("+offers+") ");
                    } else {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ('__no') ");
                    }
                } else {
                    catalogConditionsQuery.append(" "+fieldName+".product_id IN ");

                    // Any other name is escaped with sqlEscapeString and compared with
                    // catalog_products.catalog_id in a subquery.
                    catalogConditionsQuery
                            .append("(SELECT product_id FROM catalog_products WHERE catalog_id = "
                                    + DatabaseUtils.sqlEscapeString(catalogName) + " ) ");
                }

                if (orCatalogGroup.size() != productIndex) {
                    catalogConditionsQuery.append(" OR ");
                }
                productIndex++;
            }
            catalogConditionsQuery.append(" ) ");

            if (orCatalogGroups.size() != index) {
                catalogConditionsQuery.append(" OR ");
            }

            index++;
        }

        // Links the or part to the and part only when both are non-empty, so no dangling OR is
        // left at either end.
        if (!orCatalogGroups.isEmpty() && !andCatalogGroups.isEmpty()) {
            catalogConditionsQuery.append(" OR ");
        }

        // The counter is reset so the AND separators are placed by position in the and-group list
        // alone.
        index = 1;
        // process AND catalog groups
        for (List<String> andCatalogGroup : andCatalogGroups) {
            catalogConditionsQuery.append(" ( ");
            int productIndex = 1;
            for (String catalogName : andCatalogGroup) {
                if (catalogName.equals("MISDELIVERS")) {
                    if (!StringUtils.isEmpty(misdelivers)) {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ("+misdelivers+") ");
                    } else {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ('__no') ");
                    }
                }
                else if (catalogName.equals("OFFERS")) {
                    if (offerMode>0 && !StringUtils.isEmpty(offers)) {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ("+offers+") ");
                    } else {
                        catalogConditionsQuery.append(" "+fieldName+".product_id IN ('__no') ");
                    }
                } else {
                    catalogConditionsQuery.append(" "+fieldName+".product_id IN ");
                    catalogConditionsQuery
                            .append("(SELECT product_id FROM catalog_products WHERE catalog_id = "
                                    + DatabaseUtils.sqlEscapeString(catalogName) + " ) ");

                }

                if (andCatalogGroup.size() != productIndex) {
                    catalogConditionsQuery.append(" OR ");
                }

                productIndex++;
            }
            catalogConditionsQuery.append(" ) ");

            // And-groups are joined with AND, so a product must fall into at least one catalog of
            // every and-group.
            if (andCatalogGroups.size() != index) {
                catalogConditionsQuery.append(" AND ");
            }
            index++;
        }
        MLog.d(LOG_TAG, catalogConditionsQuery.toString());
        return catalogConditionsQuery.toString();
    }

	/**
	 * Sets each product's catalog ids from the map; a product whose id is not a key gets null. A
	 * null or empty list or map leaves every product unchanged.
	 */
	public static <T extends AbsProduct> void mapProductsWithCatalogIds(List<T> products,
			Map<String, List<String>> catalogIdsForProductIds) {
		if (products == null || products.size() == 0 || catalogIdsForProductIds == null
				|| catalogIdsForProductIds.size() == 0) {
			return;
		}
		for (T product : products) {
			List<String> catalogIds = catalogIdsForProductIds.get(product.getProductId());
			product.setCatalogIds(catalogIds);
		}
	}

}
