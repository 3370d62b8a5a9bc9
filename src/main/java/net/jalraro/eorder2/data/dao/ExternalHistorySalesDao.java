/*
 * Reads and writes sales history rows in the history_sales table of an SQLite database handed in
 * at construction, which is separate from the one the DbHelper gives the base class. Incoming
 * records are written either as plain inserts or merged into an existing row with the same sales
 * point, product and order date, using two statements compiled once and reused for every row. Two
 * maintenance methods derive per-product flags: max_date marks the rows with the latest invoice
 * date, and line_number numbers rows starting from the newest order date. Most read and catalog
 * checks filter on those columns, so their results reflect only the data present when the matching
 * maintenance method last ran for that sales point and product.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.HistorySalesCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.HistorySalesTable;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Besides the list insert required by InsertOrReplaceItems, it offers a merging write, keyed and
 * paged reads, and existence checks that decide whether the hardcoded misdeliver and offer
 * catalogs apply to a sales point or product.
 */
public class ExternalHistorySalesDao extends BaseDao implements HistorySalesTable, InsertOrReplaceItems<HistorySale> {

    /**
     * Times the two maintenance passes, findMaxInvoiceDates and findHistoryPositions, from start
     * to finish.
     */
    private static final SpeedLogger SPEED_LOGGER = new SpeedLogger(ExternalHistorySalesDao.class.getSimpleName(), false);
    private static final String LOG_TAG = ExternalHistorySalesDao.class.getSimpleName();

    /**
     * Every query and statement in this class runs on this handle. Several read methods return an
     * empty or null result when it is null instead of querying.
     */
    private final SQLiteDatabase externalDb;
    /**
     * Compiled once for the nine columns listed in the constructor. The bind indexes 1 to 9 in
     * insertOrReplace and insertOrUpdate follow that column order, so the array and both binding
     * blocks must change together.
     */
    private final SQLiteStatement insertStatement;
    /**
     * Parameters 1 to 6 are the SET values and 7 to 9 are the key (sales point, product, order
     * date). The bind indexes in update depend on this order.
     */
    private final SQLiteStatement updateStatement;

    public ExternalHistorySalesDao(final DbHelper dbHelper, SQLiteDatabase dataBase) {
        super(dbHelper);
        this.externalDb = dataBase;
        // Column positions are 1 salespoint_id, 2 order_date, 3 order_quantity, 4 price, 5
        // pricewithtaxes, 6 product_id, 7 invoice_date, 8 invoice_quantity, 9 client_stock.
        this.insertStatement = DataBaseUtils.makeInsertStatement(externalDb, "history_sales", new String[]{
                "salespoint_id", "order_date", "order_quantity", "price", "pricewithtaxes",
                "product_id", "invoice_date", "invoice_quantity", "client_stock"
        });

        // The WHERE clause matches on the same three columns that readHistorySale uses to look up
        // a row, so insertOrUpdate updates exactly the row it found.
        this.updateStatement = externalDb.compileStatement("UPDATE history_sales SET " +
                "order_quantity = ?, price = ?, pricewithtaxes = ?, " +
                "invoice_date = ?, invoice_quantity = ?, client_stock" +
                " = ? WHERE salespoint_id = ? AND product_id = ? AND order_date = ? ");
    }

    @Override
    public void insertOrReplace(List<HistorySale> items) {
        // Nothing is written when there are no items.
        if (Utils.isCollectionEmpty(items)) {
            return;
        }

        // Each item gets its own execute, and this method opens no transaction, so any batching
        // into one transaction has to come from the caller.
        for (HistorySale historySale : items) {
            // Needed because the statement is shared across items and calls. After clearBindings
            // every parameter is NULL again, so a null field on this item stores NULL instead of
            // the previous item's value.
            insertStatement.clearBindings();
            // An empty sales point id is left unbound and therefore stored as NULL, not as an
            // empty string. The same applies to the product id at position 6.
            if (!Utils.isStringEmpty(historySale.getSalesPointId())) {
                insertStatement.bindString(1, historySale.getSalesPointId());
            }
            if (historySale.getOrderDate() != null) {
                // Dates are stored as epoch milliseconds taken from getTime, which matches how
                // readHistorySale and the maintenance methods compare them.
                insertStatement.bindLong(2, historySale.getOrderDate().getTime());
            }
            if (historySale.getOrderQuantity() != null) {
                // Numeric fields are bound as the text of their toString value, not as SQLite
                // numbers.
                insertStatement.bindString(3, historySale.getOrderQuantity().toString());
            }
            if (historySale.getPrice() != null) {
                insertStatement.bindString(4, historySale.getPrice().toString());
            }
            if (historySale.getPriceWithTaxes() != null) {
                insertStatement.bindString(5, historySale.getPriceWithTaxes().toString());
            }
            if (!Utils.isStringEmpty(historySale.getProductId())) {
                insertStatement.bindString(6, historySale.getProductId());
            }
            if (historySale.getInvoiceDate() != null) {
                insertStatement.bindLong(7, historySale.getInvoiceDate().getTime());
            }
            if (historySale.getInvoiceQuantity() != null) {
                insertStatement.bindString(8, historySale.getInvoiceQuantity().toString());
            }
            if (historySale.getClientStock() != null) {
                insertStatement.bindString(9, historySale.getClientStock().toString());
            }
            // Runs the insert with whatever positions were bound. Unbound positions go in as NULL.
            insertStatement.execute();
        }
    }


    /**
     * For each record, reads the row with the same sales point, product and order date. If one
     * exists, the two are merged and the row is updated; otherwise the record is inserted exactly
     * as in insertOrReplace. The order date must be non-null because readHistorySale calls getTime
     * on it. Records later in the same collection see rows written by earlier ones, so two records
     * with the same key end up with their quantities added together.
     */
    public void insertOrUpdate(Collection<HistorySale> historySales) {
        if (Utils.isCollectionEmpty(historySales)) {
            return;
        }

        for (HistorySale historySale : historySales) {
            // One lookup query is run per record before it is written.
            HistorySale existingHistorySales = readHistorySale(historySale.getSalesPointId(), historySale.getProductId(), historySale.getOrderDate());
            if (existingHistorySales != null) {
                // Example: a stored order_quantity of 5 and an incoming 3 give a merged row with
                // 8, while the price becomes the incoming price whenever that price is non-null.
                existingHistorySales = updateHistorySalesObj(historySale, existingHistorySales);
                update(existingHistorySales);
            } else {
                // This binding block repeats insertOrReplace position for position, so a column
                // change has to be made in both places.
                insertStatement.clearBindings();
                if (!Utils.isStringEmpty(historySale.getSalesPointId())) {
                    insertStatement.bindString(1, historySale.getSalesPointId());
                }
                if (historySale.getOrderDate() != null) {
                    insertStatement.bindLong(2, historySale.getOrderDate().getTime());
                }
                if (historySale.getOrderQuantity() != null) {
                    insertStatement.bindString(3, historySale.getOrderQuantity().toString());
                }
                if (historySale.getPrice() != null) {
                    insertStatement.bindString(4, historySale.getPrice().toString());
                }
                if (historySale.getPriceWithTaxes() != null) {
                    insertStatement.bindString(5, historySale.getPriceWithTaxes().toString());
                }
                if (!Utils.isStringEmpty(historySale.getProductId())) {
                    insertStatement.bindString(6, historySale.getProductId());
                }
                if (historySale.getInvoiceDate() != null) {
                    insertStatement.bindLong(7, historySale.getInvoiceDate().getTime());
                }
                if (historySale.getInvoiceQuantity() != null) {
                    insertStatement.bindString(8, historySale.getInvoiceQuantity().toString());
                }
                if (historySale.getClientStock() != null) {
                    insertStatement.bindString(9, historySale.getClientStock().toString());
                }
                insertStatement.execute();
            }
        }
    }

    /**
     * Builds the merged record. Order and invoice quantities are added to the stored values, or
     * taken as-is when the stored value is null. Price, price with taxes, invoice date and client
     * stock are replaced by the incoming value. Any incoming null leaves the stored field
     * unchanged. Example: stored invoice_quantity null and incoming 4 gives 4; stored 2 and
     * incoming 4 gives 6. The key fields stay those of the stored row.
     */
    private HistorySale updateHistorySalesObj(HistorySale newHistorySales, HistorySale existingHistorySale) {
        HistorySale resultHistorySale = existingHistorySale.clone();
        if (newHistorySales.getOrderQuantity() != null) {
            if (resultHistorySale.getOrderQuantity() != null) {
                resultHistorySale.setOrderQuantity(resultHistorySale.getOrderQuantity().add(newHistorySales.getOrderQuantity()));
            } else {
                resultHistorySale.setOrderQuantity(newHistorySales.getOrderQuantity());
            }
        }
        if (newHistorySales.getPrice() != null) {
            resultHistorySale.setPrice(newHistorySales.getPrice());
        }
        if (newHistorySales.getPriceWithTaxes() != null) {
            resultHistorySale.setPriceWithTaxes(newHistorySales.getPriceWithTaxes());
        }
        if (newHistorySales.getInvoiceDate() != null) {
            resultHistorySale.setInvoiceDate(newHistorySales.getInvoiceDate());
        }
        if (newHistorySales.getInvoiceQuantity() != null) {
            if (resultHistorySale.getInvoiceQuantity() != null) {
                resultHistorySale.setInvoiceQuantity(resultHistorySale.getInvoiceQuantity().add(newHistorySales.getInvoiceQuantity()));
            } else {
                resultHistorySale.setInvoiceQuantity(newHistorySales.getInvoiceQuantity());
            }
        }
        if (newHistorySales.getClientStock() != null) {
            resultHistorySale.setClientStock(newHistorySales.getClientStock());
        }
        return resultHistorySale;
    }

    /**
     * Overwrites all six value columns of the row matching the record's sales point, product and
     * order date. Because clearBindings resets every parameter, a null field writes NULL over the
     * stored value, so callers should pass a fully merged record, as insertOrUpdate does. The
     * three key fields must be non-null, since bindString rejects null and getTime is called on
     * the order date.
     */
    public void update(HistorySale historySales) {
        updateStatement.clearBindings();
        if (historySales.getOrderQuantity() != null) {
            updateStatement.bindString(1, historySales.getOrderQuantity().toString());
        }
        if (historySales.getPrice() != null) {
            updateStatement.bindString(2, historySales.getPrice().toString());
        }
        if (historySales.getPriceWithTaxes() != null) {
            updateStatement.bindString(3, historySales.getPriceWithTaxes().toString());
        }
        if (historySales.getInvoiceDate() != null) {
            updateStatement.bindLong(4, historySales.getInvoiceDate().getTime());
        }
        if (historySales.getInvoiceQuantity() != null) {
            updateStatement.bindString(5, historySales.getInvoiceQuantity().toString());
        }
        if (historySales.getClientStock() != null) {
            updateStatement.bindString(6, historySales.getClientStock().toString());
        }
        // The key comes from the record itself. A record whose key matches no row updates nothing
        // and raises no error.
        updateStatement.bindString(7, historySales.getSalesPointId());
        updateStatement.bindString(8, historySales.getProductId());
        updateStatement.bindLong(9, historySales.getOrderDate().getTime());
        updateStatement.execute();
    }

    /**
     * Returns the first row with this exact key, with all nine fields filled, or null when there
     * is none. The order date is passed as its millisecond value in text form, because rawQuery
     * only takes string arguments. The sales point and product ids must be non-null, since Android
     * does not accept null selection arguments.
     */
    public HistorySale readHistorySale(String salesPointId, String productId, Date orderDate) {
        final Cursor cursor = externalDb.rawQuery("SELECT * FROM history_sales WHERE salespoint_id = ? AND product_id = ? AND order_date = ? LIMIT 1", new String[]{
                salesPointId,
                productId,
                orderDate.getTime() + ""
        });

        final HistorySalesCursorWrapper historySalesCursor = new HistorySalesCursorWrapper(cursor);
        try {
            if (historySalesCursor.moveToFirst()) {
                HistorySale historySale = new HistorySale();
                historySale.setPriceWithTaxes(historySalesCursor.getiPriceWithTaxes());
                historySale.setPrice(historySalesCursor.getPrice());
                historySale.setProductId(historySalesCursor.getProductId());
                historySale.setClientStock(historySalesCursor.getClientStock());
                historySale.setOrderDate(historySalesCursor.getOrderDate());
                historySale.setInvoiceDate(historySalesCursor.getInvoiceDate());
                historySale.setInvoiceQuantity(historySalesCursor.getInvoiceQuantity());
                historySale.setOrderQuantity(historySalesCursor.getOrderQuantity());
                historySale.setSalesPointId(historySalesCursor.getSalesPointId());
                return historySale;
            }
            // The finally block still closes the cursor on this path and on the return above.
            return null;
        } finally {
            historySalesCursor.close();
        }
    }

    /**
     * Returns null for an empty sales point id. Otherwise collects product_id from the sales
     * point's rows flagged max_date = 1, formatted from column 0 by getIdsForInFunction. A product
     * whose history rows all have a NULL invoice date never carries the flag and is left out.
     */
    public String readHistorySalesProductIds(String salesPointId) {
        if (Utils.isStringEmpty(salesPointId)) {
            return null;
        }

        final Cursor cursor = externalDb.rawQuery("SELECT product_id FROM history_sales WHERE max_date = 1 AND salespoint_id = ? ", new String[]{
                salesPointId,
        });

        final CustomCursorWrapper historySalesCursor = new CustomCursorWrapper(cursor);
        try {
            return historySalesCursor.getIdsForInFunction(0, String.class);
        } finally {
            historySalesCursor.close();
        }
    }

    /**
     * Returns true only when the pair has a row flagged max_date = 1. The flag is set only by
     * findMaxInvoiceDates and only on rows with a non-null invoice date, so history rows without
     * an invoice date do not count. Returns false without querying when either id is empty.
     */
    public boolean isHistorySaleExists(String salesPointId, String productId) {
        if (Utils.isAnyStringsEmpty(salesPointId, productId)) {
            return false;
        }

        final Cursor cursor = externalDb.rawQuery("SELECT rowid FROM history_sales WHERE max_date = 1 AND salespoint_id = ? AND product_id = ?", new String[]{
                salesPointId, productId
        });

        try {
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Groups, per product, the rows whose line_number runs from 1 to countRecords, meaning the
     * newest orders as numbered by findHistoryPositions. Each list is sorted by line_number, so
     * index 0 is the latest order. Example: with countRecords 3, a product with five orders gets a
     * list of three entries. Products without matching rows are missing from the map, and the
     * returned HistorySale objects carry no product or sales point id because the map key holds
     * the product.
     */
    public HashMap<String, List<HistorySale>> readLastHistorySaleRecordsForProducts(final List<String> productIds, final String salesPointId, final int countRecords) {

        HashMap<String, List<HistorySale>> resultMap = new HashMap<>();

        // A non-positive count or an empty id list returns an empty map, never null.
        if (countRecords <= 0 || Utils.isCollectionEmpty(productIds)) {
            return resultMap;
        }

        // Product ids are written into the SQL text as an IN list, not bound as parameters. Only
        // the sales point and the count are bound, in that order.
        String sqlIds = DataBaseUtils.prepareListForInQuery(productIds);
        String[] whereArgs = new String[]{
                salesPointId,
                "" + countRecords
        };

        final String[] historySalesColumns = new String[]{
                "product_id",
                "order_date",
                "order_quantity",
                "price",
                "pricewithtaxes",
                "invoice_date",
                "invoice_quantity",
                "client_stock"
        };

        String queryString = "SELECT " + TextUtils.join(",", historySalesColumns) + " FROM history_sales" +
                " WHERE salespoint_id = ?" +
                " AND product_id IN (" + sqlIds + ")" +
                " AND line_number <= ?" +
                " ORDER BY line_number";

        // Logs the full query, including the inlined product ids.
        MLog.d(LOG_TAG, queryString);

        final Cursor cursor = externalDb.rawQuery(queryString, whereArgs);

        final HistorySalesCursorWrapper historySalesCursor = new HistorySalesCursorWrapper(cursor);
        try {
            if (historySalesCursor.moveToFirst()) {
                do {
                    String productId = historySalesCursor.getProductId();
                    // The first row of a product creates its list. Rows arrive sorted by
                    // line_number, so every list stays in that order.
                    List<HistorySale> historySales = resultMap.get(productId);
                    if (historySales == null) {
                        historySales = new ArrayList<>();
                        resultMap.put(productId, historySales);
                    }

                    HistorySale historySale = new HistorySale();
                    historySale.setOrderDate(historySalesCursor.getOrderDate());
                    historySale.setOrderQuantity(historySalesCursor.getOrderQuantity());
                    historySale.setInvoiceDate(historySalesCursor.getInvoiceDate());
                    historySale.setInvoiceQuantity(historySalesCursor.getInvoiceQuantity());
                    historySale.setClientStock(historySalesCursor.getClientStock());
                    historySale.setPrice(historySalesCursor.getPrice());
                    historySale.setPriceWithTaxes(historySalesCursor.getiPriceWithTaxes());

                    historySales.add(historySale);

                } while (historySalesCursor.moveToNext());
            }
        } finally {
            historySalesCursor.close();
        }

        return resultMap;
    }

    /**
     * Picks, per product, the row flagged max_date = 1, which findMaxInvoiceDates sets on the
     * latest invoice date.
     */
    public HashMap<String, HistorySale> readLastInvoiceDateHistorySalesForProducts(List<String> productIds, String salesPointId) {
        return readLastHistorySalesByFilterColumnForProducts(productIds, salesPointId, "max_date");
    }

    /**
     * Picks, per product, the row with line_number = 1, which findHistoryPositions gives to the
     * newest order date.
     */
    public HashMap<String, HistorySale> readLastOrderDateHistorySalesForProducts(List<String> productIds, String salesPointId) {
        return readLastHistorySalesByFilterColumnForProducts(productIds, salesPointId, "line_number");
    }

    /**
     * Returns one record per product whose row has filterColumn = 1. The result is an empty map,
     * never null, when the database is missing, the ids or sales point are empty, or no row
     * matches. filterColumn is concatenated into the SQL, and it only comes from the two fixed
     * column names passed by the methods above. If several rows of one product carry the flag, for
     * example two orders sharing the latest invoice date, the row read last replaces the earlier
     * one in the map, and the query sets no row order.
     */
    private HashMap<String, HistorySale> readLastHistorySalesByFilterColumnForProducts(final List<String> productIds, final String salesPointId, String filterColumn) {
        if (externalDb == null || productIds == null || productIds.size() == 0 || salesPointId == null || salesPointId.isEmpty()) {
            return new HashMap<>(0);
        }

        String sqlIds = DataBaseUtils.prepareListForInQuery(productIds);
        String[] whereArgs = new String[]{
                salesPointId
        };

        final String[] historySalesColumns = new String[]{
                "product_id",
                "order_date",
                "order_quantity",
                "price",
                "pricewithtaxes",
                "invoice_date",
                "invoice_quantity",
                "client_stock"
        };

        String queryString = "SELECT " + TextUtils.join(", ", historySalesColumns) + " FROM history_sales" +
                " WHERE salespoint_id = ?" +
                " AND product_id IN (" + sqlIds + ")" +
                " AND " + filterColumn + "=1";
        Log.i("eorder", queryString);
        final Cursor cursor = externalDb.rawQuery(queryString, whereArgs);

        final HistorySalesCursorWrapper historySalesCursor = new HistorySalesCursorWrapper(cursor);

        try {
            if (historySalesCursor.moveToFirst()) {
                HashMap<String, HistorySale> historySalesMap = new HashMap<>();
                do {
                    HistorySale historySale = new HistorySale();
                    historySale.setOrderDate(historySalesCursor.getOrderDate());
                    historySale.setOrderQuantity(historySalesCursor.getOrderQuantity());
                    historySale.setInvoiceDate(historySalesCursor.getInvoiceDate());
                    historySale.setInvoiceQuantity(historySalesCursor.getInvoiceQuantity());
                    historySale.setClientStock(historySalesCursor.getClientStock());
                    historySale.setPrice(historySalesCursor.getPrice());
                    historySale.setPriceWithTaxes(historySalesCursor.getiPriceWithTaxes());

                    // The product id is used only as the key and is not set on the HistorySale
                    // object.
                    historySalesMap.put(historySalesCursor.getProductId(), historySale);

                } while (historySalesCursor.moveToNext());

                return historySalesMap;
            }
            return new HashMap<>(0);
        } finally {
            historySalesCursor.close();
        }
    }

    /**
     * Pages through one product's history at one sales point, newest order date first. offset and
     * limit are unboxed, so both must be non-null. A value of zero or less disables the offset or
     * the limit. Example: offset 20 and limit 10 return the 21st to 30th newest rows. Returns
     * null, not an empty list, when the database is missing or no row matches.
     */
    public List<HistorySale> readHistorySales(String productId, String salesPointId, Long offset, Long limit) {
        if (externalDb == null) {
            return null;
        }

        final boolean useOffset = (offset > 0);
        final boolean useLimit = (limit > 0);

        if (!useLimit) {
            // In SQLite a negative LIMIT means no upper bound.
            limit = -1L;
        }

        final String[] historySalesColumns = new String[]{
                "order_date",
                "order_quantity",
                "price",
                "pricewithtaxes",
                "invoice_date",
                "invoice_quantity",
                "client_stock"
        };

        StringBuilder queryStringBuilder = new StringBuilder("SELECT ").append(TextUtils.join(", ", historySalesColumns))
                .append(" FROM history_sales")
                .append(" WHERE salespoint_id= ?")
                .append(" AND product_id= ?")
                .append(" ORDER BY order_date DESC ");
        // LIMIT is always written because SQLite accepts OFFSET only after a LIMIT clause. That is
        // why a disabled limit becomes LIMIT -1 instead of being left out.
        queryStringBuilder.append(" LIMIT ").append(limit).append(" ");
        if (useOffset) {
            queryStringBuilder.append(" OFFSET ").append(offset).append(" ");
        }

        Log.i("eorder", queryStringBuilder.toString());

        String[] args = new String[]{
                salesPointId, productId
        };
        final Cursor cursor = externalDb.rawQuery(queryStringBuilder.toString(), args);

        final HistorySalesCursorWrapper historySalesCursor = new HistorySalesCursorWrapper(cursor);

        try {
            if (historySalesCursor.moveToFirst()) {
                List<HistorySale> historySales = new ArrayList<>();
                do {
                    HistorySale historySale = new HistorySale();

                    historySale.setOrderDate(historySalesCursor.getOrderDate());
                    historySale.setOrderQuantity(historySalesCursor.getOrderQuantity());
                    historySale.setInvoiceDate(historySalesCursor.getInvoiceDate());
                    historySale.setInvoiceQuantity(historySalesCursor.getInvoiceQuantity());
                    historySale.setClientStock(historySalesCursor.getClientStock());
                    historySale.setPrice(historySalesCursor.getPrice());
                    historySale.setPriceWithTaxes(historySalesCursor.getiPriceWithTaxes());

                    historySales.add(historySale);
                } while (historySalesCursor.moveToNext());

                return historySales;
            }
            return null;
        } finally {
            historySalesCursor.close();
        }
    }

    /**
     * Sums invoice_quantity over every history row of the pair, whatever their max_date or
     * line_number. Returns zero when the database is missing.
     */
    public BigDecimal getHistoryProductInvoiceQuantitySUM(String salesPointId, String productId) {
        if (externalDb == null) {
            return BigDecimal.ZERO;
        }

        String queryString = "SELECT SUM(invoice_quantity) AS quantitySum FROM history_sales" +
                " WHERE salespoint_id = ?" +
                " AND product_id = ?";

        final String[] args = new String[]{
                salesPointId,
                productId
        };

        Cursor cursor = externalDb.rawQuery(queryString, args);

        try {
            if (cursor.moveToFirst()) {
                // The sum is read as text and parsed into a BigDecimal.
                int columnIndex = cursor.getColumnIndexOrThrow("quantitySum");
                // SUM gives NULL when no row matches, and that is read as 0.
                String quantitySum = cursor.getString(columnIndex);
                return quantitySum == null ? BigDecimal.ZERO : new BigDecimal(quantitySum);
            }
            return BigDecimal.ZERO;
        } finally {
            cursor.close();
        }
    }

    /**
     * Возвращаем каталог недопоставок
     */
    public Catalog readMisdeliverCatalog(String salesPointId, String productId, BigDecimal percentError) {
        // Returns the hardcoded misdeliver catalog when the pair's row flagged max_date = 1 shows
        // fewer units invoiced than ordered, and null otherwise.
        Catalog catalog = null;
        List<String> args = new ArrayList<>();
        args.add(salesPointId);
        args.add(productId);
        String whereErrorPercent = "";
        // A positive percentError allows for that share of the invoiced amount. Example: invoiced
        // 100, percent 5 gives 100 + 5 = 105, so an order of 104 does not count and an order of
        // 106 does. A null or non-positive percent falls back to the strict comparison below.
        if (percentError != null && percentError.compareTo(BigDecimal.ZERO) > 0) {
            // The percentage is inlined as its BigDecimal text. Dividing by 100.0 keeps the
            // arithmetic in floating point even when invoice_quantity is an integer.
            whereErrorPercent = " AND (invoice_quantity / 100.0)  * " + percentError.toString() + " + invoice_quantity < order_quantity ";
        } else {
            whereErrorPercent = " AND invoice_quantity < order_quantity ";
        }
        String sqlMisdeliver = "SELECT 1 FROM history_sales" +
                " WHERE salespoint_id = ?" +
                " AND product_id = ?" +
                " AND max_date = 1 " +
                whereErrorPercent;

        Cursor cursor = externalDb.rawQuery(sqlMisdeliver, args.toArray(new String[args.size()]));
        try {
            if (cursor.moveToFirst()) {
                catalog = HardcodedCatalogsManager.getCatalogMisdelivers();
            }
        } finally {
            cursor.close();
        }
        return catalog;
    }

    /**
     * Returns the hardcoded offers catalog when the pair's row flagged max_date = 1 has an order
     * date older than now minus a threshold, and null otherwise. The threshold is the product's
     * offervalue for this price list from offerafterpurchasedays, or diffDaysOffer days in
     * milliseconds when no such row exists, because of the LEFT JOIN and ifnull. offervalue is
     * subtracted as-is from the current time in milliseconds.
     */
    public Catalog readOfferCatalog(String salesPointId, String priceListId, String productId, int diffDaysOffer) {
        Catalog offer = null;
        // The current time is taken once and written into the SQL as a literal number of
        // milliseconds.
        Date curDate = new Date();
        List<String> args = new ArrayList<>();
        // The day count is multiplied by long literals, so the product is computed in long
        // arithmetic. Example: 30 days gives 2,592,000,000 ms, which is above Integer.MAX_VALUE
        // and would overflow as an int.
        String SQL_GET_OFFER_PRODUCTS =
                "SELECT 1" +
                        " FROM history_sales hs" +
                        " LEFT JOIN offerafterpurchasedays o " +
                        "ON (o.productid = hs.product_id" +
                        " AND o.pricelistid = ?)" +
                        " WHERE hs.salespoint_id = ?" +
                        " AND hs.product_id = ?" +
                        " AND hs.max_date = 1" +
                        " AND hs.order_date < " + curDate.getTime() + " - ifnull(o.offervalue," + diffDaysOffer * 24L * 60L * 60L * 1000L + ")" +
                        " LIMIT 1";


        // The order matches the placeholders: the price list in the join condition first, then the
        // sales point and the product in WHERE.
        args.add(priceListId);
        args.add(salesPointId);
        args.add(productId);

        Cursor cursor = externalDb.rawQuery(SQL_GET_OFFER_PRODUCTS, args.toArray(new String[args.size()]));
        try {
            if (cursor.moveToFirst()) {
                offer = HardcodedCatalogsManager.getCatalogOffers();
            }
        } finally {
            cursor.close();
        }
        return offer;
    }

    /**
     * Same age test as readOfferCatalog, but over any product of the sales point. It answers true
     * as soon as one flagged row is old enough, and LIMIT 1 stops the search there.
     */
    public boolean isOfferCatalog(String salesPointId, String priceListId, int diffDaysOffer) {
        Date curDate = new Date();
        String where_DiffDays = " AND hs.order_date < " + curDate.getTime() + " - ifnull(o.offervalue," + diffDaysOffer * 24L * 60L * 60L * 1000L + ")" +
                " LIMIT 1 ";
        String SQL_GET_OFFER_PRODUCTS = "SELECT 1 FROM history_sales hs" +
                " LEFT JOIN offerafterpurchasedays o ON (o.productid = hs.product_id" +
                " AND o.pricelistid = ? )" +
                " WHERE hs.salespoint_id = ? AND hs.max_date = 1" + where_DiffDays;

        Cursor cursor = externalDb.rawQuery(SQL_GET_OFFER_PRODUCTS, new String[]{
                priceListId,
                salesPointId
        });
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reports whether any flagged row of the sales point has invoice_quantity below
     * order_quantity. It always uses the strict comparison, with none of the percentage tolerance
     * that readMisdeliverCatalog can apply.
     */
    public boolean isMisdeliverCatalog(String salesPointId) {
        String SQL_EXISTS_MISDELIVER_PRODUCTS = "SELECT 1 FROM history_sales " +
                "WHERE salespoint_id = ? AND max_date = 1 AND invoice_quantity < order_quantity ";

        Cursor cursor = externalDb.rawQuery(SQL_EXISTS_MISDELIVER_PRODUCTS, new String[]{salesPointId});
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists distinct products of the sales point whose flagged row passes the same order-date age
     * test as readOfferCatalog. The first placeholder is o.pricelistid, and salespointType is
     * bound to it. A null or empty productIds applies no product filter. Returns an empty list
     * when nothing matches.
     */
    public List<String> readOfferCatalogProductIds(String salesPointId, String salespointType, int diffDaysOffer, List<String> productIds) {
        Date curDate = new Date();
        String SQL_GET_OFFER_PRODUCTS_CONDITION = " AND hs.order_date" +
                " < " + curDate.getTime() + " - ifnull(o.offervalue, " + diffDaysOffer * 24L * 60L * 60L * 1000L + ") ";
        StringBuilder sqlOfferProducts = new StringBuilder("SELECT DISTINCT hs.product_id FROM history_sales")
                .append(" hs LEFT JOIN offerafterpurchasedays")
                .append(" o ON (o.productid = hs.product_id")
                .append(" AND o.pricelistid = ?)")
                .append(" WHERE hs.salespoint_id = ? AND hs.max_date = 1")
                .append(SQL_GET_OFFER_PRODUCTS_CONDITION);
        if (!CollectionUtils.isEmpty(productIds)) {
            // The age condition ends with a space, so appending AND directly still yields valid
            // SQL.
            sqlOfferProducts.append("AND hs.product_id IN (");
            sqlOfferProducts.append(DataBaseUtils.prepareListForInQuery(productIds)).append(") ");
        }

        CustomCursorWrapper cursor = new CustomCursorWrapper(externalDb.rawQuery(sqlOfferProducts.toString(), new String[]{salespointType, salesPointId}));
        try {
            List<String> offerProductIds;
            if (cursor.moveToFirst()) {
                offerProductIds = cursor.getList(0);
                return offerProductIds;
            }
        } finally {
            cursor.close();
        }

        return new ArrayList<>(0);
    }

    /**
     * Lists distinct products of the sales point whose flagged row has invoice_quantity below
     * order_quantity, using the strict comparison without any tolerance. It is optionally limited
     * to productIds and returns an empty list when nothing matches.
     */
    public List<String> readMisdeliverCatalogProductIds(String salesPointId, List<String> productIds) {
        StringBuilder SQL_GET_MISDELIVER_PRODUCTS_CONDITION = new StringBuilder("SELECT DISTINCT product_id FROM history_sales")
                .append(" WHERE salespoint_id= ?")
                .append(" AND max_date = 1")
                .append(" AND invoice_quantity < order_quantity");
        if (!CollectionUtils.isEmpty(productIds)) {
            SQL_GET_MISDELIVER_PRODUCTS_CONDITION.append(" AND product_id IN (");
            SQL_GET_MISDELIVER_PRODUCTS_CONDITION.append(DataBaseUtils.prepareListForInQuery(productIds)).append(") ");
        }
        CustomCursorWrapper cursor = new CustomCursorWrapper(externalDb.rawQuery(SQL_GET_MISDELIVER_PRODUCTS_CONDITION.toString(), new String[]{salesPointId}));
        try {
            List<String> misdeliverProductIds;
            if (cursor.moveToFirst()) {
                misdeliverProductIds = cursor.getList(0);
                return misdeliverProductIds;
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(0);
    }

    /**
     * Найти для товаров адреса доставки, которые уже есть в истории, последние (максимальные) даты поставки (invoice_date). Этим записям в истории поставить признак max_date = 1.
     */
    public void findMaxInvoiceDates(String salesPointId, Collection<String> productIds) {
        // Clears max_date for every listed product, then finds each product's largest non-null
        // invoice date and flags every row with that date. All three steps run in one transaction,
        // so any exception before setTransactionSuccessful rolls back and leaves the old flags in
        // place. Several rows sharing the latest invoice date are all flagged, and a product with
        // only NULL invoice dates ends with no flagged row.
        SPEED_LOGGER.start("findMaxInvoiceDates");
        // This local statement hides the field of the same name. It is compiled for each call and
        // closed in the finally block.
        SQLiteStatement updateStatement = externalDb.compileStatement("UPDATE history_sales SET max_date = 1 " +
                "WHERE salespoint_id = ? AND product_id = ? AND invoice_date = ? ");
        externalDb.beginTransactionNonExclusive();
        try {
            String sqlIds = DataBaseUtils.prepareListForInQuery(productIds);
            // The reset must come before the flagging, or rows holding an older maximum would keep
            // their flag after a later invoice date arrives.
            externalDb.execSQL("UPDATE history_sales SET max_date = 0 " +
                    "WHERE salespoint_id = ? AND product_id IN (" + sqlIds + ")", new String[]{salesPointId});
            String sql = "SELECT product_id, MAX(invoice_date) AS invoice_date FROM history_sales" +
                    " WHERE salespoint_id = ? AND product_id IN (" + sqlIds + ") AND invoice_date IS NOT NULL" +
                    " GROUP BY product_id ";
            Cursor cursor = externalDb.rawQuery(sql, new String[]{salesPointId});
            try {
                int indexProductId = cursor.getColumnIndex("product_id");
                int indexInvoiceDate = cursor.getColumnIndex("invoice_date");
                if (cursor.moveToFirst()) {
                    do {
                        updateStatement.clearBindings();
                        updateStatement.bindString(1, salesPointId);
                        String productId = cursor.getString(indexProductId);
                        updateStatement.bindString(2, productId);
                        // MAX returns the stored millisecond value. Binding it back matches the
                        // flagged rows by exact equality on invoice_date.
                        long invoiceDate = cursor.getLong(indexInvoiceDate);
                        updateStatement.bindLong(3, invoiceDate);
                        updateStatement.execute();
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            // Without this call, endTransaction below discards every change made by this pass.
            externalDb.setTransactionSuccessful();
        } finally {
            externalDb.endTransaction();
            updateStatement.close();
            SPEED_LOGGER.finish("findMaxInvoiceDates");
        }
    }

    /**
     * Проставляет line_number: порядковый номер записи истории для каждого товара адреса доставки,
     * начиная с 1 для самой поздней order_date.
     */
    public void findHistoryPositions(String salesPointId, Collection<String> productIds) {
        // Walks the sales point's rows sorted by product and then newest order date first, and
        // writes a running number that restarts at 1 for each product. Example: product A with
        // orders on three dates gets 3, 2, 1 in date order, oldest to newest, and product B then
        // starts again at 1. Each row is updated through its order date, so two rows of one
        // product with the same date both end with the higher number. Rows of unlisted products
        // keep their old line_number.
        SPEED_LOGGER.start("findHistoryPositions");
        SQLiteStatement updateStatement = externalDb.compileStatement("UPDATE history_sales SET line_number = ? WHERE " +
                "salespoint_id = ? AND product_id = ? AND order_date = ? ");
        externalDb.beginTransactionNonExclusive();
        try {
            String sqlIds = DataBaseUtils.prepareListForInQuery(productIds);
            String sql = "SELECT product_id, order_date FROM history_sales" +
                    " WHERE salespoint_id = ? AND product_id IN (" + sqlIds + ") ORDER BY product_id, order_date DESC ";
            Cursor cursor = externalDb.rawQuery(sql, new String[]{salesPointId});
            try {
                int indexProductId = cursor.getColumnIndex("product_id");
                int indexOrderDate = cursor.getColumnIndex("order_date");
                if (cursor.moveToFirst()) {
                    String previousProductId = "";
                    int sequence = 1;

                    do {
                        String productId = cursor.getString(indexProductId);

                        // Rows of one product are adjacent because of the ORDER BY, so a change of
                        // id marks the start of the next product's numbering.
                        if (!previousProductId.equals(productId)) {
                            previousProductId = productId;
                            sequence = 1;
                        }

                        updateStatement.clearBindings();
                        updateStatement.bindLong(1, sequence);
                        updateStatement.bindString(2, salesPointId);
                        updateStatement.bindString(3, productId);
                        long orderDate = cursor.getLong(indexOrderDate);
                        updateStatement.bindLong(4, orderDate);
                        // One UPDATE runs per history row, all inside the transaction opened
                        // above.
                        updateStatement.execute();

                        sequence++;

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            // Marks the numbering as complete. If an exception skips this call, endTransaction
            // rolls back every line_number written in this pass.
            externalDb.setTransactionSuccessful();
        } finally {
            externalDb.endTransaction();
            updateStatement.close();
            SPEED_LOGGER.finish("findHistoryPositions");
        }
    }
}
