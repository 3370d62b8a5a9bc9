/*
 * Stores pricelist-product rows keyed by pricelist and product ID, and reads or updates them.
 * insertOrReplace first deletes the row for every given pair, then inserts the items not flagged
 * as deleted, with both passes inside one transaction. Both passes use statements compiled once
 * per instance. The read helpers return a single row, a product-to-warehouse map or a
 * product-to-pack-size map. mapProductsWithPackSizes takes the map from readPackSizesForProducts
 * and copies each list onto the matching product's pricelist product.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.PriceListProductCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PriceListProductTable;
import net.jalraro.eorder2.entity.data.AbsPriceListProduct;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.PackSizeUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class PriceListProductDao extends BaseDao implements PriceListProductTable, InsertOrReplaceItems<PriceListProduct> {

    private static final String LOG_TAG = PriceListProductDao.class.getSimpleName();

    /**
     * Bind indexes 1 to 12 in createPriceListProducts follow this order, so adding or moving a
     * column means changing those binds too.
     */
    public static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[] {
            "pricelist_id",
            "product_id",
            "subpricelistcode",
            "min_order_quantity",
            "newtill",
            "profitable",
            "packsizes",
            "bottomprice",
            "checkstock",
            "warehouseid",
            "comment",
            "offerafterpurchasedays"
    };

    // statements
    private final SQLiteStatement deleteStatement = dbw.compileStatement("DELETE FROM pricelistproducts"
            + " WHERE pricelist_id = ? AND"
            + " product_id = ?");

    /**
     * A plain insert, so replacing an existing row relies on deletePriceListProducts removing it
     * first.
     */
    private final SQLiteStatement insertStatement = DataBaseUtils.makeInsertStatement(dbw, "pricelistproducts", COLUMNS_FOR_INSERT_STATEMENT);

    public PriceListProductDao(DbHelper dbh) {
        super(dbh);
    }

    /**
     * Creates or replaces the given pricelist product items.
     *
     * @param items The items to create/replace database rows for.
     */
    @Override
    public void insertOrReplace(List<PriceListProduct> items) {
        // A null or empty list returns before a transaction is opened.
        if (items == null || items.size() == 0) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            // Order matters: every given pair is deleted, including those flagged as deleted, and
            // only the rest are inserted again, so a deleted item leaves no row. If either pass
            // throws, setTransactionSuccessful is never reached and endTransaction rolls back
            // both.
            deletePriceListProducts(items);
            createPriceListProducts(items);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

	/**
	 * Maps product ID to warehouse ID for the given products within one pricelist; an empty ID
	 * collection returns an empty map without querying. Products with no row or an empty warehouse
	 * ID are left out, so a missing key means no warehouse.
	 */
	public Map<String, String> readProductWarehouses(String pricelistId, Collection<String> productIds) {
		if (Utils.isCollectionEmpty(productIds)) {
			return new HashMap<>(0);
		}

        final String sql = "SELECT product_id, warehouseid"
			+ " FROM pricelistproducts"
			+ " WHERE product_id IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ") "
			+ "AND pricelist_id = ? ";
        PriceListProductCursorWrapper wrapper = new PriceListProductCursorWrapper(dbr.rawQuery(sql,
                new String[]{ pricelistId }));

        try {
			if (wrapper.moveToFirst()) {
				final Map<String, String> productWarehouses = new HashMap<>(wrapper.getCount());
				do {
					final String warehouseId = wrapper.getWarehouseId();
					if (!Utils.isStringEmpty(warehouseId)) {
						productWarehouses.put(wrapper.getProductId(), warehouseId);
					}
				} while (wrapper.moveToNext());

				return productWarehouses;
			}

            return new HashMap<>(0);
        } finally {
            wrapper.close();
        }
	}

    /**
     * Deletes the given pricelist products from database.
     */
    private void deletePriceListProducts(List<PriceListProduct> priceListProducts) {
        for (PriceListProduct priceListProduct : priceListProducts) {
            // The statement is reused, so bindings are cleared first. Both IDs go through
            // bindString, which throws IllegalArgumentException on null.
            deleteStatement.clearBindings();
            deleteStatement.bindString(1, priceListProduct.getPriceListId());
            deleteStatement.bindString(2, priceListProduct.getProductId());
            deleteStatement.execute();
        }
    }

    /**
     * Creates the given pricelist products.
     */
    private void createPriceListProducts(List<PriceListProduct> priceListProducts) {
        for (PriceListProduct priceListProduct : priceListProducts) {

            // Do not create deleted pricelistproducts.
            if (priceListProduct.deleted) {
                continue;
            }

            // Clearing matters because the statement is reused: optional columns this item leaves
            // unbound must become NULL, not keep the previous item's values.
            insertStatement.clearBindings();
            insertStatement.bindString(1, priceListProduct.getPriceListId());
            insertStatement.bindString(2, priceListProduct.getProductId());

            // Values can be null.
            if (!Utils.isStringEmpty(priceListProduct.getSubPriceListCode())) {
                insertStatement.bindString(3, priceListProduct.getSubPriceListCode());
            }
            if (priceListProduct.getMinOrderQuantity() != null) {
                // Min order quantity and bottom price are stored as their toString text, and
                // newTill as the long from getTime().
                insertStatement.bindString(4, priceListProduct.getMinOrderQuantity().toString());
            }
            if (priceListProduct.getNewTill() != null) {
                insertStatement.bindLong(5, priceListProduct.getNewTill().getTime());
            }
            insertStatement.bindLong(6, ObjectConverter.booleanToLong(priceListProduct.isProfitable()));

            // This check runs on the pack sizes before getPackSizesJson is read, so any change it
            // makes is part of the stored JSON.
            PackSizeUtils.checkDefaultPackSizeValue(priceListProduct.getPackSizes());
            if (priceListProduct.getPackSizesJson() != null) {
                insertStatement.bindString(7, priceListProduct.getPackSizesJson());
            }

            if (priceListProduct.getBottomPrice() != null) {
                insertStatement.bindString(8, priceListProduct.getBottomPrice().toString());
            }
            insertStatement.bindLong(9, ObjectConverter.booleanToLong(priceListProduct.isCheckStock()));
            if (!Utils.isStringEmpty(priceListProduct.getWarehouseId())) {
                insertStatement.bindString(10, priceListProduct.getWarehouseId());
            }
            if (!StringUtils.isEmpty(priceListProduct.getComment())) {
                insertStatement.bindString(11, priceListProduct.getComment());
            }
            insertStatement.bindLong(12, priceListProduct.getOfferAfterPurchaseDays());
            
            insertStatement.execute();
        }
    }

    /**
     * Null IDs return null without a query. Otherwise the wrapper turns the first matching row
     * into a PriceListProduct, or null is returned if no row matches.
     */
    public PriceListProduct readPriceListProduct(String productId, String priceListId) {
        if (productId == null || priceListId == null) {
            return null;
        }

        String sql = "SELECT * FROM pricelistproducts"
                + " WHERE product_id = ? AND pricelist_id = ?";
        Cursor cursor = dbw.rawQuery(sql, new String[]{ productId, priceListId});
        PriceListProductCursorWrapper wrapper = null;

        try {
            // The wrapper is created inside the try, so the finally block must check it for null
            // before closing.
            wrapper = new PriceListProductCursorWrapper(cursor);

            if (!wrapper.moveToFirst()) {
                return null;
            }

            return wrapper.getPriceListProduct();
        } finally {
            if (wrapper != null) {
                wrapper.close();
            }
        }
    }

    /**
     * Checks if the priceListProduct with given productId and pricelistId exist in database.
     *
     * @return true or false.
     */
    public boolean isExists(String productId, String pricelistId) {
        // Column names map to the values to match; the check itself is done by
        // DataBaseUtils.isRowExists.
        Map<String, String> values = new HashMap<>(1);
        values.put("product_id", productId);
        values.put("pricelist_id", pricelistId);

        return DataBaseUtils.isRowExists(dbr, "pricelistproducts", values);
    }

    /**
     * Updates columns for the given {@link PriceListProduct}.
     *
     * @param productId     ID of a product to update columns for.
     * @param pricelistId   Pricelist ID of a product to update columns for.
     * @param columnValues  Key-value pairs of columns and values to update.
     */
    public void updatePriceListProductColumns(String productId, String pricelistId, Map<String, String> columnValues) {
        // Keys of columnValues go into the SQL as column names, and values are bound as strings in
        // entry-set order. For {comment=x, checkstock=1}, it builds "UPDATE pricelistproducts SET
        // comment = ?, checkstock = ? WHERE product_id = ? AND pricelist_id = ? " with arguments
        // x, 1, productId and pricelistId. The map must hold at least one entry, since the comma
        // removal assumes a trailing ", ".
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append("pricelistproducts");
        builder.append(" SET ");

        List<String> arguments = new ArrayList<>(columnValues.size() + 1);
        for (Map.Entry<String, String> entry : columnValues.entrySet()) {
            builder.append(entry.getKey());
            builder.append(" = ?, ");
            arguments.add(entry.getValue());
        }
        // Drops the trailing comma of the last assignment.
        builder.deleteCharAt(builder.length() - 2);
        builder.append("WHERE ");
        builder.append("product_id");
        builder.append(" = ? ");
        builder.append("AND ");
        builder.append("pricelist_id");
        builder.append(" = ? ");

        // The two key arguments are appended last to line up with the two placeholders in the
        // WHERE clause.
        arguments.add(productId);
        arguments.add(pricelistId);

        MLog.d(LOG_TAG, builder.toString());
        dbw.execSQL(builder.toString(), arguments.toArray(new String[arguments.size()]));
    }

    /**
     * Reads packSizes for given products from database.
     *
     * @param productIds        Products IDs to read packSizes for.
     * @param priceListId       Pricelist ID related to given products.
     * @return HashMap key - product Ids, value - List of PackSizes for corresponding product
     */
    public HashMap<String, List<PackSize>> readPackSizesForProducts(List<String> productIds, String priceListId) {
        // Returns null, not an empty map, when the product IDs or pricelist ID are missing or when
        // no row matches. Product IDs are written into the SQL by prepareListForInQuery, while the
        // pricelist ID is bound.
        if (productIds == null || productIds.size() == 0 || priceListId == null || priceListId.length() == 0) {
            return null;
        }

        String sql = "SELECT product_id, packsizes"
                + " FROM pricelistproducts"
                + " WHERE product_id"
                + " IN (" + DataBaseUtils.prepareListForInQuery(productIds) + ")"
                + " AND pricelist_id = ?";

        String[] args = { priceListId };

        Cursor cursor = dbw.rawQuery(sql, args);

        try {
            // Column indexes are looked up by name once, before the loop, and reused for every
            // row.
            int productIdIndex = cursor.getColumnIndex("product_id");
            int packSizesIndex = cursor.getColumnIndex("packsizes");

            if (cursor.moveToFirst()) {
                HashMap<String, List<PackSize>> products = new HashMap<>();
                do {
                    // Each row's packsizes JSON is parsed by
                    // AbsPriceListProduct.makePackSizesFromJson; products with no row get no key.
                    products.put(
                            cursor.getString(productIdIndex),
                            AbsPriceListProduct.makePackSizesFromJson(cursor.getString(packSizesIndex)));
                } while (cursor.moveToNext());

                return products;
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps packSizes to corresponding products
     *
     * @param products      List of products to map pack sizes information to
     * @param packSizesById HashMap key - product Ids, value - List of PackSizes for corresponding product
     */
    public <T extends AbsProduct> void mapProductsWithPackSizes(List<T> products, HashMap<String, List<PackSize>> packSizesById) {
        // Returns unchanged when either input is null or empty. Products are changed in place, and
        // one with no map entry or no pricelist product keeps its current pack sizes.
        if (products == null || products.size() == 0 || packSizesById == null || packSizesById.size() == 0) {
            return;
        }

        for (T product : products) {
            List<PackSize> packSizeList = packSizesById.get(product.getProductId());
            if (packSizeList != null) {
                AbsPriceListProduct priceListProduct = product.getPriceListProduct();
                if (priceListProduct != null) {
                    priceListProduct.setPackSizes(packSizeList);
                }
            }
        }
    }
}
