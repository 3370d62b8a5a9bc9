/*
 * Stores stock quantities per product and warehouse, and decides which warehouse a product's stock
 * belongs to under a price list. The warehouse comes from the price-list-product row if that row
 * names one. Otherwise it is the price list's own warehouse from AgentPriceListDao, or the literal
 * "default" when that is empty. readProductWarehouses, readStockForProducts and
 * decrementStocksByProductIds each apply this rule, the first two in SQL and the last through
 * PriceListProductDao. All writes run inside transactions.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.PriceListProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.ProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.StockCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.StockTable;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class StockDao extends BaseDao implements StockTable, InsertOrReplaceItems<Stock> {
    /**
     * Keyed by the columns product_id, stock and warehouseid. Quantities are bound as decimal text
     * from BigDecimal.toString, for example "12.50".
     */
    private final SQLiteStatement insertOrReplaceStatement;
    private final SQLiteStatement deleteStatement;

    public StockDao(DbHelper databaseHelper) {
        super(databaseHelper);

        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "stock",
                new String[]{"product_id", "stock", "warehouseid"});
        deleteStatement = dbw.compileStatement("DELETE FROM stock WHERE warehouseid = ? AND product_id = ? ");
    }

    @Override
    public void insertOrReplace(List<Stock> items) {
        // Every item's (warehouse, product) row is deleted first, then only items not flagged
        // deleted are inserted again. A deleted flag therefore removes the row rather than writing
        // it. The transaction opened by deleteStock nests inside this one, so both commit or roll
        // back together.
        if (items == null || items.size() == 0) return;
        dbw.beginTransactionNonExclusive();
        try {
            deleteStock(items);
            for (Stock item : items) {
                if (!item.deleted) {
                    insertOrReplaceStatement.clearBindings();
                    insertOrReplaceStatement.bindString(1, item.productId);
                    insertOrReplaceStatement.bindString(2, item.stock.toString());
                    insertOrReplaceStatement.bindString(3, item.warehouseId);
                    insertOrReplaceStatement.execute();
                }
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteStock(Collection<Stock> stock) {
        if (Utils.isCollectionEmpty(stock)) return;
        dbw.beginTransactionNonExclusive();
        try {
            // Calls deleteStock(String, String) once per item, all within this transaction.
            for (Stock item : stock) {
                deleteStock(item.warehouseId, item.productId);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteStock(String agentWarehouseId, String productId) {
        deleteStatement.clearBindings();
        deleteStatement.bindString(1, agentWarehouseId);
        deleteStatement.bindString(2, productId);
        // Removes the row matching both the warehouse and the product. A missing row is not an
        // error.
        deleteStatement.execute();
    }

    /**
     * @return mapping product_id => warehouseid
     */
    public Map<String, String> readProductWarehouses(Collection<String> productIds, String priceListId) {
        // For example, with ids {A, B}, a price-list row giving A warehouse W1, and a price list
        // with no warehouse, the result is {A: W1, B: "default"}. An empty collection returns an
        // empty map without querying.
        if (Utils.isCollectionEmpty(productIds)) return new HashMap<>(0);
        String priceListWarehouseId = dbHelper.getAgentPriceListDao().getWarehouseId(priceListId);
        String stockWarehouseId;
        if (Utils.isStringEmpty(priceListWarehouseId)) {
            stockWarehouseId = "default";
        } else {
            stockWarehouseId = priceListWarehouseId;
        }

        // Product ids are inlined into the IN list by prepareListForInQuery, and only the price
        // list id is a bind argument. The inner join with products means an id missing from
        // products gets the fallback warehouse just like one without a price-list warehouse.
        String SQL = "SELECT p.product_id, plp.warehouseid FROM products p" +
                " INNER JOIN pricelistproducts plp ON(plp.product_id = p.product_id" +
                " AND plp.pricelist_id = ? AND plp.warehouseid IS NOT NULL) " +
                "WHERE p.product_id IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ") ";
        String[] selectionArgs = new String[]{priceListId};
        Cursor cursor = dbw.rawQuery(SQL, selectionArgs);
        // Both wrappers sit on the same cursor and each reads its own column of the current row.
        // Closing the cursor covers both.
        ProductCursorWrapper productCursorWrapper = new ProductCursorWrapper(cursor);
        PriceListProductCursorWrapper priceListProductCursorWrapper = new PriceListProductCursorWrapper(cursor);
        Map<String, String> result = new HashMap<>(productIds.size());
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.put(productCursorWrapper.getProductId(), priceListProductCursorWrapper.getWarehouseId());
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // Fills the gaps, so every requested id appears in the result even when the query found no
        // warehouse for it.
        for (String productId : productIds) {
            if (!result.containsKey(productId)) {
                result.put(productId, stockWarehouseId);
            }
        }
        return result;
    }

    public String readProductWarehouseId(String priceListId, String productId) {
        List<String> productIds = CollectionUtils.getList(productId);
        Map<String, String> res = readProductWarehouses(productIds, priceListId);
        // Builds a one-element list, so the result is never null for a valid id, because the
        // fallback warehouse always fills the gap.
        return res.get(productId);
    }

    /**
     * @return mapping pricelist_id => warehouseid
     */
    public Map<String, String> readProductWarehouseIdByPriceLists(Collection<String> priceListIds, String productId) {
        // Runs one readProductWarehouses query per price list, so cost grows with the number of
        // price lists.
        if (Utils.isCollectionEmpty(priceListIds)) return new HashMap<>(0);
        Map<String, String> result = new HashMap<>(priceListIds.size());
        for (String priceListId : priceListIds) {
            List<String> productIds = CollectionUtils.getList(productId);
            Map<String, String> res = readProductWarehouses(productIds, priceListId);
            result.put(priceListId, res.get(productId));
        }
        return result;
    }

    public Map<String, BigDecimal> readStockForProducts(String priceListId, Collection<String> productIds) {
        // Returns an empty map without querying when no product ids are given.
        if (Utils.isCollectionEmpty(productIds)) return new HashMap<>(0);

        SpeedLogger.getInstance().start("readStockForProducts");
        String productIdsForList = DataBaseUtils.prepareListForInQuery(productIds);
        String priceListWarehouseId = dbHelper.getAgentPriceListDao().getWarehouseId(priceListId);
        String stockWarehouseId;
        if (Utils.isStringEmpty(priceListWarehouseId)) {
            stockWarehouseId = "default";
        } else {
            stockWarehouseId = priceListWarehouseId;
        }

        // The first SELECT takes stock from the fallback warehouse with priority '2'. The second
        // takes stock from the warehouse named by the price-list-product row with priority 1.
        // Although '2' is text and 1 is an integer, SQLite sorts integers before text, so
        // priority-1 rows still come first. The loop keeps the first row per product. For example,
        // with 5 in "default" and 3 in W1, where the price list names W1, the result is 3.
        String SQL = "SELECT product_id AS product_id, stock AS stock, '2' AS priority" +
                " FROM stock WHERE product_id IN (" + productIdsForList + ") AND warehouseid = ?" +
                " UNION " +
                "SELECT s.product_id AS product_id, s.stock AS stock, 1 AS priority" +
                " FROM stock s INNER JOIN pricelistproducts plp" +
                " ON (plp.product_id = s.product_id AND plp.pricelist_id = ? AND plp.warehouseid = s.warehouseid" +
                " AND plp.warehouseid IS NOT NULL AND plp.product_id IN (" + productIdsForList + ") ) " +
                "ORDER BY priority; ";
        // The order of the arguments must match the placeholders: first the warehouseid of the
        // first SELECT, then the pricelist_id of the join.
        List<String> args = new ArrayList<>();
        args.add(stockWarehouseId);
        args.add(priceListId);
        MLog.d(this, SQL);
        Cursor cursor = dbr.rawQuery(SQL, args.toArray(new String[args.size()]));
        StockCursorWrapper cursorWrapper = new StockCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                Map<String, BigDecimal> result = new HashMap<>(cursorWrapper.getCount());
                do {
                    String productId = cursorWrapper.getProductId();
                    if (!result.containsKey(productId)) {
                        result.put(productId, cursorWrapper.getStock());
                    }
                } while (cursorWrapper.moveToNext());
                // Products that have no stock row in either warehouse are absent from the map, so
                // readStock returns null for them.
                return result;
            }
        } finally {
            cursorWrapper.close();
            SpeedLogger.getInstance().finish("readStockForProducts");
        }
        return new HashMap<>(0);
    }

    public void decrementStocksByProductIds(String priceListId, Map<String, BigDecimal> productIdsMap) {
        // Does nothing for a null or empty map. Entries with a null or zero amount are skipped
        // inside the loop.
        if (Utils.isMapEmpty(productIdsMap)) return;
        String priceListWarehouseId = dbHelper.getAgentPriceListDao().getWarehouseId(priceListId);
        String stockWarehouseId;
        if (Utils.isStringEmpty(priceListWarehouseId)) {
            stockWarehouseId = "default";
        } else {
            stockWarehouseId = priceListWarehouseId;
        }

        Map<String, String> productIdsWarehouseIdsMap = dbHelper.getPriceListProductDao().readProductWarehouses(priceListId, productIdsMap.keySet());

        // The subtraction happens in SQL on the stored value. If no row matches the product and
        // warehouse, the update changes nothing and no row is created.
        String SQL = "UPDATE stock SET stock = stock - ? WHERE product_id = ? AND warehouseid = ?";
        SQLiteStatement updateStatement = dbw.compileStatement(SQL);
        dbw.beginTransactionNonExclusive();
        try {
            for (Map.Entry<String, BigDecimal> entry : productIdsMap.entrySet()) {
                if (entry.getValue() == null || entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                updateStatement.clearBindings();
                updateStatement.bindString(1, entry.getValue().toString());
                updateStatement.bindString(2, entry.getKey());
                // Uses the product's price-list warehouse when PriceListProductDao returned one,
                // and the price-list or "default" fallback otherwise.
                if (productIdsWarehouseIdsMap.containsKey(entry.getKey())) {
                    updateStatement.bindString(3, productIdsWarehouseIdsMap.get(entry.getKey()));
                } else {
                    updateStatement.bindString(3, stockWarehouseId);
                }

                updateStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
            // The statement is compiled per call, so it is closed here after the transaction ends.
            updateStatement.close();
        }
    }

    public BigDecimal readStock(String priceListId, String productId) {
        List<String> productIds = CollectionUtils.getList(productId);
        Map<String, BigDecimal> res = readStockForProducts(priceListId, productIds);
        return res.get(productId);
    }
}
