/*
 * Reads and writes the local SQLite products table and builds product entities from rows that join
 * products with prices, price-list products, categories, super positions, stock and promotions.
 * Writes go through one precompiled insert-or-replace statement inside a transaction that also
 * updates image files, product-category links and the full-text product table. Queries are
 * assembled as SQL strings, with optional filters appended clause by clause. A whereUsed-style
 * flag decides whether each filter opens a WHERE or joins with AND, and bound arguments are
 * collected in the order their placeholders appear. Several cursor wrappers are often layered over
 * one cursor so each reads its own columns from the current row, and the code closes just one of
 * them when reading ends. Catalog filtering comes from CatalogDao, which supplies operator data,
 * catalog grouping and the finished condition text.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.PriceCursorWrapper;
import net.jalraro.eorder2.data.cursor.PriceListProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.ProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.PromoProductCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.ProductTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductWithPromotion;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.entity.data.PromoProductHead;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.PackSizesJsonArrayBuilder;
import net.jalraro.eorder2.util.PriceUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Data access for products, acting as the InsertOrReplaceItems handler for Product lists. Reads
 * use dbr or dbw and writes use dbw, both inherited from BaseDao. The product-category, full-text,
 * promotion and catalog DAOs are reached through dbHelper or the stored CatalogDao.
 */
public class ProductDao extends BaseDao implements ProductTable, InsertOrReplaceItems<Product> {

    /**
     * Tag for the MLog.d calls that log each built SQL string and, for promotions, its argument
     * list.
     */
    private static final String LOG_TAG = ProductDao.class.getSimpleName();
    /**
     * The %s receives the already-quoted list text from DataBaseUtils.prepareListForInQuery, so
     * product ids are written into the SQL rather than bound as arguments.
     */
    private static final String DELETE_BY_PRODUCT_IDS_QUERY_FORMAT =
            "DELETE FROM products WHERE product_id IN (%s)";
    /**
     * The order of this array fixes the bind indexes in insertOrReplace: the element at zero-based
     * position n is bound at index n + 1. For example, "barcode" is bound at 2, "vat_percent" at
     * 10 and "relativecoefficient" at 20. Reordering the array or adding a column requires
     * matching changes to the bind calls.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = {
            "product_id", "barcode", "description",
            "imageurl", "name", "unit", "primecost",
            "weight", "volume", "vat_percent",
            "realpacksize", "isweghted",
            "imagelocation", "suppliercode",
            "vendor", "brand", "manufacturer", "manufacturercode",
            "relativeunit", "relativecoefficient"
    };
    private final ObjectManager objectManager;
    /**
     * Compiled once, in the constructor, against the writable database and reused for every
     * product written. Each product starts with clearBindings, so nothing bound for the previous
     * product carries over.
     */
    private final SQLiteStatement insertOrReplaceStatement;
    /**
     * Supplies catalog AND/OR operators, catalog grouping and the catalog filter SQL fragment.
     * Both the fulfilment query and the product search query use it.
     */
    private final CatalogDao catalogDao;

    /**
     * Takes the database helper from the ObjectManager and passes it to BaseDao. Both the insert
     * statement and the CatalogDao are fetched here, once, and kept for the life of this DAO.
     */
    public ProductDao(ObjectManager objectManager) {
        super(objectManager.getHelper());
        this.objectManager = objectManager;
        // Runs after super so that dbw, which belongs to the base class, is available for
        // compiling the statement.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "products", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);
        catalogDao = objectManager.getHelper().getCatalogDao();
    }

    /**
     * Does nothing for a null or empty list. Otherwise it applies the whole batch inside one
     * transaction: it clears image files, removes products flagged deleted together with their
     * category links, writes every remaining product with its categories, then passes the batch to
     * the full-text DAO.
     */
    @Override
    public void insertOrReplace(List<Product> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // Every delete and insert below commits together. If any step throws, endTransaction in
        // the finally block runs without setTransactionSuccessful having been reached, so the
        // batch is rolled back.
        dbw.beginTransactionNonExclusive();
        final ProductCategoryDao proCatDao = dbHelper.getProductCategoryDao();
        try {
            // Image files are removed, and imagelocation is set to NULL, for every incoming
            // product id, deleted or not. The rows written below then carry the imageLocation
            // supplied in the incoming Product.
            deleteProductImageFiles(ProductUtils.generateProductIdsList(items));
            // Only products whose deleted flag is true are removed from products and
            // product_categories. The loop below skips those same products, so they end up absent
            // rather than rewritten.
            final List<String> deletedProductIds = ProductUtils.generateProductIdsList(Entity.filterEntitiesByDeletedValue(items, true));
            deleteProductsByIds(deletedProductIds);
            dbHelper.getProductCategoryDao().deleteProductCategoriesForProductIds(deletedProductIds);
            for (final Product prod : items) {
                if (!prod.deleted) {
                    // After clearBindings, any parameter not bound for this product is written as
                    // SQL NULL. That is how each null field below ends up NULL in its column.
                    insertOrReplaceStatement.clearBindings();
                    insertOrReplaceStatement.bindString(1, prod.getProductId());
                    if (prod.getBarcode() != null)
                        insertOrReplaceStatement.bindString(2, prod.getBarcode());
                    if (prod.getDescription() != null)
                        insertOrReplaceStatement.bindString(3, prod.getDescription());
                    if (prod.getImageUrl() != null)
                        insertOrReplaceStatement.bindString(4, prod.getImageUrl());
                    if (prod.getName() != null)
                        insertOrReplaceStatement.bindString(5, prod.getName());
                    if (prod.getUnit() != null)
                        insertOrReplaceStatement.bindString(6, prod.getUnit());
                    if (prod.getPrimeCost() != null)
                        insertOrReplaceStatement.bindString(7, prod.getPrimeCost().toString());
                    if (prod.getWeight() != null)
                        insertOrReplaceStatement.bindString(8, prod.getWeight().toString());
                    if (prod.getVolume() != null)
                        insertOrReplaceStatement.bindString(9, prod.getVolume().toString());
                    // A missing VAT percent is stored as "0" rather than NULL, so vat_percent
                    // always holds a value for written products.
                    if (prod.getVatPercent() == null)
                        insertOrReplaceStatement.bindString(10, "0");
                    else
                        insertOrReplaceStatement.bindString(10, prod.getVatPercent().toString());
                    if (prod.getRealPackSize() != null)
                        insertOrReplaceStatement.bindString(11, prod.getRealPackSize().toString());
                    // The weighted flag is bound for every product, as the long that
                    // ObjectConverter.booleanToLong returns.
                    insertOrReplaceStatement.bindLong(12, ObjectConverter.booleanToLong(prod.isWeighted()));
                    // For these text fields, an empty string is treated like null: nothing is
                    // bound, so the column stays NULL rather than holding "".
                    if (!Utils.isStringEmpty(prod.getImageLocation()))
                        insertOrReplaceStatement.bindString(13, prod.getImageLocation());
                    if (!StringUtils.isEmpty(prod.getSupplierCode())) {
                        insertOrReplaceStatement.bindString(14, prod.getSupplierCode());
                    }
                    if (!StringUtils.isEmpty(prod.getVendor())) {
                        insertOrReplaceStatement.bindString(15, prod.getVendor());
                    }
                    if (!StringUtils.isEmpty(prod.getBrand())) {
                        insertOrReplaceStatement.bindString(16, prod.getBrand());
                    }
                    if (!StringUtils.isEmpty(prod.getManufacturer())) {
                        insertOrReplaceStatement.bindString(17, prod.getManufacturer());
                    }
                    if (!StringUtils.isEmpty(prod.getManufacturerCode())) {
                        insertOrReplaceStatement.bindString(18, prod.getManufacturerCode());
                    }
                    if (!StringUtils.isEmpty(prod.getRelativeUnit())) {
                        insertOrReplaceStatement.bindString(19, prod.getRelativeUnit());
                    }
                    if (prod.getRelativeCoefficient() != null) {
                        insertOrReplaceStatement.bindString(20, prod.getRelativeCoefficient().toString());
                    }

                    // Writes the row. The categories are then created for this product id in the
                    // same transaction, so a failure in either step rolls back both.
                    insertOrReplaceStatement.execute();
                    proCatDao.createProductCategoriesForProductId(prod.getProductId(), prod.getCategories());
                }
            }
            // The raw List cast lets the Product list reach FtsProductDao.insertOrReplace. That
            // DAO receives every item, including those flagged deleted, within the same
            // transaction.
            dbHelper.getFtsProductDao().insertOrReplace((List) items);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Counts all rows in products. It returns 0 if the cursor has no first row, and the cursor is
     * closed in every case.
     */
    public int getCount() {
        int count = 0;
        String countQuery = "SELECT COUNT(*) FROM products ";
        Cursor cursor = this.dbr.rawQuery(countQuery, null);
        try {
            if (!cursor.moveToFirst()) {
                return count;
            }
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Updates the given columns of one product. Map keys go into the SQL as column names, so they
     * must be real products columns, while map values and the product id are bound. For example,
     * {"name": "A"} with id "7" gives "UPDATE products SET name = ? WHERE product_id = ? " with
     * arguments ["A", "7"]. The map needs at least one entry for the comma trimming to produce
     * valid SQL.
     */
    public void updateProductColumns(String productId, Map<String, String> updateItems) {
        StringBuilder sql = new StringBuilder("UPDATE products SET ");
        List<String> bindingArgs = new ArrayList<>(updateItems.size() + 1);
        for (Map.Entry<String, String> entry : updateItems.entrySet()) {
            sql.append(entry.getKey() + " = ?, ");
            bindingArgs.add(entry.getValue());
        }
        // Drops the comma from the trailing ", " of the last assignment. The space left behind
        // separates the assignment from WHERE.
        sql.deleteCharAt(sql.length() - 2);
        sql.append("WHERE product_id = ? ");
        bindingArgs.add(productId);
        MLog.d(LOG_TAG, sql.toString());
        dbw.execSQL(sql.toString(), bindingArgs.toArray(new String[bindingArgs.size()]));
    }

    /**
     * Removes product rows only; a null or empty list is a no-op. Category links and image files
     * are not touched here, which is why insertOrReplace handles those with separate calls.
     */
    public void deleteProductsByIds(List<String> productIds) {
        if (Utils.isCollectionEmpty(productIds))
            return;
        final String inQuery = DataBaseUtils.prepareListForInQuery(productIds);
        dbw.execSQL(String.format(DELETE_BY_PRODUCT_IDS_QUERY_FORMAT, inQuery));
    }

    /**
     * Looks for any row whose product_id equals the given id; the single-entry map is the search
     * condition passed to DataBaseUtils.isRowExists.
     */
    public boolean isProductExists(String productId) {
        Map<String, String> searchRequest = new HashMap<>(1);
        searchRequest.put("product_id", productId);
        return DataBaseUtils.isRowExists(dbr, "products", searchRequest);
    }

    /**
     * Returns null for a null or empty id, or when no row matches. Otherwise it maps the single
     * matching row through ProductCursorWrapper.getProduct.
     */
    public Product readProduct(String productId) {
        Product prod = null;
        if (productId == null || productId.length() == 0)
            return prod;
        Cursor mCursor = dbw.rawQuery("SELECT * FROM products WHERE product_id = ?", new String[]{productId});
        ProductCursorWrapper cursorWrapper = new ProductCursorWrapper(mCursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return prod;
            }
            prod = cursorWrapper.getProduct();
        } finally {
            cursorWrapper.close();
        }
        return prod;
    }

    /**
     * Same fulfilment query as readOrderProductsForFulfiment, restricted to one category. Only the
     * argument order differs, and it is reordered to fit the full overload.
     */
    public List<OrderProduct> getFulfilmentProductsByCategoryId(List<String> catalogIds,
                                                                String selectedSalespointId,
                                                                int state,
                                                                String categoryId,
                                                                String priceListId,
                                                                int limit,
                                                                int offset,
                                                                List<String> manufacturerCodes) {
        return readOrderProductsForFulfiment(priceListId, selectedSalespointId, state, catalogIds, categoryId, limit, offset, manufacturerCodes);
    }

    /**
     * Fulfilment query with no category restriction: it passes null as categoryId, so the
     * product_categories join is left out.
     */
    public List<OrderProduct> readOrderProductsForFulfiment(String priceListId, String selectedSalespointId, int state, List<String> catalogIds, int limit, int offset, List<String> manufacturerCodes) {
        return readOrderProductsForFulfiment(priceListId, selectedSalespointId, state, catalogIds, null, limit, offset, manufacturerCodes);
    }

    /**
     * Builds the order-product page for one price list in two queries. The first selects products
     * that have a minimum-quantity price in the list, along with their price-list-product data,
     * pack sizes and super position, filtered by category, catalogs and manufacturer codes. The
     * second loads every price of those products in the same list. The products are then sorted by
     * super position and given a unit pack size, their prices are sorted, and products left
     * without any price are dropped. The result is never null.
     */
    public List<OrderProduct> readOrderProductsForFulfiment(String priceListId,
                                                            String selectedSalespointId,
                                                            int state,
                                                            List<String> catalogIds,
                                                            String categoryId,
                                                            int limit,
                                                            int offset,
                                                            List<String> manufacturerCodes) {
        List<OrderProduct> orderProducts = new ArrayList<>();
        // Catalog filtering applies whenever catalog ids are given. It does not depend on the
        // price list being set, unlike the search query below.
        final boolean isCatalogFilterEnabled = !Utils.isCollectionEmpty(catalogIds);
        final List<String> queryArgs = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        // IFNULL turns a missing super position into 2147483647, which is Integer.MAX_VALUE, so
        // products without a position sort after all positioned ones.
        queryBuilder.append("SELECT  " +
                "plp.*, p.*" +
                ", IFNULL(psp.super_position, 2147483647) AS super_position " +
                "FROM products p ");

        // When a category is given, its placeholder is the first one in the text, which is why
        // qryArgs puts categoryId first.
        if (categoryId != null) {
            queryBuilder.append("INNER JOIN product_categories  p_cat " + "ON (p_cat.category_id = ? " +
                    "AND p_cat.product_id = p.product_id) ");
        }

        // The INNER JOIN on prices keeps only products that have a price row in this price list
        // with min_qnt_price '1'. The left joins keep products that lack a price-list-product row
        // or a super position. The super position is read from the category group of the price
        // list itself.
        queryBuilder.append("INNER JOIN prices pr " + "ON (p.product_id = pr.product_id AND " +
                "pr.pricelist_id = ? AND " +
                "pr.min_qnt_price = '1') " +
                "LEFT JOIN pricelistproducts plp " +
                "ON (plp.product_id=p.product_id AND " +
                "plp.pricelist_id= ?) " +
                "LEFT JOIN product_super_position psp " +
                "ON (psp.product_id=p.product_id " +
                "AND psp.category_group_id = " +
                "(SELECT category_group_id FROM pricelists " +
                "WHERE pricelist_id = ? LIMIT 1) " +
                ") ");

        queryArgs.add(priceListId);
        queryArgs.add(priceListId);
        queryArgs.add(priceListId);

        // WHERE is opened only if at least one of the two filters below will follow it. With
        // neither filter, the query goes straight to ORDER BY.
        if (isCatalogFilterEnabled || !Utils.isCollectionEmpty(manufacturerCodes)) {
            queryBuilder.append("WHERE ");
        }

        // Reads the AND/OR operator stored for each selected catalog in this price list, using an
        // empty map when none come back.
        if (isCatalogFilterEnabled) {
            HashMap<String, AndOrOperator> catalogOperators =
                    catalogDao.readCatalogOperatorsAsHasMap(catalogIds, priceListId);
            if (catalogOperators == null) {
                catalogOperators = new HashMap<>();
            }
            // MISDELIVERS and OFFERS get their operators from HardcodedCatalogsManager rather than
            // from the database, and any stored entries for them are overwritten.
            if (catalogIds.contains("MISDELIVERS")) {
                catalogOperators.put("MISDELIVERS",
                        HardcodedCatalogsManager.CATALOG_MISDELIVERS_AND_OR_OPERATOR);
            }
            if (catalogIds.contains("OFFERS")) {
                catalogOperators.put("OFFERS",
                        HardcodedCatalogsManager.CATALOG_OFFERS_AND_OR_OPERATOR);
            }

            // Groups the selected catalog ids through CatalogDao. Each hardcoded catalog that was
            // selected is then appended as its own one-element group.
            List<List<String>> catalogGroups = catalogDao.groupCatalogIds(catalogIds);
            if (catalogGroups == null) {
                catalogGroups = new ArrayList<>();
            }

            if (catalogIds.contains("MISDELIVERS")) {
                catalogGroups.add(CollectionUtils.getList(new String[]{"MISDELIVERS"}));
            }

            if (catalogIds.contains("OFFERS")) {
                catalogGroups.add(CollectionUtils.getList(new String[]{"OFFERS"}));
            }

            // Pairs each catalog group with its operator. CatalogDao turns the pairs into one
            // condition on alias p, which is wrapped in parentheses so that a following AND binds
            // to the whole condition.
            List<Pair<List<String>, AndOrOperator>> catalogGroupsWithOperators = CatalogUtils.mergerCatalogGroupsWithOperators(catalogOperators, catalogGroups);
            queryBuilder.append(" ( " + catalogDao.
                    buildCatalogFilteringQuery(selectedSalespointId, priceListId, state, catalogGroupsWithOperators, "p") + " ) ");
        }
        // The AND is needed only when the catalog condition already follows the WHERE; otherwise
        // the manufacturer condition follows WHERE directly. The codes are written into the SQL,
        // not bound.
        if (!Utils.isCollectionEmpty(manufacturerCodes)) {
            if (isCatalogFilterEnabled) {
                queryBuilder.append("AND ");
            }
            String manufacturerCodesExpression = DataBaseUtils.prepareListForInQuery(manufacturerCodes);
            queryBuilder.append("p.manufacturercode IN (" +
                    manufacturerCodesExpression + ") ");
        }

        // LIMIT and OFFSET pick the page in SQL order. The page is later re-sorted in Java with
        // AbsProduct.SUPER_POSITION_COMPARATOR.
        queryBuilder.append("ORDER BY " +
                "psp.super_position " +
                "LIMIT " + limit + " " +
                "OFFSET " + offset + " ");
        MLog.d(LOG_TAG, queryBuilder.toString());
        // The argument order follows the placeholders: the optional category, then the price list
        // three times, for the prices join, the pricelistproducts join and the pricelists
        // subquery.
        String[] qryArgs = categoryId != null ?
                new String[]{categoryId, priceListId, priceListId, priceListId} :
                new String[]{priceListId, priceListId, priceListId};
        Cursor mCursor = dbw.rawQuery(queryBuilder.toString(), qryArgs);
        // Both wrappers sit on the same cursor, so one moveToNext on prodCursorWr advances the row
        // for priceListProdCursorWr as well.
        ProductCursorWrapper prodCursorWr = new ProductCursorWrapper(mCursor);
        PriceListProductCursorWrapper priceListProdCursorWr = new PriceListProductCursorWrapper(mCursor);
        try {
            // Column indexes are resolved once before the loop. getColumnIndexOrThrow throws if
            // the query no longer returns super_position or packsizes.
            final int superPositionColIdx = prodCursorWr.getColumnIndexOrThrow("super_position");
            final int packSizeColIdx = priceListProdCursorWr.getColumnIndexOrThrow("packsizes");
            final PackSizesJsonArrayBuilder packSizesJsonArrayBuilder = new PackSizesJsonArrayBuilder();

            // Products are keyed by id. If the joins return several rows for one product, the
            // later row replaces the earlier OrderProduct in the map.
            Map<String, OrderProduct> prodsById = new HashMap<>();
            if (!prodCursorWr.moveToFirst()) {
                return orderProducts;
            } else {
                do {
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setBarcode(prodCursorWr.getBarcode());
                    orderProduct.setName(prodCursorWr.getName());
                    orderProduct.setProductId(prodCursorWr.getProductId());
                    orderProduct.setUnit(prodCursorWr.getUnit());
                    orderProduct.setPrimeCost(prodCursorWr.getPrimeCost());
                    orderProduct.setVatPercent(prodCursorWr.getVatPercent());
                    orderProduct.setSuperPosition(prodCursorWr.getInt(superPositionColIdx));
                    orderProduct.setWeighted(prodCursorWr.isWeighted());
                    orderProduct.setSupplierCode(prodCursorWr.getSupplierCode());
                    orderProduct.setVendor(prodCursorWr.getVendor());
                    orderProduct.setBrand(prodCursorWr.getBrand());
                    orderProduct.setManufacturer(prodCursorWr.getManufacturer());
                    orderProduct.setManufacturerCode(prodCursorWr.getManufacturerCode());
                    orderProduct.setRelativeUnit(prodCursorWr.getRelativeUnit());
                    orderProduct.setRelativeCoefficient(prodCursorWr.getRelativeCoefficient());

                    PriceListProduct plp = new PriceListProduct();
                    plp.setMinOrderQuantity(priceListProdCursorWr.getMinOrderQuantity());
                    plp.setSubPriceListCode(priceListProdCursorWr.getSubPriceListCode());
                    plp.setOfferAfterPurchaseDays(priceListProdCursorWr.getOfferAfterPurchaseDays());

                    // The raw pack-size text is only collected here, per product id. It is parsed
                    // and attached after the loop, once all products exist.
                    if (!priceListProdCursorWr.isNull(packSizeColIdx)) {
                        packSizesJsonArrayBuilder.appendPackSizes(orderProduct.getProductId(), prodCursorWr.getString(packSizeColIdx));
                    }

                    plp.setCheckStock(priceListProdCursorWr.isCheckStock());
                    orderProduct.setPriceListProduct(plp);
                    prodsById.put(orderProduct.getProductId(), orderProduct);
                } while (prodCursorWr.moveToNext());

                // Attaches the parsed pack sizes to the products that had some. For each such
                // product, the callback sorts the list and removes the checker entries through
                // PackSize.removeCheckersFromPackSizes.
                packSizesJsonArrayBuilder.mapProductsWithParsedPackSizes(new ArrayList<AbsProduct>(prodsById.values()),
                        new PackSizesJsonArrayBuilder.OnPackSizeAttache() {
                            @Override
                            public void onPackSizeAttached(AbsProduct abstractProduct) {
                                Collections.sort(abstractProduct.getPriceListProduct().getPackSizes());
                                PackSize.removeCheckersFromPackSizes(abstractProduct.getPriceListProduct().getPackSizes());
                            }
                        });
            }
            if (Utils.isMapEmpty(prodsById)) {
                return new ArrayList<>(0);
            }
            // Unlike the first query, this one is not restricted to min_qnt_price, so it returns
            // every price row, at every sell quantity, that these products have in the price list.
            String query = "SELECT " +
                    "price_id,  " +
                    "product_id,  " +
                    "price,  " +
                    "pricelist_id,  " +
                    "sell_quantity " +
                    "FROM  prices " +
                    "WHERE  product_id IN (" + DataBaseUtils.prepareListForInQuery(prodsById.keySet()) + ") AND  " +
                    "pricelist_id= ?";
            MLog.d(LOG_TAG, query);
            mCursor = dbw.rawQuery(query, new String[]{priceListId});
            PriceCursorWrapper priceCursor = new PriceCursorWrapper(mCursor);
            try {
                if (priceCursor.moveToFirst()) {
                    do {
                        Price price = priceCursor.getPriceObject();
                        // The IN list holds exactly the keys of prodsById, so each price row
                        // belongs to a product already in the map.
                        prodsById.get(price.getProductId()).getPrices().add(price);
                    } while (priceCursor.moveToNext());
                }
            } finally {
                priceCursor.close();
            }

            // The map order is not defined, so the products are sorted by super position here.
            // Each product's prices are sorted by ascending sell quantity, and each product gets
            // its unit pack size.
            orderProducts = new ArrayList<>(prodsById.values());
            Collections.sort(orderProducts, AbsProduct.SUPER_POSITION_COMPARATOR);
            for (OrderProduct op : orderProducts) {
                op.addUnitPackSize();
                Collections.sort(op.getPrices(), PriceUtils.COMPARATOR_BY_SELL_QUANTITY_ASC);
            }

            //remove products without prices
            for (Iterator<OrderProduct> it = orderProducts.iterator(); it.hasNext(); ) {
                OrderProduct prod = it.next();
                if (prod.getPrices().size() == 0) {
                    it.remove();
                }
            }
        } finally {
            // Closing prodCursorWr ends reading of the first cursor. The price cursor was closed
            // in its own finally block.
            prodCursorWr.close();
        }
        return orderProducts;
    }


    /**
     * Query for selecting product in product search.
     * If priceListId is null or empty then query returns products without prices (means also without pricelistproduct).
     *
     * @param categoryId                     filter by category
     * @param brand                          filter with concrete brand name. If empty, get all products without brand. If null, ignore brand condition
     * @param manufacturer                   filter with concrete manufacturer name. If empty, get all products without manufacturer. If null, ignore manufacturer condition
     * @param catalogIds                     filter by catalogs (only used together with a price list)
     * @param priceListId                    only selects products that have price with the same pricelistId
     * @param searchText                     filter by fts
     * @param salespointId                   salespoint for history selling and catalog filtering
     * @param historySalesFilterEnabled      filter by history selling
     * @param offset                         OFFSET
     * @param limit                          LIMIT
     * @param productIdsFilter               filter by products ids
     * @param productIds                     filter by products ids
     * @param state                          state passed to the catalog filtering query
     * @param manufacturerCodes              filter by manufacturer codes
     * @return products from this pricelist with this category, that match fts condition, or null if none found
     */
    public List<Product> readProducts(List<String> categoryId,
                                      String brand,
                                      String manufacturer,
                                      List<String> catalogIds,
                                      String priceListId,
                                      String searchText,
                                      String salespointId,
                                      boolean historySalesFilterEnabled,
                                      long offset, long limit,
                                      String productIdsFilter,
                                      Collection<String> productIds,
                                      int state,
                                      List<String> manufacturerCodes) {
        // Stays null unless the query returns at least one row, so callers get null rather than an
        // empty list when nothing matches.
        List<Product> prods = null;
        boolean categorySearch = !Utils.isCollectionEmpty(categoryId);
        // The price list decides the query shape. With a price list, the product filters go inside
        // a subquery "(SELECT * FROM products p ... ) AS p" that is then joined to prices,
        // pricelistproducts and stock. Without one, the filters apply straight to products.
        boolean includePricesAndPricelistProMinorder = priceListId != null && priceListId.length() > 0;
        // Catalog filtering needs a price list. Catalog ids given without a price list are
        // ignored.
        boolean catalogFilterEnabled = catalogIds != null && catalogIds.size() > 0 && includePricesAndPricelistProMinorder;
        boolean searchTextFilterEnabled = searchText != null && searchText.length() > 0;
        boolean salespointIdFilterEnabled = salespointId != null && salespointId.isEmpty() == false;
        boolean productIdFilterEnabled = !Utils.isStringEmpty(productIdsFilter);
        boolean productIdsEnabled = !CollectionUtils.isEmpty(productIds);

        String products_table = (includePricesAndPricelistProMinorder ? "(SELECT * FROM products p " : "products p ");
        // The category ids are quoted into list text once. That text is reused in the category
        // filter and in the super-position join, and none of it is bound.
        String categoryIdsInClause = categorySearch ? DataBaseUtils.prepareListForInQuery(categoryId) : null;

        final List<String> args = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // Explicit aliases give every product column a fixed name, which keeps the wrappers'
        // column lookups unambiguous once prices and price-list products are joined.
        builder.append(
                "SELECT  " +
                        "p.product_id AS product_id, " +
                        "p.barcode AS barcode, " +
                        "p.unit AS unit, " +
                        "p.primecost AS primecost, " +
                        "p.name AS name, " +
                        "p.vat_percent AS vat_percent, " +
                        "p.imageurl AS imageurl, " +
                        "p.imagelocation AS imagelocation, " +
                        "p.suppliercode AS suppliercode, " +
                        "p.vendor AS vendor, " +
                        "p.brand AS brand, " +
                        "p.manufacturer AS manufacturer, " +
                        "p.manufacturercode AS manufacturercode ");

        /* if pricelistid is empty, all products are queried (without pricelistproducts or price)
         * if pricelistid is defined, products with this pricelistproducts&price are queried */
        if (includePricesAndPricelistProMinorder) {
            // Price, sell quantity, minimum order quantity, check-stock flag and comment are
            // selected only when the price and price-list-product joins exist.
            builder.append(
                    ", pr.price AS price, " +
                            "pr.sell_quantity AS sell_quantity ");
            builder.append(", " +
                    "plp.min_order_quantity AS min_order_quantity, " +
                    "plp.checkstock AS checkstock ");
            builder.append(
                    ", plp.comment AS comment "
            );
        }
        // The super position is selected only for category searches, since only they join
        // product_super_position and order by it.
        if (categorySearch) {
            builder.append(", IFNULL(psp.super_position, 2147483647) AS super_position ");
        }

        if (includePricesAndPricelistProMinorder) {
            builder.append(" FROM " + products_table);
        } else {
            builder.append(" FROM products p ");
            // Without a price list, the super-position join has to come before the WHERE. Its
            // category group is the group_id of the first category row that matches one of the
            // given ids.
            if (categorySearch) {
                builder.append(" LEFT JOIN product_super_position psp ON (" +
                        "psp.product_id= " +
                        "p.product_id AND " +
                        "psp.category_group_id " +
                        "IN ( SELECT group_id FROM categories " +
                        "WHERE category_id IN (" + categoryIdsInClause + ") LIMIT 1))" +
                        " ");
            }
        }
        // Becomes true once a WHERE has been appended, so each later filter chooses between "
        // WHERE " and " AND ".
        boolean whereUsed = false;

        // Keeps only products with a history_sales row for the salespoint. The salespoint is bound
        // here, as the first argument.
        if (historySalesFilterEnabled) {
            builder.append(" WHERE p.product_id IN (" +
                    "SELECT product_id " +
                    "FROM history_sales " +
                    "WHERE salespoint_id= ?" +
                    ") ");
            args.add(salespointId);
            whereUsed = true;
        }

        if (categorySearch) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            // The id "other" in the list switches to products with no category link at all, and
            // every other id in the list is then ignored. For example, ["c1", "other"] selects
            // only uncategorised products.
            if (categoryId.contains("other")) {
                builder.append(" p.product_id NOT IN" +
                        "(SELECT DISTINCT product_id " +
                        "FROM product_categories)"
                );
            } else {
                builder.append(" p.product_id " +
                        "IN(SELECT DISTINCT product_id " +
                        "FROM product_categories " +
                        "WHERE category_id " +
                        "IN (" + categoryIdsInClause + "))"
                );
            }
            whereUsed = true;
        }

        // Uses the same operator and grouping steps as the fulfilment query, with the hardcoded
        // MISDELIVERS and OFFERS catalogs added. The finished condition is on alias p, which
        // inside the subquery is the products table itself.
        if (catalogFilterEnabled) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            HashMap<String, AndOrOperator> catalogOperators =
                    catalogDao.readCatalogOperatorsAsHasMap(catalogIds, priceListId);
            if (catalogOperators == null) {
                catalogOperators = new HashMap<>();
            }
            if (catalogIds.contains("MISDELIVERS")) {
                catalogOperators.put("MISDELIVERS",
                        HardcodedCatalogsManager.CATALOG_MISDELIVERS_AND_OR_OPERATOR);
            }
            if (catalogIds.contains("OFFERS")) {
                catalogOperators.put("OFFERS",
                        HardcodedCatalogsManager.CATALOG_OFFERS_AND_OR_OPERATOR);
            }

            List<List<String>> catalogGroups = catalogDao.groupCatalogIds(catalogIds);
            if (catalogGroups == null) {
                catalogGroups = new ArrayList<>();
            }

            if (catalogIds.contains("MISDELIVERS")) {
                catalogGroups.add(CollectionUtils.getList(new String[]{"MISDELIVERS"}));
            }

            if (catalogIds.contains("OFFERS")) {
                catalogGroups.add(CollectionUtils.getList(new String[]{"OFFERS"}));
            }
            List<Pair<List<String>, AndOrOperator>> catalogGroupsWithOperators = CatalogUtils.mergerCatalogGroupsWithOperators(catalogOperators, catalogGroups);
            builder.append(" ( " + catalogDao.buildCatalogFilteringQuery(salespointId, priceListId, state, catalogGroupsWithOperators, "p") + " ) ");
            whereUsed = true;
        }

        // The search text is passed through Utils.deAccent and then
        // DataBaseUtils.appendFTSWildcard, and only the result is bound to MATCH against
        // ftsproducts.
        if (searchTextFilterEnabled) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            builder.append(" p.product_id IN (" +
                    "SELECT product_id " +
                    "FROM ftsproducts " +
                    "WHERE ftsproducts MATCH ?" +
                    ") ");
            searchText = Utils.deAccent(searchText);
            args.add(DataBaseUtils.appendFTSWildcard(searchText));
            whereUsed = true;
        }

        if (productIdFilterEnabled == true) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            // productIdsFilter is written into the SQL as it stands. It must already be valid text
            // for an IN list, including quoting.
            builder.append(" p.product_id IN (" + productIdsFilter + ") ");
            whereUsed = true;
        }

        // An empty brand matches products with a NULL brand and binds nothing. A non-empty brand
        // is bound for an exact comparison. The manufacturer filter below follows the same rule.
        if (brand != null) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            if (brand.isEmpty()) {
                builder.append(" p.brand IS NULL ");
            } else {
                builder.append(" p.brand = ? ");
                args.add(brand);
            }
            whereUsed = true;
        }

        if (manufacturer != null) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            if (manufacturer.isEmpty()) {
                builder.append(" p.manufacturer IS NULL ");
            } else {
                builder.append(" p.manufacturer = ? ");
                args.add(manufacturer);
            }
            whereUsed = true;
        }

        // Unlike productIdsFilter, this collection is quoted by
        // DataBaseUtils.prepareListForInQuery before being written in.
        if (productIdsEnabled) {
            if (whereUsed) {
                builder.append(" AND ");
            } else {
                builder.append(" WHERE ");
            }
            builder.append(" p.product_id IN " +
                    "(" + DataBaseUtils.prepareListForInQuery(productIds) + ") ");
            whereUsed = true;
        }

        // Closes the filtered subquery and joins the prices. The price list id is bound last
        // because its placeholder comes after every placeholder inside the subquery.
        if (includePricesAndPricelistProMinorder) {
            builder.append(" ) AS p ");
            // INDEXED BY names the index SQLite must use for the prices join. If that index does
            // not exist, SQLite rejects the statement instead of choosing another plan.
            builder.append(
                    " INNER JOIN prices pr " +
                            "INDEXED BY prices_pricelistid_productid_minqntprice_idx " +
                            "ON (" +
                            "p.product_id=pr.product_id AND " +
                            "pr.pricelist_id= ? AND " +
                            "pr.min_qnt_price=1)  ");
            args.add(priceListId);
            builder.append(
                    " LEFT JOIN pricelistproducts plp " +
                            "ON (" +
                            "plp.pricelist_id=pr.pricelist_id AND " +
                            "plp.product_id=p.product_id) ");
            // No stock column is selected. The join can add rows per product, and the GROUP BY
            // below collapses them.
            builder.append(
                    " LEFT JOIN stock st " +
                            "ON (p.product_id = st.product_id)");
            // With a price list, the super-position join has to follow the subquery, and it uses =
            // against the first matching category's group.
            if (categorySearch) {
                builder.append(
                        " LEFT JOIN product_super_position psp " +
                                "ON (" +
                                "psp.product_id= " +
                                "p.product_id AND " +
                                "psp.category_group_id = " +
                                "( SELECT group_id " +
                                "FROM categories " +
                                "WHERE category_id IN (" + categoryIdsInClause + ") " +
                                "LIMIT 1)" +
                                ") ");
            }
        }

        // With a price list, the earlier filters all sit inside the closed subquery, so a fresh
        // WHERE is needed after the joins. Without one, the condition joins the existing WHERE
        // with AND, or starts one if none was opened.
        if (!Utils.isCollectionEmpty(manufacturerCodes)) {
            String manufacturerCodesExpression = DataBaseUtils.prepareListForInQuery(manufacturerCodes);
            builder.append((!includePricesAndPricelistProMinorder && whereUsed ? " AND " : " WHERE ") +
                    "p.manufacturercode IN (" +
                    manufacturerCodesExpression + ") ");
        }

        // GROUP BY reduces the rows produced by the joins to one row per product. Category
        // searches are ordered by super position and all others by name, and the limit and offset
        // are written in as numbers.
        if (categorySearch) {
            builder.append("GROUP BY p.product_id " +
                    "ORDER BY super_position " +
                    " LIMIT " + limit + " OFFSET " + offset);
        } else {
            builder.append("GROUP BY p.product_id " +
                    "ORDER BY name " +
                    " LIMIT " + limit + " OFFSET " + offset);
        }

        MLog.d(LOG_TAG, builder.toString());

        // args holds the bound values in text order: salespoint, search text, brand, manufacturer,
        // then price list, each present only when its clause was added.
        Cursor mCursor = dbw.rawQuery(builder.toString(), args.toArray(new String[args.size()]));
        ProductCursorWrapper prodCursorWr = new ProductCursorWrapper(mCursor);
        // Three wrappers over one cursor. Each maps its own columns from the current row, and only
        // prodCursorWr is closed at the end.
        PriceCursorWrapper priceCursorWr = new PriceCursorWrapper(mCursor);
        PriceListProductCursorWrapper priceListProCursorWr = new PriceListProductCursorWrapper(mCursor);
        try {
            if (!prodCursorWr.moveToFirst()) {
                return null;
            }
            prods = new ArrayList<>();
            do {
                // A fresh Product, Price and PriceListProduct are built for each row. Price and
                // PriceListProduct are attached to every product, including when no price list was
                // given.
                Product prod = new Product();
                Price price = new Price();
                PriceListProduct plp = new PriceListProduct();
                prod.setProductId(prodCursorWr.getProductId());
                prod.setName(prodCursorWr.getName());
                prod.setBarcode(prodCursorWr.getBarcode());
                prod.setImageUrl(prodCursorWr.getUrl());
                prod.setUnit(prodCursorWr.getUnit());
                prod.setPrimeCost(prodCursorWr.getPrimeCost());
                prod.setVatPercent(prodCursorWr.getVatPercent());
                prod.setPrice(price);
                prod.setPriceListProduct(plp);
                prod.setImageLocation(prodCursorWr.getImageLocation());
                prod.setSupplierCode(prodCursorWr.getSupplierCode());
                prod.setVendor(prodCursorWr.getVendor());
                prod.setManufacturer(prodCursorWr.getManufacturer());
                prod.setManufacturerCode(prodCursorWr.getManufacturerCode());
                prod.setBrand(prodCursorWr.getBrand());

                price.setPrice(priceCursorWr.getPrice());
                price.setSellQuantity(priceCursorWr.getSellQuantity());
                plp.setMinOrderQuantity(priceListProCursorWr.getMinOrderQuantity());
                plp.setCheckStock(priceListProCursorWr.isCheckStock());
                plp.setComment(priceListProCursorWr.getComment());

                prods.add(prod);
            } while (prodCursorWr.moveToNext());
        } finally {
            prodCursorWr.close();
        }

        return prods;
    }

    /**
     * @param categoryIds       categories ids
     * @param priceListId       price list id
     * @param productId         to search
     * @param searchText        full text search text
     * @param manufacturerCodes filter by manufacturer codes
     * @param productIdsFilter  filter by products ids
     * @return Returns a hash map mapping category-IDs to a product-ID lists indicating which
     * products were found in which categories
     */
    public HashMap<String, List<String>> readProductIdsByCategoryIds(List<String> categoryIds,
                                                                     String priceListId,
                                                                     String productId,
                                                                     String searchText,
                                                                     List<String> manufacturerCodes,
                                                                     String productIdsFilter) {
        // The filter flags are computed first. Then the method returns null when either the
        // category list or the price list id is empty, before any query is built.
        final boolean searchTextProvided = !StringUtils.isEmpty(searchText);
        boolean manufacturerCodesProvided = !Utils.isCollectionEmpty(manufacturerCodes);
        boolean productIdFilterEnabled = !StringUtils.isEmpty(productIdsFilter);
        if (Utils.isCollectionEmpty(categoryIds) || StringUtils.isEmpty(priceListId)) {
            return null;
        }
        final String categoryIdsQuery = DataBaseUtils.prepareListForInQuery(categoryIds);
        final String manufacturerCodesQuery = DataBaseUtils.prepareListForInQuery(manufacturerCodes);
        List<String> args = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // DISTINCT yields one row per product and category pair. A product linked to several of
        // the requested categories appears once under each of them.
        builder.append(
                "SELECT DISTINCT " +
                        "p.product_id, " +
                        "pc.category_id " +
                        "FROM products p " +
                        "INNER JOIN prices pr " +
                        "INDEXED BY prices_pricelistid_productid_minqntprice_idx " +
                        "ON (" +
                        "p.product_id = pr.product_id AND " +
                        "pr.pricelist_id = ? AND " +
                        "pr.min_qnt_price = 1" +
                        ") " +
                        "INNER JOIN product_categories pc " +
                        "ON " +
                        "p.product_id = pc.product_id AND " +
                        "pc.category_id " +
                        "IN (" + categoryIdsQuery + ") ");
        // The price list id is the first argument because its placeholder, in the prices join,
        // comes first. The manufacturer codes and the category ids are written in rather than
        // bound.
        args.add(priceListId);
        boolean whereUsed = false;
        if (manufacturerCodesProvided) {
            builder.append("WHERE p.manufacturercode IN (" +
                    manufacturerCodesQuery + ") ");
            whereUsed = true;
        }

        // Search text is de-accented and given the wildcard by DataBaseUtils.appendFTSWildcard
        // before it is bound to MATCH.
        if (searchTextProvided) {
            if (whereUsed) {
                builder.append("AND ");
            } else {
                builder.append("WHERE ");
                whereUsed = true;
            }
            String query = "p.product_id IN (" +
                    "SELECT product_id " +
                    "FROM ftsproducts " +
                    "WHERE ftsproducts MATCH ?" +
                    ") ";
            builder.append(query);
            args.add(DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchText)));
        }

        // A single product id narrows the result to that product's categories. It is bound after
        // the search text, matching its position in the SQL.
        if (!StringUtils.isEmpty(productId)) {
            if (whereUsed) {
                builder.append("AND ");
            } else {
                builder.append("WHERE ");
                whereUsed = true;
            }
            String query = "p.product_id = ? ";
            builder.append(query);
            args.add(productId);
        }

        // productIdsFilter is inserted verbatim, so it must already be valid IN-list text. Nothing
        // is bound for it.
        if (productIdFilterEnabled) {
            if (whereUsed) {
                builder.append("AND ");
            } else {
                builder.append("WHERE ");
            }
            String query = "p.product_id IN (" + productIdsFilter + ") ";
            builder.append(query);
        }

        MLog.d(LOG_TAG, builder.toString());


        Cursor mCursor = dbw.rawQuery(builder.toString(), args.toArray(new String[args.size()]));
        List<String> productIdList;
        HashMap<String, List<String>> allProductsByCategory;
        String productIdTmp;
        String categoryIdTmp;
        try {
            // Returns null when no pair matches, so callers get null for both the early exits and
            // an empty result.
            if (!mCursor.moveToFirst()) {
                return null;
            }
            allProductsByCategory = new HashMap<>();
            // Rows are grouped by category. For example, rows (p1, c1), (p2, c1) and (p1, c2) give
            // {c1: [p1, p2], c2: [p1]}, and each list keeps cursor order.
            do {
                categoryIdTmp = mCursor.getString(1);
                productIdTmp = mCursor.getString(0);
                if (allProductsByCategory.containsKey(categoryIdTmp)) {
                    productIdList = allProductsByCategory.get(categoryIdTmp);
                    productIdList.add(productIdTmp);
                    allProductsByCategory.put(categoryIdTmp, productIdList);
                } else {
                    productIdList = new ArrayList<>();
                    productIdList.add(productIdTmp);
                    allProductsByCategory.put(categoryIdTmp, productIdList);
                }
            } while (mCursor.moveToNext());
        } finally {
            mCursor.close();
        }
        return allProductsByCategory;
    }

    /**
     * Only selects products that have a price in the given price list and, for discount/fixed price
     * promotions (goodact 0), are linked to the promotion directly or through one of their categories.
     *
     * @param priceListId       price list id
     * @param searchText        full text search text
     * @param promotionId       promotion id
     * @param offset            OFFSET
     * @param limit             LIMIT
     * @param manufacturerCodes filter by manufacturer codes
     * @return products of the promotion, an empty list if the promotion doesn't exist, or null if none found
     */
    public List<ProductWithPromotion> readProductsByPromotion(String priceListId,
                                                              String searchText,
                                                              String promotionId,
                                                              long offset,
                                                              long limit,
                                                              List<String> manufacturerCodes) {
        // Stays null unless the query returns rows. A missing promotion gives an empty list
        // instead.
        List<ProductWithPromotion> prods = null;
        boolean searchTextFilterEnabled = !StringUtils.isEmpty(searchText);
        // The promotion row decides both the query shape and which promotion is attached to every
        // returned product.
        Promotion promo = dbHelper.getPromotionDao().readPromotion(promotionId);
        if (promo == null) {
            return new ArrayList<>(0);
        }
        // goodact 0 adds the promotion joins and the fixed-price and discount columns. goodact 2
        // uses only the price and sub-price-list filters. Any other value throws
        // IllegalArgumentException before the query is run.
        boolean queryDiscountPricePromo = promo.getGoodact() == 0;
        final List<String> args = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        builder.append(
                "SELECT  " +
                        "p.product_id AS product_id, " +
                        "p.barcode AS barcode, " +
                        "p.unit AS unit, " +
                        "p.primecost AS primecost , " +
                        "p.name AS name, " +
                        "p.vat_percent AS vat_percent, " +
                        "p.suppliercode AS suppliercode, " +
                        "p.vendor AS vendor, " +
                        "p.brand AS brand, " +
                        "p.imageurl AS imageurl, " +
                        "p.imagelocation AS imagelocation, " +
                        "p.manufacturer AS manufacturer, " +
                        "p.manufacturercode AS manufacturercode, " +
                        "p.relativeunit AS relativeunit, " +
                        "p.relativecoefficient AS relativecoefficient ");
        // IFNULL prefers the value set for the product itself and falls back to the value set
        // through the product's category. A product-level fixed price of 10 wins over a
        // category-level 12, while a NULL product-level discount takes the category-level one.
        if (queryDiscountPricePromo) {
            builder.append(
                    ", IFNULL(" +
                            "pp.fixed_price, pp2.fixed_price) " +
                            "AS 'fixed_price', " +
                            "IFNULL(" +
                            "pp.discount, pp2.discount) " +
                            "AS 'discount' ");
        }

        builder.append(", pr.price AS price, " +
                "pr.sell_quantity AS sell_quantity ");
        builder.append(", " +
                "plp.min_order_quantity AS min_order_quantity, " +
                "plp.checkstock AS checkstock ");

        // As in readProducts, the full-text filter runs inside a product subquery, and the joins
        // below are applied to its result.
        builder.append(" FROM (SELECT * FROM products p ");

        if (searchTextFilterEnabled) {
            builder.append(" WHERE ");
            builder.append(" p.product_id IN (" +
                    "SELECT product_id " +
                    "FROM ftsproducts " +
                    "WHERE ftsproducts MATCH ?" +
                    ") ");
            searchText = Utils.deAccent(searchText);
            args.add(DataBaseUtils.appendFTSWildcard(searchText));
        }
        builder.append(" ) AS p ");

        // Only products with a minimum-quantity-1 price in the given price list remain, and the
        // INDEXED BY clause requires that named index to exist.
        builder.append(
                " INNER JOIN prices pr " +
                        "INDEXED BY prices_pricelistid_productid_minqntprice_idx " +
                        "ON (" +
                        "p.product_id=pr.product_id AND " +
                        "pr.pricelist_id= ? AND " +
                        "pr.min_qnt_price=1)  ");
        args.add(priceListId);

        builder.append(
                " LEFT JOIN pricelistproducts plp " +
                        "ON (" +
                        "plp.pricelist_id=pr.pricelist_id AND " +
                        "plp.product_id=p.product_id " +
                        ") ");

        builder.append(
                " LEFT JOIN stock st " +
                        "ON (p.product_id = st.product_id) "
        );

        // pp links a product to the promotion directly. pc and pp2 link it through each of its
        // categories. A product in several categories yields several rows, which GROUP BY later
        // reduces to one.
        if (queryDiscountPricePromo) {
            builder.append("LEFT JOIN promo_products pp " +
                    "ON (" +
                    "pp.product_id = p.product_id AND " +
                    "pp.promotion_id = ?" +
                    ") " +
                    "LEFT JOIN product_categories pc " +
                    "ON (" +
                    "pc.product_id = p.product_id" +
                    ") " +
                    "LEFT JOIN promo_products pp2 " +
                    "ON (" +
                    "pp2.category_id = pc.category_id AND " +
                    "pp2.promotion_id = ?" +
                    ") "
            );
            // The promotion id is bound twice, once for each promo_products join, in the order the
            // joins appear.
            args.add(promotionId);
            args.add(promotionId);
        } else if (promo.getGoodact() != 2) {
            throw new IllegalArgumentException("Given promotion goodact `" + promo.getGoodact() + "` is not supported");
        }

        boolean whereUsed = false;
        boolean andUsed = false;

        // Filtering on plp.subpricelistcode also drops products that have no pricelistproducts
        // row, because their left-joined value is NULL.
        if (!StringUtils.isEmpty(promo.getSubPriceListCode())) {
            builder.append("WHERE ");
            builder.append("plp.subpricelistcode = ? ");
            args.add(promo.getSubPriceListCode());
            whereUsed = true;
            andUsed = true;
        }

        // A goodact 0 promotion keeps only products linked to it directly or through a category.
        // The AND is added only when the sub-price-list filter came first.
        if (queryDiscountPricePromo) {
            if (!whereUsed) {
                builder.append("WHERE ");
            }
            if (andUsed) {
                builder.append("AND ");
            }
            builder.append(
                    "(" +
                            "pp.promo_product_id IS NOT NULL OR " +
                            "pp2.promo_product_id IS NOT NULL" +
                            ") "
            );
            whereUsed = andUsed = true;
        }

        // The manufacturer codes follow the same WHERE and AND choice and are written into the SQL
        // rather than bound.
        if (!Utils.isCollectionEmpty(manufacturerCodes)) {
            if (!whereUsed) {
                builder.append("WHERE ");
            }
            if (andUsed) {
                builder.append("AND ");
            }
            String manufacturerCodesExpression = DataBaseUtils.prepareListForInQuery(manufacturerCodes);
            builder.append("p.manufacturercode IN (" +
                    manufacturerCodesExpression + ") ");
        }

        // One row per product, ordered by name, with the page limit and offset written in as
        // numbers.
        builder.append("GROUP BY p.product_id " +
                "ORDER BY p.name " +
                "LIMIT " + limit + " OFFSET " + offset);
        MLog.d(LOG_TAG, builder.toString());
        MLog.d(LOG_TAG, args.toString());

        // The bound values follow text order: search text, price list, promotion id twice, then
        // the sub-price-list code, each present only when its clause exists.
        Cursor mCursor = dbw.rawQuery(builder.toString(), args.toArray(new String[args.size()]));
        ProductCursorWrapper prodCursorWr = new ProductCursorWrapper(mCursor);
        final PromoProductCursorWrapper promoProductCursorWr = new PromoProductCursorWrapper(mCursor);
        PriceCursorWrapper priceCursorWr = new PriceCursorWrapper(mCursor);
        PriceListProductCursorWrapper priceListProCursorWr = new PriceListProductCursorWrapper(mCursor);
        try {
            if (!prodCursorWr.moveToFirst()) {
                return null;
            }
            prods = new ArrayList<>();
            do {
                ProductWithPromotion prod = new ProductWithPromotion();
                Price price = new Price();
                PriceListProduct plp = new PriceListProduct();
                prod.setPromotion(promo);
                prod.setProductId(prodCursorWr.getProductId());
                prod.setName(prodCursorWr.getName());
                prod.setBarcode(prodCursorWr.getBarcode());
                prod.setImageUrl(prodCursorWr.getUrl());
                prod.setUnit(prodCursorWr.getUnit());
                prod.setPrimeCost(prodCursorWr.getPrimeCost());
                prod.setVatPercent(prodCursorWr.getVatPercent());
                prod.setPrice(price);
                prod.setPriceListProduct(plp);
                prod.setImageLocation(prodCursorWr.getImageLocation());
                prod.setSupplierCode(prodCursorWr.getSupplierCode());
                prod.setVendor(prodCursorWr.getVendor());
                prod.setBrand(prodCursorWr.getBrand());
                prod.setManufacturer(prodCursorWr.getManufacturer());
                prod.setManufacturerCode(prodCursorWr.getManufacturerCode());
                prod.setRelativeUnit(prodCursorWr.getRelativeUnit());
                prod.setRelativeCoefficient(prodCursorWr.getRelativeCoefficient());

                price.setPrice(priceCursorWr.getPrice());
                price.setSellQuantity(priceCursorWr.getSellQuantity());
                plp.setMinOrderQuantity(priceListProCursorWr.getMinOrderQuantity());
                plp.setCheckStock(priceListProCursorWr.isCheckStock());
                // A PromoProduct is attached only when the fixed price or the discount is greater
                // than zero. For example, a fixed price of 0 with a discount of 5 gives a
                // PromoProduct holding only the discount, while 0 and 0 attach none.
                if (queryDiscountPricePromo) {
                    BigDecimal fixedPrice = promoProductCursorWr.getFixedPrice();
                    BigDecimal discount = promoProductCursorWr.getDiscount();
                    PromoProduct pp = new PromoProduct();
                    boolean discountOrFixed = false;
                    if (fixedPrice != null && BigDecimal.ZERO.compareTo(fixedPrice) < 0) {
                        discountOrFixed = true;
                        pp.setFixedPrice(fixedPrice);
                    }
                    if (discount != null && BigDecimal.ZERO.compareTo(discount) < 0) {
                        discountOrFixed = true;
                        pp.setDiscount(discount);
                    }
                    if (discountOrFixed) {
                        prod.setPromoProduct(pp);
                    }
                }
                prods.add(prod);
            } while (prodCursorWr.moveToNext());
        } finally {
            prodCursorWr.close();
        }
        return prods;
    }

    /**
     * Returns only id, name and barcode for each product found. Both an empty input and an empty
     * result give an empty list, never null.
     */
    public List<PromoProductHead> readPromoProductHeads(Collection<String> productIds) {
        if (Utils.isCollectionEmpty(productIds)) {
            return new ArrayList<>(0);
        }
        List<PromoProductHead> promoProductHeads;
        final String query =
                "SELECT " +
                        "product_id, name, barcode " +
                        "FROM products " +
                        "WHERE product_id IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ") ";
        Cursor mCursor = dbr.rawQuery(query, null);
        ProductCursorWrapper cursorWrapper = new ProductCursorWrapper(mCursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return new ArrayList<>(0);
            }
            // The cursor's row count sizes the list up front.
            promoProductHeads = new ArrayList<>(cursorWrapper.getCount());
            do {
                PromoProductHead productHead = new PromoProductHead();
                productHead.productId = cursorWrapper.getProductId();
                productHead.barcode = cursorWrapper.getBarcode();
                productHead.name = cursorWrapper.getName();
                promoProductHeads.add(productHead);
            } while (cursorWrapper.moveToNext());
        } finally {
            cursorWrapper.close();
        }
        return promoProductHeads;
    }

    /**
     * Lists the ids of every product whose isweghted column equals 1, read through
     * CustomCursorWrapper.getList on the first column.
     */
    public List<String> readWeightedProductIds() {
        final String weightedProductIdsQuery =
                "SELECT product_id FROM products WHERE isweghted = 1 ";
        final Cursor cursor = dbr.rawQuery(weightedProductIdsQuery, null);
        CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Builds one Product with its Price and PriceListProduct for a given product and price list.
     * It returns null when the product has no price row in that list. Prices at any minimum
     * quantity are joined, and only the first row the query returns is used.
     */
    public Product readProductWithPriceListProductAndMinQntPrice(String productId, String priceListId) {

        String query = "SELECT plp.*, pr.*, p.* FROM " +
                "products p " +
                "INNER JOIN prices pr " +
                "ON (pr.product_id=p.product_id) " +
                "LEFT JOIN pricelistproducts plp " +
                "ON (plp.product_id = p.product_id " +
                "AND plp.pricelist_id = pr.pricelist_id) " +
                "WHERE p.product_id= ? AND " +
                "pr.pricelist_id= ? ";
        // The product id and price list id are bound in that order, matching the two placeholders
        // in the WHERE clause.
        Cursor cursor = dbw.rawQuery(query, new String[]{productId, priceListId});
        ProductCursorWrapper productCw = new ProductCursorWrapper(cursor);
        PriceCursorWrapper priceCw = new PriceCursorWrapper(cursor);
        PriceListProductCursorWrapper priceListProductCw = new PriceListProductCursorWrapper(cursor);
        try {
            // Only the first row is read. If the product has several price rows in the list, the
            // rest are ignored.
            if (!productCw.moveToFirst()) {
                return null;
            }
            Product product = new Product();
            product.setProductId(productCw.getProductId());
            product.setBarcode(productCw.getBarcode());
            product.setDescription(productCw.getDescription());
            product.setImageUrl(productCw.getUrl());
            product.setUnit(productCw.getUnit());
            product.setPrimeCost(productCw.getPrimeCost());
            product.setWeight(productCw.getWeight());
            product.setVolume(productCw.getVolume());
            product.setName(productCw.getName());
            product.setVatPercent(productCw.getVatPercent());
            product.setRealPackSize(productCw.getRealPackSize());
            product.setImageLocation(productCw.getImageLocation());
            product.setSupplierCode(productCw.getSupplierCode());
            product.setVendor(productCw.getVendor());
            product.setBrand(productCw.getBrand());
            product.setManufacturer(productCw.getManufacturer());
            product.setManufacturerCode(productCw.getManufacturerCode());
            product.setRelativeUnit(productCw.getRelativeUnit());
            product.setRelativeCoefficient(productCw.getRelativeCoefficient());

            Price price = new Price();
            price.setId(priceCw.getPriceId());
            price.setPriceListId(priceCw.getPriceListId());
            price.setSellQuantity(priceCw.getSellQuantity());
            price.setPrice(priceCw.getPrice());

            PriceListProduct plp = new PriceListProduct();
            plp.setMinOrderQuantity(priceListProductCw.getMinOrderQuantity());
            plp.setBottomPrice(priceListProductCw.getBottomPrice());
            plp.setSubPriceListCode(priceListProductCw.getSubPriceListCode());

            product.setPrice(price);
            product.setPriceListProduct(plp);
            return product;
        } finally {
            // The raw cursor is closed directly, which also ends the three wrappers that were
            // reading from it.
            cursor.close();
        }
    }

    /**
     * Returns null for an empty barcode or when nothing matches. With LIMIT 1, only the first
     * matching product is returned if several share the barcode.
     */
    public String readProductIdByBarcode(String barcode) {
        String productId = null;
        if (Utils.isStringEmpty(barcode)) {
            return productId;
        }
        String query = "SELECT product_id FROM products WHERE barcode = ? LIMIT 1";
        Cursor mCursor = dbw.rawQuery(query, new String[]{barcode});
        ProductCursorWrapper cursorWrapper = new ProductCursorWrapper(mCursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return productId;
            }
            productId = cursorWrapper.getProductId();
        } finally {
            cursorWrapper.close();
        }
        return productId;
    }

    /**
     * Deletes the image files of all products whose product-ID is contained in
     * the argument collection <b>productIds</b> and clears their image location.
     *
     * @param productIds the product-IDs whose image files shall be deleted
     */
    public void deleteProductImageFiles(Collection<String> productIds) {
        if (Utils.isCollectionEmpty(productIds)) {
            return;
        }
        // One quoted id list serves both the SELECT that collects file paths and the UPDATE that
        // clears imagelocation.
        String inQuery = DataBaseUtils.prepareListForInQuery(productIds);
        String selectQuery = "SELECT imagelocation FROM products " +
                "WHERE (imagelocation IS NOT NULL OR imagelocation != '') AND " +
                "product_id IN (" + inQuery + ")";
        String updateQuery = "UPDATE products SET imagelocation = NULL " +
                "WHERE product_id IN (" + inQuery + ") ";
        Cursor cursor = dbr.rawQuery(selectQuery, null);
        try {
            // Every returned path is passed to FileUtils.removeFile before any image location is
            // cleared, so the paths are still available in the table while the files are deleted.
            if (cursor.moveToFirst()) {
                do {
                    String file = cursor.getString(0);
                    FileUtils.removeFile(file);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // Sets imagelocation to NULL for every given product, whether or not it had a file.
        dbr.execSQL(updateQuery);
    }

    /**
     * Lists the distinct brands of products that have a minimum-quantity price in the price list
     * and at least one category link. The list is optionally narrowed by manufacturer codes,
     * category and manufacturer name, and it is ordered by brand.
     */
    public List<String> readBrandsByCategoryId(String priceListId,
                                               String categoryId,
                                               String manufacturerName,
                                               List<String> manufacturerCodes) {
        List<String> args = new ArrayList<>();
        args.add(priceListId);
        boolean whereClauseIncluded = false;
        boolean manufacturerCodesEmpty = Utils.isCollectionEmpty(manufacturerCodes);
        String query = "SELECT DISTINCT p.brand " +
                "FROM products p " +
                "INNER JOIN prices pr " +
                "ON (pr.product_id = p.product_id AND " +
                "pr.pricelist_id = ? AND " +
                "pr.min_qnt_price = 1) " +
                "INNER JOIN product_categories c " +
                "ON (c.product_id = p.product_id) ";
        // With manufacturer codes, the whole query is rebuilt to end in a WHERE on the codes, so
        // the later filters continue it with AND.
        if (!manufacturerCodesEmpty) {
            whereClauseIncluded = true;
            query = "SELECT DISTINCT p.brand " +
                    "FROM products p " +
                    "INNER JOIN prices pr " +
                    "ON (pr.product_id = p.product_id AND " +
                    "pr.pricelist_id = ? AND " +
                    "pr.min_qnt_price = 1) " +
                    "INNER JOIN product_categories c " +
                    "ON (c.product_id = p.product_id) " +
                    "WHERE p.manufacturercode IN (" +
                    DataBaseUtils.prepareListForInQuery(manufacturerCodes) + ") ";
        }
        // The category filter works on the category link. A product linked to several categories
        // passes if any of them matches.
        if (!StringUtils.isEmpty(categoryId)) {
            if (!whereClauseIncluded) {
                whereClauseIncluded = true;
                query += "WHERE ";
            } else {
                query += "AND ";
            }
            query += "c.category_id = ? ";
            args.add(categoryId);
        }
        // The bound arguments end up in text order: price list, then the optional category, then
        // the optional manufacturer name.
        if (!StringUtils.isEmpty(manufacturerName)) {
            query += whereClauseIncluded ? "AND " : "WHERE ";
            query += "p.manufacturer = ? ";
            args.add(manufacturerName);
        }
        query += "ORDER BY p.brand ";
        CustomCursorWrapper cursorWrapper =
                new CustomCursorWrapper(dbr.rawQuery(query, args.toArray(new String[args.size()])));
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Lists the distinct vendors of products that have a minimum-quantity price in the price list
     * and a category link. The list is optionally narrowed by category and by exact brand, and it
     * is ordered by vendor. The price list id is always the first bound argument.
     */
    public List<String> readVendorsByCategoryIdAndBrand(String priceListId,
                                                        String categoryId,
                                                        String brandName) {
        List<String> args = new ArrayList<>();
        args.add(priceListId);
        boolean whereClauseIncluded = false;
        String query =
                "SELECT DISTINCT p.vendor " +
                        "FROM products p " +
                        "INNER JOIN prices pr " +
                        "ON (pr.product_id = p.product_id AND " +
                        "pr.pricelist_id = ? AND " +
                        "pr.min_qnt_price = 1) " +
                        "INNER JOIN product_categories c " +
                        "ON (c.product_id = p.product_id) ";
        if (!StringUtils.isEmpty(categoryId)) {
            whereClauseIncluded = true;
            query += "WHERE ";
            query += "c.category_id = ? ";
            args.add(categoryId);
        }
        if (!StringUtils.isEmpty(brandName)) {
            query += whereClauseIncluded ? "AND " : "WHERE ";
            query += "p.brand = ? ";
            args.add(brandName);
        }
        query += "ORDER BY p.vendor ";
        CustomCursorWrapper cursorWrapper =
                new CustomCursorWrapper(dbr.rawQuery(query, args.toArray(new String[args.size()])));
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Lists the distinct manufacturers that the same price and category joins allow. It is
     * optionally narrowed by manufacturer codes, category and brand, and built the same way as
     * readBrandsByCategoryId. The bound arguments are the price list, then the category, then the
     * brand.
     */
    public List<String> readManufacturersByCategoryIdAndBrand(String priceListId,
                                                              String categoryId,
                                                              String brandName,
                                                              List<String> manufacturerCodes) {
        List<String> args = new ArrayList<>();
        args.add(priceListId);
        boolean whereClauseIncluded = false;
        boolean manufacturerCodesEmpty = Utils.isCollectionEmpty(manufacturerCodes);
        String query = "SELECT DISTINCT p.manufacturer " +
                "FROM products p " +
                "INNER JOIN prices pr " +
                "ON (pr.product_id = p.product_id AND " +
                "pr.pricelist_id = ? AND " +
                "pr.min_qnt_price = 1) " +
                "INNER JOIN product_categories c " +
                "ON (c.product_id = p.product_id) ";
        // Manufacturer codes rebuild the base query with a WHERE on p.manufacturercode, so the
        // category and brand filters that follow start with AND.
        if (!manufacturerCodesEmpty) {
            whereClauseIncluded = true;
            query = "SELECT DISTINCT p.manufacturer " +
                    "FROM products p " +
                    "INNER JOIN prices pr " +
                    "ON (pr.product_id = p.product_id AND " +
                    "pr.pricelist_id = ? AND " +
                    "pr.min_qnt_price = 1) " +
                    "INNER JOIN product_categories c " +
                    "ON (c.product_id = p.product_id) " +
                    "WHERE p.manufacturercode IN (" +
                    DataBaseUtils.prepareListForInQuery(manufacturerCodes) + ") ";
        }
        if (!StringUtils.isEmpty(categoryId)) {
            if (!whereClauseIncluded) {
                whereClauseIncluded = true;
                query += "WHERE ";
            } else {
                query += "AND ";
            }
            query += "c.category_id = ? ";
            args.add(categoryId);
        }
        if (!StringUtils.isEmpty(brandName)) {
            query += whereClauseIncluded ? "AND " : "WHERE ";
            query += "p.brand = ? ";
            args.add(brandName);
        }
        query += "ORDER BY p.manufacturer ";
        CustomCursorWrapper cursorWrapper =
                new CustomCursorWrapper(dbr.rawQuery(query, args.toArray(new String[args.size()])));
        try {
            return cursorWrapper.getList(0);
        } finally {
            cursorWrapper.close();
        }
    }
}
