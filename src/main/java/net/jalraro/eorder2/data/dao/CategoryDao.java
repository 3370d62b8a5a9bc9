/*
 * Reads and writes the categories table and its product_categories links in SQLite, using the
 * writable (dbw) and readable (dbr) handles inherited from BaseDao. Writes go through
 * insertOrReplace, which runs in one transaction: it first deletes every entry flagged deleted,
 * then upserts the rest with a statement compiled once in the constructor. Most read methods work
 * in two stages. First they look up the price list's category group and collect the ids of
 * products that pass the price, catalog, search and id filters. Then they left-join every category
 * of that group against those ids to mark which categories hold matching products.
 * createUncategorisedCategoriesForProductsWithoutCategories opens its own transaction and calls
 * insertOrReplace inside it, so the nested transaction commits only with the outer one.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CategoryCursorWrapper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.PriceListCursorWrapper;
import net.jalraro.eorder2.data.cursor.ProductCategoryCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.CategoryTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CategoryUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * DAO for categories; the catalog filter SQL comes from CatalogDao, and history-sales product ids
 * come from a separate database reached through ObjectManager.
 */
public class CategoryDao extends BaseDao implements CategoryTable, InsertOrReplaceItems<Category> {

    private static final String LOG_TAG = CategoryDao.class.getSimpleName();

    /**
     * The %s is filled with the text from DataBaseUtils.prepareListForInQuery, so the ids end up
     * inside the SQL string rather than bound as arguments.
     */
    private static final String DELETE_BY_CATEGORY_IDS_QUERY_FORMAT = "DELETE FROM categories WHERE category_id IN (%s)";
    /**
     * Times getSingleCategoriesByPriceListId, from start to the finish call in its finally block.
     */
    private static final SpeedLogger SPEED_LOGGER = new SpeedLogger(CategoryDao.class.getSimpleName(), false);

    /**
     * Compiled once against dbw and reused for every row; the bind positions 1 to 5 in
     * insertOrReplace assume COLUMNS lists category id, parent id, name, position and group id in
     * that order.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    private ObjectManager objectManager;

    private final CatalogDao catalogDao;

    /**
     * The helper must be available before anything else, because super needs it for the database
     * handles and the helper also supplies catalogDao.
     */
    public CategoryDao(ObjectManager objectManager) {

        super(objectManager.getHelper());

        this.objectManager = objectManager;
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "categories", COLUMNS);
        catalogDao = objectManager.getHelper().getCatalogDao();
    }

    @Override
    public void insertOrReplace(List<Category> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        // If anything throws before setTransactionSuccessful, the endTransaction in finally rolls
        // back both the deletes and the upserts.
        dbw.beginTransactionNonExclusive();
        try {
            // Deletion runs before the loop, and the loop skips deleted entries, so a category
            // flagged deleted is removed and never re-inserted by the same call.
            List<Category> deletedList = Entity.filterEntitiesByDeletedValue(list, true);
            List<String> ids = CategoryUtils.getIds(deletedList);
            deleteCategoriesByIds(ids);
            for (Category category : list) {
                if (!category.deleted) {
                    // Clearing matters because the optional fields below are bound only when
                    // present; without it a row with a null name would take the name of the
                    // category written before it.
                    insertOrReplaceStatement.clearBindings();

                    insertOrReplaceStatement.bindString(1, category.getCategoryId());

                    if (category.getParentID() != null)
                        insertOrReplaceStatement.bindString(2, category.getParentID());

                    if (category.getName() != null)
                        insertOrReplaceStatement.bindString(3, category.getName());

                    // A position of 0 is left unbound and so stored as NULL. For example, a
                    // category with position 0 is written with a NULL position, while position 3
                    // is stored as 3.
                    if (category.getPosition() != 0)
                        insertOrReplaceStatement.bindLong(4, category.getPosition());

                    if (category.getGroupId() != null)
                        insertOrReplaceStatement.bindString(5, category.getGroupId());

                    insertOrReplaceStatement.execute();
                }
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the first row matching the id, or null when there is none; productAmount is not
     * filled here.
     */
    public Category getCategory(String categoryId) {

        String query = "SELECT * FROM categories WHERE category_id = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[]{categoryId});

        CategoryCursorWrapper categoryCursorWrapper = new CategoryCursorWrapper(cursor);
        try {
            if (!categoryCursorWrapper.moveToFirst()) {
                return null;
            }

            Category category = new Category();
            category.setCategoryId(categoryCursorWrapper.getCategoryId());
            category.setParentID(categoryCursorWrapper.getParentCategoryId());
            category.setGroupId(categoryCursorWrapper.getGroupId());
            category.setName(categoryCursorWrapper.getName());
            category.setPosition(categoryCursorWrapper.getPosition());

            return category;
        } finally {
            categoryCursorWrapper.close();
        }
    }

    /**
     * Two steps: the price list's category group is read first, and the method returns null when
     * it is empty. Otherwise it returns the first category of that group linked to the product,
     * with no ORDER BY, so if several match, which one comes back is not fixed.
     */
    public String getCategoryId(String pricelistId, String productId) {

        PriceListDao priceListDao = dbHelper.getPriceListDao();
        String categoryGroupId = priceListDao.readCategoryGroupId(pricelistId);
        if (Utils.isStringEmpty(categoryGroupId)) {
            return null;
        }

        String query = "SELECT c.category_id FROM categories c" +
                " INNER JOIN product_categories cp ON (c.category_id = cp.category_id)" +
                " WHERE cp.product_id = ? AND c.group_id = ? LIMIT 1";

        return DataBaseUtils.readValue(dbr, query, new String[]{productId, categoryGroupId});
    }

    /**
     * Deletes only rows of the categories table; product_categories links to the removed ids stay
     * in place.
     */
    public void deleteCategoriesByIds(List<String> ids) {
        String idsString = DataBaseUtils.prepareListForInQuery(ids);
        String query = String.format(DELETE_BY_CATEGORY_IDS_QUERY_FORMAT, idsString);
        dbw.execSQL(query);
    }

    /**
     * Names of all categories linked to the product through product_categories, each distinct name
     * once.
     */
    public List<String> readCategoryNames(String product_id) {
        String query = "SELECT DISTINCT name FROM categories WHERE category_id IN (SELECT DISTINCT category_id FROM product_categories WHERE product_id= ?)";
        Cursor cursor = dbw.rawQuery(query, new String[]{product_id});
        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            int nameColIdx = wrapper.getColumnIndexOrThrow("name");
            List<String> result;
            result = wrapper.getList(nameColIdx);
            return result;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Builds the first query in pieces, and the parentheses depend on the flags. With catalogs and
     * no search text the WHERE reads "(catalog filter OR in catalog_products [OR in fulfilment
     * ids])". With search text as well, ") AND product_id IN fts MATCH ?" is added. With search
     * text only, just the fts WHERE is used. With neither, every product priced at min_qnt_price 1
     * on the price list counts. fulfilmentGroupIds is used only when catalogs are present.
     */
    public List<Category> getCategoriesForFulfilment(String salespointID, String pricelistId, int showHide, String searchText, List<String> fulfilmentCatalogs, List<String> fulfilmentGroupIds) {

        boolean hasCatalogs = !Utils.isCollectionEmpty(fulfilmentCatalogs);
        boolean hasFulfilmentProducts = !Utils.isCollectionEmpty(fulfilmentGroupIds);
        boolean hasSearchText = !Utils.isStringEmpty(searchText);

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT p.product_id AS product_id FROM products p ");
        builder.append("INNER JOIN prices pr ON (p.product_id = pr.product_id AND pr.pricelist_id = ? AND pr.min_qnt_price = '1') ");

        if (hasCatalogs) {

            // prepare and generate AND OR operator catalog map
            Map<String, AndOrOperator> customAndOrCatalogOperatorMap = catalogDao.readCatalogOperatorsAsHasMap(fulfilmentCatalogs, pricelistId);

            if (customAndOrCatalogOperatorMap == null) {
                customAndOrCatalogOperatorMap = new HashMap<>();
            }

            // add hardcoded Offer and Misdeliver catalogs operators
            if (fulfilmentCatalogs.contains("MISDELIVERS")) {
                customAndOrCatalogOperatorMap.put("MISDELIVERS", HardcodedCatalogsManager.CATALOG_MISDELIVERS_AND_OR_OPERATOR);
            }
            if (fulfilmentCatalogs.contains("OFFERS")) {
                customAndOrCatalogOperatorMap.put("OFFERS", HardcodedCatalogsManager.CATALOG_OFFERS_AND_OR_OPERATOR);
            }

            // get grouped catalog ids
            List<List<String>> groupedCatalogIds = catalogDao.groupCatalogIds(fulfilmentCatalogs);

            if (groupedCatalogIds == null) {
                groupedCatalogIds = new ArrayList<>();
            }

            // add hardcoded Offer and Misdeliver catalogs
            if (fulfilmentCatalogs.contains("MISDELIVERS")) {
                // The hardcoded catalogs are added as groups of their own, with one id each.
                groupedCatalogIds.add(CollectionUtils.getList(new String[]{"MISDELIVERS"}));
            }
            if (fulfilmentCatalogs.contains("OFFERS")) {
                groupedCatalogIds.add(CollectionUtils.getList(new String[]{"OFFERS"}));
            }

            // Pairs each catalog group with its AND/OR operator; buildCatalogFilteringQuery then
            // turns these pairs into SQL against the prices alias "pr".
            List<Pair<List<String>, AndOrOperator>> mergedGroupedCatalogIds = CatalogUtils.mergerCatalogGroupsWithOperators(customAndOrCatalogOperatorMap, groupedCatalogIds);

            builder.append("WHERE (" + catalogDao.buildCatalogFilteringQuery(salespointID, pricelistId, showHide, mergedGroupedCatalogIds, "pr"));
            builder.append(" OR p.product_id IN ( SELECT product_id FROM catalog_products WHERE catalog_id IN (" + DataBaseUtils.prepareListForInQuery(fulfilmentCatalogs) + ") ) ");
            if (hasFulfilmentProducts) {
                builder.append("OR p.product_id IN (" + DataBaseUtils.prepareListForInQuery(fulfilmentGroupIds) + ") ");
            }
        }
        List<String> whereArgs = new ArrayList<>();

        // The price list id is bound to the ? in the prices JOIN, which comes first in the text,
        // so it must be the first argument; the search term, when present, is second.
        whereArgs.add(pricelistId);

        if (hasCatalogs) {
            if (!hasSearchText) {
                // This closes the "WHERE (" opened for catalogs; when search text exists, the
                // closing parenthesis comes from the fragment appended below.
                builder.append(")");
            }
        }

        if (hasCatalogs && hasSearchText) {
            whereArgs.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchText)));
            builder.append(") AND p.product_id IN (SELECT product_id FROM ftsproducts WHERE ftsproducts MATCH ?)");
        } else if (!hasCatalogs && hasSearchText) {
            whereArgs.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchText)));
            builder.append("WHERE p.product_id IN (SELECT product_id FROM ftsproducts WHERE ftsproducts MATCH ?)");
        }

        MLog.d(LOG_TAG, builder.toString());
        Cursor cursor = dbw.rawQuery(builder.toString(), (String[]) whereArgs.toArray(new String[whereArgs.size()]));

        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);

        int productIdIndex = wrapper.getColumnIndex("product_id");

        String query;

        try {
            // Turns the product_id column of every row into text that is placed straight inside
            // the IN clause of the second query.
            query = wrapper.getIdsForInFunction(productIdIndex, String.class);
        } finally {
            wrapper.close();
        }

        Cursor pricelistCursor = dbw.rawQuery("SELECT category_group_id FROM pricelists WHERE pricelist_id=?", new String[]{pricelistId});
        PriceListCursorWrapper pricelistWrapper = new PriceListCursorWrapper(pricelistCursor);
        String categoryGroupId = null;
        try {
            if (pricelistWrapper.moveToFirst()) {
                categoryGroupId = pricelistWrapper.getCategoryGroupId();
            }
        } finally {
            pricelistWrapper.close();
        }

        // A price list with no category group gives an empty list, while a group with no
        // categories gives null below, so callers must handle both.
        if (categoryGroupId == null || categoryGroupId.equals("")) {
            return new ArrayList<>();
        }

        StringBuilder builder2 = new StringBuilder();

        builder2.append("SELECT DISTINCT c.category_id, c.parent_id, c.group_id, c.name, c.position,");
        // hasProducts is '1' when the category is linked to at least one collected product, and
        // NULL otherwise. Because the IN condition is part of the join, DISTINCT leaves one row
        // per category. For example, category A with 5 matching products yields one row with '1',
        // and category B with none yields one row with NULL.
        builder2.append(" CASE WHEN pc.product_id NOT NULL THEN '1' END AS 'hasProducts'");
        builder2.append(" FROM categories c LEFT JOIN ");
        builder2.append(" product_categories pc ON (c.category_id = pc.category_id" + " AND pc.product_id in (" + query + ") ) ");
        builder2.append(" WHERE c.group_id= ? ");
        builder2.append("ORDER BY c.parent_id, c.position");

        MLog.d(LOG_TAG, builder2.toString());
        Cursor cursor1 = dbw.rawQuery(builder2.toString(), new String[]{categoryGroupId});

        CategoryCursorWrapper wrapper1 = new CategoryCursorWrapper(cursor1);
        List<Category> categories;
        try {
            int indx = wrapper1.getColumnIndexOrThrow("hasProducts");
            if (!wrapper1.moveToFirst()) {
                return null;
            }
            categories = new ArrayList<>();
            do {
                Category category = new Category();
                category.setCategoryId(wrapper1.getCategoryId());
                category.setParentID(wrapper1.getParentCategoryId());
                category.setGroupId(wrapper1.getGroupId());
                category.setName(wrapper1.getName());
                category.setPosition(wrapper1.getPosition());
                // productAmount is therefore 1 or 0, not a count; getInt reads the NULL case as 0.
                category.setProductAmount(wrapper1.getInt(indx));
                categories.add(category);

            } while (wrapper1.moveToNext());
        } finally {
            wrapper1.close();
        }

        return categories;

    }

    /**
     * Returns null when warehouseID is empty, when the history-sales database reports no data, or
     * when it yields no product ids.
     */
    public List<Category> readCategoriesWithProductCountsByHistorySales(String priceListId, String warehouseID,
                                                                        String searchText, int showHide,
                                                                        List<String> buyoutManufacturerCodes) {
        if (Utils.isStringEmpty(warehouseID)) {
            return null;
        }
        if (objectManager.getHistorySalesDataBaseManager().isDataAvailable()) {
            // Runs on the separate history-sales database, not on dbw, and takes the rows of this
            // salespoint where max_date is 1.
            String query = "SELECT product_id FROM history_sales WHERE max_date = 1 AND salespoint_id = ? ";
            Cursor cursor = objectManager.getHistorySalesDataBaseManager().getDataBase()
                    .rawQuery(query, new String[]{warehouseID});

            CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
            List<String> productIds;
            try {
                productIds = cursorWrapper.getList(0);
            } finally {
                cursorWrapper.close();
            }

            if (Utils.isCollectionEmpty(productIds)) {
                return null;
            }

            // The history product ids are passed as fulfilmentGroupIds with no catalogs,
            // manufacturer or brand, so they become a plain id filter on prices.
            return readCategoriesWithProductCounts(warehouseID, priceListId, null, searchText, productIds, showHide, buyoutManufacturerCodes, null, null);
        } else {
            return null;
        }
    }

    /**
     * Convenience overload: no fulfilment id filter, manufacturer or brand.
     */
    public List<Category> readCategoriesWithProductCounts(String warehouseID, String priceListId, List<String> fulfilmentCatalogs, String searchText, int showHide, List<String> buyoutManufacturerCodes) {
        return readCategoriesWithProductCounts(warehouseID, priceListId, fulfilmentCatalogs, searchText, null, showHide, buyoutManufacturerCodes, null, null);
    }

    /**
     * Same two-stage approach as getCategoriesForFulfilment, but each optional WHERE fragment ends
     * in "AND", so the fixed tail "min_qnt_price=1 AND pricelist_id = ?" closes the expression.
     * With search text and catalogs the query reads "WHERE product_id IN (fts MATCH ?) AND
     * (catalog filter) AND min_qnt_price=1 AND pricelist_id = ?". Here the search term is bound
     * first and the price list id second, matching their order in the text.
     */
    public List<Category> readCategoriesWithProductCounts(String warehouseID, String priceListId, List<String> catalogs,
                                                          String searchText, List<String> fulfilmentGroupIds, int showHide,
                                                          List<String> buyoutManufacturerCodes,
                                                          String manufacturer, String brand) {

        boolean hasSearchText = (searchText != null) && (searchText.length() > 0);
        boolean hasCatalogs = catalogs != null && catalogs.size() > 0;
        boolean hasPriceList = priceListId != null && priceListId.length() > 0;

        boolean hasFulfilmentProducts = !Utils.isCollectionEmpty(fulfilmentGroupIds);

        if (!hasPriceList) {
            // A missing price list returns an empty list before any query runs.
            return new ArrayList<>(0);
        }


        Cursor categoryGroupIdCur = dbw.rawQuery("SELECT category_group_id FROM pricelists WHERE pricelist_id=?", new String[]{priceListId});
        PriceListCursorWrapper wrapper = new PriceListCursorWrapper(categoryGroupIdCur);
        String categoryGroupId = null;
        try {
            if (wrapper.moveToFirst()) {
                categoryGroupId = wrapper.getCategoryGroupId();
            }
        } finally {
            wrapper.close();
        }

        if (categoryGroupId == null || categoryGroupId.equals("")) {
            return new ArrayList<>();
        }

        List<String> whereArgs = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT pr.product_id AS product_id");
        builder.append(" FROM  prices pr");

        if (hasSearchText) {
            whereArgs.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchText)));
            builder.append(" WHERE pr.product_id IN (");
            builder.append("SELECT product_id FROM ftsproducts WHERE ftsproducts MATCH ? ) AND ");
        }

        if (!hasSearchText) {
            builder.append(" WHERE ");
        }

        if (hasCatalogs) {
            // prepare and generate AND OR operator catalog map
            Map<String, AndOrOperator> customAndOrCatalogOperatorMap = catalogDao.readCatalogOperatorsAsHasMap(catalogs, priceListId);

            if (customAndOrCatalogOperatorMap == null) {
                customAndOrCatalogOperatorMap = new HashMap<>();
            }

            // add hardcoded Offer and Misdeliver catalogs operators
            if (catalogs.contains("MISDELIVERS")) {
                customAndOrCatalogOperatorMap.put("MISDELIVERS", HardcodedCatalogsManager.CATALOG_MISDELIVERS_AND_OR_OPERATOR);
            }
            if (catalogs.contains("OFFERS")) {
                customAndOrCatalogOperatorMap.put("OFFERS", HardcodedCatalogsManager.CATALOG_OFFERS_AND_OR_OPERATOR);
            }

            // get grouped catalog ids
            List<List<String>> groupedCatalogIds = catalogDao.groupCatalogIds(catalogs);

            if (groupedCatalogIds == null) {
                groupedCatalogIds = new ArrayList<>();
            }

            // add hardcoded Offer and Misdeliver catalogs
            if (catalogs.contains("MISDELIVERS")) {
                groupedCatalogIds.add(CollectionUtils.getList(new String[]{"MISDELIVERS"}));
            }
            if (catalogs.contains("OFFERS")) {
                groupedCatalogIds.add(CollectionUtils.getList(new String[]{"OFFERS"}));
            }

            List<Pair<List<String>, AndOrOperator>> mergedGroupedCatalogIds = CatalogUtils.mergerCatalogGroupsWithOperators(customAndOrCatalogOperatorMap, groupedCatalogIds);

            // Unlike the fulfilment variant, products listed in catalog_products are not added
            // with OR here; only the catalog filter itself applies.
            builder.append("( " + catalogDao.buildCatalogFilteringQuery(warehouseID, priceListId, showHide, mergedGroupedCatalogIds, "pr") + " ) AND ");
        }

        if (hasFulfilmentProducts) {
            builder.append(" pr.product_id IN (" + DataBaseUtils.prepareListForInQuery(fulfilmentGroupIds) + ") AND ");
        }

        whereArgs.add(priceListId);
        builder.append(" pr.min_qnt_price=1 AND pr.pricelist_id = ?");

        MLog.d(LOG_TAG, builder.toString());
        Cursor productIdsCur = dbw.rawQuery(builder.toString(), (String[]) whereArgs.toArray(new String[whereArgs.size()]));

        CustomCursorWrapper wrapper1 = new CustomCursorWrapper(productIdsCur);

        int productIdIndex = wrapper1.getColumnIndex("product_id");
        String query;

        try {
            query = wrapper1.getIdsForInFunction(productIdIndex, String.class);
        } finally {
            wrapper1.close();
        }

        StringBuilder builder2 = new StringBuilder();
        builder2.append("SELECT DISTINCT c.category_id AS category_id, c.parent_id AS parent_id, ");
        builder2.append("c.name AS name , c.position AS position, ");
        builder2.append("CASE WHEN pc.product_id NOT NULL THEN '1' END AS 'hasProducts' ");
        builder2.append("FROM categories c LEFT JOIN  product_categories pc ON (c.category_id = pc.category_id AND pc.product_id in (" + query + ") ) ");
        if (!Utils.isCollectionEmpty(buyoutManufacturerCodes) || !Utils.isStringEmpty(manufacturer) || !Utils.isStringEmpty(brand)) {
            // Here "pr" names products, not prices as in the first query. Because this is an INNER
            // JOIN on pc.product_id, categories without a matching linked product drop out
            // completely instead of coming back with hasProducts NULL.
            builder2.append("INNER JOIN products pr ON (pr.product_id = pc.product_id) ");
        }
        builder2.append("WHERE c.group_id = ? ");

        List<String> whereArgs2 = new ArrayList<>();
        whereArgs2.add(categoryGroupId);
        if (!Utils.isCollectionEmpty(buyoutManufacturerCodes)) {
            // Manufacturer codes are written into the SQL text, while manufacturer and brand are
            // bound. whereArgs2 gets values in the same order the ? marks are appended, after the
            // group id.
            builder2.append("AND pr.manufacturercode IN (" + DataBaseUtils.prepareListForInQuery(buyoutManufacturerCodes) + ") ");
        }
        if (!Utils.isStringEmpty(manufacturer)) {
            builder2.append("AND pr.manufacturer = ? ");
            whereArgs2.add(manufacturer);
        }
        if (!Utils.isStringEmpty(brand)) {
            builder2.append("AND pr.brand = ? ");
            whereArgs2.add(brand);
        }
        // Sorts by the 2nd and 4th selected columns, parent_id then position.
        builder2.append("ORDER BY 2,4 ");

        MLog.d(LOG_TAG, builder2.toString());
        Cursor cursor = dbw.rawQuery(builder2.toString(), (String[]) whereArgs2.toArray(new String[whereArgs2.size()]));

        CategoryCursorWrapper wrapper2 = new CategoryCursorWrapper(cursor);

        // An empty result gives an empty list here, not null. Group id and position are not copied
        // onto the returned categories.
        List<Category> categories = new ArrayList<>();
        try {
            int ind = wrapper2.getColumnIndexOrThrow("hasProducts");

            if (wrapper2.moveToFirst()) {
                do {
                    Category category = new Category();
                    category.setCategoryId(wrapper2.getCategoryId());
                    category.setName(wrapper2.getName());
                    category.setParentID(wrapper2.getParentCategoryId());
                    category.setProductAmount(wrapper2.getInt(ind));
                    categories.add(category);
                } while (wrapper2.moveToNext());
            }
        } finally {
            wrapper2.close();
        }

        return categories;
    }

    public List<String> readCategoryIdsForOrder(String documentId) {

        // The second branch of the UNION is an aggregate without GROUP BY, so it always yields
        // exactly one row. That row is 'other' when some product of the document has no
        // product_categories link, and 'no_category' otherwise. For example, an order with
        // products in A and one unlinked product gives [A, other].
        String query = "SELECT DISTINCT pc.category_id AS category_id FROM order_order_product oop INNER JOIN order_product op ON (oop.order_product_id=op.order_product_id) INNER JOIN product_categories pc ON (op.product_id=pc.product_id) WHERE oop.document_id= ? UNION SELECT DISTINCT CASE WHEN (COUNT(*)>0) THEN 'other' ELSE 'no_category' END AS category_id FROM order_order_product oop INNER JOIN order_product op ON (oop.order_product_id=op.order_product_id) WHERE oop.document_id= ? AND op.product_id NOT IN (SELECT product_id FROM product_categories)";
        Cursor cursor = dbw.rawQuery(query, new String[]{documentId, documentId});

        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            int index = wrapper.getColumnIndexOrThrow("category_id");
            List<String> list = wrapper.getList(index);
            // In practice the list is never empty because of the marker row; an order with no
            // products gives just ['no_category'], which becomes an empty list after the removal
            // below.
            if (list == null)
                return null;
            if (list.isEmpty())
                return null;

            // The 'no_category' marker is removed wherever it sits in the list.
            list.remove("no_category");

            return list;
        } finally {
            wrapper.close();
        }

    }

    /**
     * One entry per link row, so category ids repeat when several products share a category;
     * returns null when there are no links.
     */
    public List<String> readCategoryIdsByProductIds(List<String> productIds) {
        String query = "SELECT product_id, category_id FROM product_categories WHERE product_id IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ")";
        Cursor cursor = dbw.rawQuery(query, null);
        ProductCategoryCursorWrapper wrapper = new ProductCategoryCursorWrapper(cursor);
        List<String> categoryIds;
        try {
            if (!wrapper.moveToFirst()) {
                return null;
            }
            categoryIds = new ArrayList<>();
            do {
                categoryIds.add(wrapper.getCategoryId());
            } while (wrapper.moveToNext());
        } finally {
            wrapper.close();
        }
        return categoryIds;
    }

    /**
     * Fills getCategories() on the given objects and returns the same list. getCategories() must
     * not return null for any product.
     */
    public <T extends AbsProduct> List<T> readCategoryIdsForProducts(List<T> products) {
        if (products == null || products.size() == 0) {
            return products;
        }

        List<String> productIds = ProductUtils.generateProductIdsList(products);
        String inQuery = DataBaseUtils.prepareListForInQuery(productIds);
        // If two products share an id, the later one replaces the earlier in the map, and only it
        // receives the category ids.
        Map<String, T> productsMap = new HashMap<>(products.size());
        for (T p : products) {
            productsMap.put(p.getProductId(), p);
        }
        String query = "SELECT product_id, category_id FROM product_categories WHERE product_id IN (" + inQuery + ")";
        Cursor cursor = dbw.rawQuery(query, null);
        ProductCategoryCursorWrapper wrapper = new ProductCategoryCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                do {
                    T p = productsMap.get(wrapper.getProductId());
                    p.getCategories().add(wrapper.getCategoryId());
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return products;
    }

    /**
     * Rebuilds the generated categories: it deletes the previous ones, links every priced product
     * that has no link to an existing category to a per-group uncategorised category, and then
     * stores one such category per group.
     */
    public void createUncategorisedCategoriesForProductsWithoutCategories() {

        dbw.beginTransactionNonExclusive();

        try {
            // remove previously generated uncategorised categories and their product links
            String query = "DELETE FROM categories WHERE category_id LIKE ('Uncategorised_Hardcoded_Category%')";
            dbw.execSQL(query);
            query = "DELETE FROM product_categories WHERE category_id LIKE ('Uncategorised_Hardcoded_Category%')";
            dbw.execSQL(query);

            String column_category_group_id = "category_group_id";
            String column_product_id = "product_id";
            query = "SELECT p." + column_product_id;
            query += ", pl." + column_category_group_id;
            query += " FROM prices pr INNER JOIN products p ON (p." + column_product_id + " = pr." + column_product_id + ")";
            query += " INNER JOIN pricelists pl ON (pl.pricelist_id=pr.pricelist_id)";
            // The subquery joins categories, so a link pointing to a missing category does not
            // count as being categorised.
            query += " WHERE p." + column_product_id + " NOT IN (";
            query += "SELECT DISTINCT pc." + column_product_id + " FROM product_categories pc "
                    + "INNER JOIN categories cat ON (cat.category_id = pc.category_id) ";
            // Grouping gives one row per product and category group. A product priced on two price
            // lists of different groups is therefore linked to both generated categories.
            query += ") GROUP BY p." + column_product_id
                    + ", pl." + column_category_group_id;

            Map<String, Category> categoryList = new HashMap<>();

            Cursor cursor = dbw.rawQuery(query, null);
            try {
                if (cursor.moveToFirst()) {
                    // The insert statement is compiled only when there is at least one row, and
                    // the inner finally closes it.
                    SQLiteStatement insertCategoryProductsStatement = DataBaseUtils.makeInsertStatement(dbw,
                            "product_categories", new String[]{
                                    "category_id",
                                    "product_id"
                            });

                    try {
                    do {
                        String productId = cursor.getString(0);
                        String categoryGroupId = cursor.getString(1);
                        String categoryId = CategoryUtils.makeUncategorisedCategoryId(categoryGroupId);
                        // Keyed by group id, so each group gets a single uncategorised category,
                        // however many products it has.
                        if (!categoryList.containsKey(categoryGroupId)) {
                            categoryList.put(categoryGroupId, CategoryUtils.getUncategorisedCategory(categoryGroupId));
                        }
                        insertCategoryProductsStatement.clearBindings();

                        insertCategoryProductsStatement.bindString(1, categoryId);
                        insertCategoryProductsStatement.bindString(2, productId);
                        insertCategoryProductsStatement.execute();

                    } while (cursor.moveToNext());
                    } finally {
                        insertCategoryProductsStatement.close();
                    }

                }
            } finally {
                cursor.close();
            }
            // The nested transaction opened by insertOrReplace joins this outer one, so neither
            // the new links nor the new categories commit unless this whole method succeeds.
            insertOrReplace(new ArrayList<>(categoryList.values()));
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * gives one category id for every price list
     *
     * @return map with keys - price list ids, values - single category ids for this price list;
     * there are only price lists for which there exists exactly one single category
     */
    public Map<String, String> getSingleCategoriesByPriceListId() {
        // The inner query makes one row per price list and category that has linked products
        // priced at min_qnt_price 1. The outer query then counts those categories per price list.
        // For example, price list P with categories A and B gets catcount 2 and is skipped, while
        // Q with only C gets catcount 1 and maps Q to C.
        SPEED_LOGGER.start("getSingleCategoriesByPriceListId");
        String categoryTable = "categories";
        String productCategoriesTable = "product_categories";
        String pricelistTable = "pricelists";
        String pricesTable = "prices";
        String productsTable = "products";

        String res;
        String pricelistIdCol = "pricelist_id";
        String groupIdCol = "category_group_id";
        String catIdCol = "category_id";

        // category_id is not aggregated in the outer query, so SQLite returns the value from one
        // row of the group; when catcount is 1 there is only that row, which is the only case
        // read.
        res = "SELECT " + pricelistIdCol + ", " + catIdCol + ", COUNT(" + catIdCol + ") AS catcount FROM (";
        res += "SELECT pl." + pricelistIdCol + ", c." + catIdCol + ", COUNT(c." + catIdCol + ") AS catcount ";
        res += " FROM " + categoryTable + " c INNER JOIN " + productCategoriesTable + " pc " +
                "ON (c." + catIdCol + " = pc.category_id)";
        res += " INNER JOIN " + pricelistTable + " pl " +
                "ON (c.group_id = pl." + groupIdCol + ")";
        res += " INNER JOIN " + pricesTable + " pr " +
                "ON (pc.product_id = pr.product_id AND pl." + pricelistIdCol + " = pr.pricelist_id AND pr.min_qnt_price = 1 ";
        res += ") ";
        res += "INNER JOIN " + productsTable + " p ON (pc.product_id = p.product_id) ";
        res += "GROUP BY pl." + pricelistIdCol + ", c." + catIdCol + " ";
        res += ") GROUP BY " + pricelistIdCol;

        MLog.d(LOG_TAG, res);
        Cursor cursor = dbr.rawQuery(res, null);
        Map<String, String> categoryCountByPriceListId = new HashMap<>(0);
        // Both wrappers sit on the same cursor, so each reads the current row; closing the cursor
        // covers both.
        CategoryCursorWrapper categoryCursor = new CategoryCursorWrapper(cursor);
        PriceListCursorWrapper pricelistCursor = new PriceListCursorWrapper(cursor);
        int catCountIndx = cursor.getColumnIndexOrThrow("catcount");

        try {
            if (cursor.moveToFirst()) {
                do {
                    int catCount = cursor.getInt(catCountIndx);
                    if (catCount == 1) {
                        categoryCountByPriceListId.put(pricelistCursor.getPriceListId(), categoryCursor.getCategoryId());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            SPEED_LOGGER.finish("getSingleCategoriesByPriceListId");
        }
        MLog.d(LOG_TAG, categoryCountByPriceListId.toString());
        return categoryCountByPriceListId;
    }
}
