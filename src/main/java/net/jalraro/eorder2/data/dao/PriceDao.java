/*
 * Stores prices per product and price list, and reads them back for single products or batches.
 * insertOrReplace deletes prices flagged deleted and writes the rest in one transaction.
 * readPricesForProducts groups rows by product id, so that mapProductsWithPrices can attach each
 * group to its product. findAndSetMinQuantityPrices recomputes the min_qnt_price flag across the
 * whole table.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.PriceCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PriceTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.PriceUtils;
import net.jalraro.eorder2.util.Utils;

public class PriceDao extends BaseDao implements PriceTable, InsertOrReplaceItems<Price> {

    private static final String LOG_TAG = PriceDao.class.getSimpleName();

    /**
     * Takes one %s placeholder, which receives a list already formatted for an SQL IN clause.
     */
    private static final String DELETE_BY_PRICELIST_IDS_QUERY_FORMAT = "DELETE FROM prices WHERE pricelist_id IN (%s)";

    private final SQLiteStatement insertOrReplaceStatement;

    private static final String DELETE_BY_PRICE_IDS_QUERY_FORMAT = "DELETE FROM prices WHERE price_id IN (%s)";

    public PriceDao(DbHelper dbHelper) {
        super(dbHelper);
        // Bind positions follow COLUMNS from PriceTable, so the binds in insertOrReplace must stay
        // in that order.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "prices", COLUMNS);
    }

    /*
     * You should prohibit using of this method in UI Thread
     */
    @Override
    public void insertOrReplace(List<Price> prices) {
        if (prices == null || prices.size() == 0) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            // Deleted prices are removed first. The loop below skips entries whose deleted field
            // is set, so those are not written back.
            deletePricesByIds(PriceUtils.getIds(Entity.filterEntitiesByDeletedValue(prices, true)));
            for (Price price : prices) {
                if (!price.deleted) {
                    insertOrReplaceStatement.clearBindings();
                    insertOrReplaceStatement.bindString(1, price.getId());
                    insertOrReplaceStatement.bindString(2, price.getProductId());
                    insertOrReplaceStatement.bindString(3, price.getPriceListId());
                    // Sell quantity and price are stored as the text of their toString values.
                    insertOrReplaceStatement.bindString(4, price.getSellQuantity().toString());
                    insertOrReplaceStatement.bindString(5, price.getPrice().toString());
                    insertOrReplaceStatement.execute();
                }
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * The argument is placed into the IN list as-is, with no binding, so it must already be a
     * comma-separated list in SQL form.
     */
    public void deletePricesByPriceListIds(String priceListIds) {
        String query = String.format(DELETE_BY_PRICELIST_IDS_QUERY_FORMAT, priceListIds);
        dbw.execSQL(query);
    }

    public void deletePricesByIds(List<String> priceIds) {
        if (Utils.isCollectionEmpty(priceIds)) {
            return;
        }
        String idsInStatement = DataBaseUtils.prepareListForInQuery(priceIds);
        String query = String.format(DELETE_BY_PRICE_IDS_QUERY_FORMAT, idsInStatement);
        dbw.execSQL(query);
    }

    public List<Price> readPrices(String productId, String priceListId) {
        String query = "SELECT price_id, product_id, price, pricelist_id, sell_quantity"
                + " FROM prices"
                + " WHERE product_id= ?"
                + " AND pricelist_id= ?";
        Cursor cursor = dbw.rawQuery(query, new String[]{productId, priceListId});
        PriceCursorWrapper priceCursorWrapper = new PriceCursorWrapper(cursor);
        try {
            // No matching rows gives an empty list.
            if (!priceCursorWrapper.moveToFirst()) {
                return new ArrayList<>(0);
            }
            List<Price> prices = new ArrayList<>();
            do {
                Price price = new Price();
                price.setId(priceCursorWrapper.getPriceId());
                price.setProductId(priceCursorWrapper.getProductId());
                price.setPrice(priceCursorWrapper.getPrice());
                price.setPriceListId(priceCursorWrapper.getPriceListId());
                price.setSellQuantity(priceCursorWrapper.getSellQuantity());
                prices.add(price);
            } while (priceCursorWrapper.moveToNext());
            return prices;
        } finally {
            priceCursorWrapper.close();
        }
    }

    public HashMap<String, List<Price>> readPricesForProducts(List<String> productIds, String priceListId) {
        String query = "SELECT price_id, product_id, price, pricelist_id, sell_quantity"
                + " FROM prices"
                + " WHERE product_id IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ")"
                + " AND pricelist_id= ?";
        Cursor cursor = dbw.rawQuery(query, new String[]{priceListId});
        PriceCursorWrapper priceCursorWrapper = new PriceCursorWrapper(cursor);
        try {
            if (!priceCursorWrapper.moveToFirst()) {
                // Unlike readPrices, no matching rows yields null rather than an empty map.
                // mapProductsWithPrices treats that null as nothing to map.
                return null;
            }
            HashMap<String, List<Price>> prices = new HashMap<>();
            do {
                Price price = new Price();
                price.setId(priceCursorWrapper.getPriceId());
                price.setProductId(priceCursorWrapper.getProductId());
                price.setPrice(priceCursorWrapper.getPrice());
                price.setPriceListId(priceCursorWrapper.getPriceListId());
                price.setSellQuantity(priceCursorWrapper.getSellQuantity());

                // Rows are grouped by product id. Example: rows for p1, p1 and p2 give a map where
                // p1 holds two prices and p2 holds one.
                if (prices.containsKey(price.getProductId())) {
                    prices.get(price.getProductId()).add(price);
                } else {
                    List<Price> productPrices = new ArrayList<>();
                    productPrices.add(price);
                    prices.put(price.getProductId(), productPrices);
                }
            } while (priceCursorWrapper.moveToNext());
            return prices;
        } finally {
            priceCursorWrapper.close();
        }
    }

    public <T extends AbsProduct> void mapProductsWithPrices(List<T> products, HashMap<String, List<Price>> productPrices) {
        if (products == null || products.isEmpty() || productPrices == null || productPrices.isEmpty()) {
            return;
        }
        // Products without an entry in the map keep whatever prices they already had.
        for (T product : products) {
            List<Price> prices = productPrices.get(product.getProductId());
            if (prices == null) {
                continue;
            }
            product.setPrices(prices);
        }
    }

    public boolean isPriceExistsForProduct(String productId, String priceListId) {
        // Returns false without querying when either id is reported empty. Otherwise only whether
        // a first row exists matters.
        if (Utils.isAnyStringsEmpty(productId, priceListId)) {
            return false;
        }
        Cursor cursor = dbw.rawQuery("SELECT rowid FROM prices WHERE product_id = ? AND pricelist_id = ?",
                new String[]{productId, priceListId});
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Runs as one transaction. First every row's flag is set to '0', then the chosen row per
     * product and price list is set to '1'. A failure part way rolls back both passes.
     */
    public void findAndSetMinQuantityPrices(){
        dbw.beginTransactionNonExclusive();
        try {
            int rowCount = getCount();
            int queryBatchNumber = 0;
            int queryBatchSize = 30000;
            // Resets the flag in slices of 30000 rows ordered by price_id. Example: 70000 rows
            // give offsets 0, 30000 and 60000, so three updates run.
            while (queryBatchNumber < rowCount) {
                String query = "UPDATE prices SET min_qnt_price= '0' WHERE price_id IN " +
                        "(SELECT price_id FROM prices ORDER BY price_id LIMIT " + queryBatchSize + " OFFSET " + queryBatchNumber + ")";
                dbw.execSQL(query);
                queryBatchNumber = queryBatchNumber + queryBatchSize;
            }
            queryBatchNumber = 0;
            while (queryBatchNumber < rowCount) {
                // Groups rows by price list and product and takes the smallest sell_quantity of
                // each group. It then rebuilds a price_id by joining product_id, pricelist_id and
                // that quantity with '/', and flags any price whose id equals the result. The
                // number of groups never exceeds rowCount, so the same offset bound covers every
                // group.
                String querySecond = "UPDATE prices SET min_qnt_price= '1' WHERE price_id IN ( SELECT (product_id || '/' || pricelist_id || '/' || sell_quantity) AS price_id" +
                        " FROM ( SELECT price_id, Min(sell_quantity) AS sell_quantity, pricelist_id, product_id FROM prices" +
                        " GROUP BY pricelist_id, product_id ORDER BY pricelist_id, product_id LIMIT " + queryBatchSize + " OFFSET " + queryBatchNumber + "))";
                MLog.d(LOG_TAG, querySecond);
                dbw.execSQL(querySecond);
                queryBatchNumber = queryBatchNumber + queryBatchSize;
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Total row count of prices, used as the bound for both batch loops.
     */
    public int getCount() {
        String query = "SELECT COUNT(1) FROM prices";
        return DataBaseUtils.readIntValue(dbr, query, null);
    }

}
