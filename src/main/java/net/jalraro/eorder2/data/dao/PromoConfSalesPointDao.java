/*
 * Manages promoconfsalespoints, rows that tie a promotion to a sales point with an optional
 * discount and shop price. Every insert funnels through createPromoConfSalesPointsForPromotionId,
 * which binds the one reused insert statement per item; the single-item and list helpers wrap
 * items into it. createPromoConfSalesPointsFromOrder rebuilds these rows from a sent order's
 * promoted products inside a transaction, replacing each promotion and sales point pair before
 * inserting it. Reads return discount and sales point id per promotion.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.PromoConfSalesPointCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PromoConfSalesPointTable;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoConfSalesPointDao extends BaseDao implements PromoConfSalesPointTable {
    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY
            = "DELETE FROM promoconfsalespoints WHERE promotion_id IN (%s)";
    /**
     * Compiled into a statement in the constructor; delete(promotionId) binds its single
     * parameter.
     */
    private final String DELETE_BY_PROMOTION_ID_STATEMENT_QUERY = "DELETE FROM promoconfsalespoints WHERE promotion_id = ? ";
    private final String DELETE_BY_PROMOTION_ID_AND_SALESPOINT_ID_STATEMENT_QUERY = "DELETE FROM promoconfsalespoints WHERE "
            + "promotion_id = ? "
            + "AND salespoint_id = ? ";

    private final SQLiteStatement insertStatement;
    private final SQLiteStatement deleteByPromotionIdStatement;
    private final SQLiteStatement deleteByPromotionIdAndSalesPointIdStatement;


    public PromoConfSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        deleteByPromotionIdStatement = dbw.compileStatement(DELETE_BY_PROMOTION_ID_STATEMENT_QUERY);
        deleteByPromotionIdAndSalesPointIdStatement = dbw.compileStatement(DELETE_BY_PROMOTION_ID_AND_SALESPOINT_ID_STATEMENT_QUERY);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promoconfsalespoints", COLUMNS);
    }

    public void createPromoConfSalesPointsForPromotionId(String promotionId, List<PromoConfSalesPoint> salesPoints) {
        // Returns with nothing written when the promotion id or the list is empty, so every item
        // in the list gets the same promotion id.
        if (Utils.isStringEmpty(promotionId) || Utils.isCollectionEmpty(salesPoints)) {
            return;
        }

        for (PromoConfSalesPoint salesPoint : salesPoints) {
            insertStatement.clearBindings();

            insertStatement.bindString(1, promotionId);
            insertStatement.bindString(2, salesPoint.getSalesPointId());
            // Discount and shop price are stored in their string form when present; clearBindings
            // above leaves a missing one NULL rather than the previous item's value.
            if (salesPoint.getDiscount() != null) {
                insertStatement.bindString(3, salesPoint.getDiscount().toString());
            }
            if (salesPoint.getShopPrice() != null) {
                insertStatement.bindString(4, salesPoint.getShopPrice().toString());
            }

            insertStatement.execute();
        }
    }

    /**
     * Wraps one item in a list and takes the promotion id from the item itself, so an item whose
     * promotion id is empty is not written.
     */
    public void createPromoConfSalesPoint(PromoConfSalesPoint salesPoint) {
        final List<PromoConfSalesPoint> resultList = new ArrayList<>(1);

        resultList.add(salesPoint);

        createPromoConfSalesPointsForPromotionId(salesPoint.getPromotionId(), resultList);
    }

    public void deletePromoConfSalesPointsForPromotionIds(final List<String> promotionIds) {
        if (Utils.isCollectionEmpty(promotionIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, DataBaseUtils.prepareListForInQuery(promotionIds));
        dbw.execSQL(query);
    }


    public void createPromoConfSalesPointsFromOrder(final String documentId) {
        try {
            dbw.beginTransactionNonExclusive();

            // Selects, for the order with this unique id and only while it is in SENT state, each
            // ordered product's sales point, active promotion and product discount, limited to
            // promotions of type '2' or '4'. An order not in SENT state yields no rows and nothing
            // changes.
            Cursor cursor = dbw.rawQuery("" +

                            "SELECT o.salespoint_id, p.promotion_id, op.product_discount AS discount FROM orders o " +
                            "INNER JOIN order_order_product oop ON (o.unique_id=oop.document_id) " +
                            "INNER JOIN order_product op ON (oop.order_product_id=op.order_product_id) " +
                            "INNER JOIN promotions p ON (op.active_promotion_id=p.promotion_id) " +
                            "WHERE o.unique_id = ? AND p.promotion_type IN ('2','4') AND o.state= ?",

                    new String[]{documentId, Order.State.SENT.toString()});

            CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);

            // Column indexes are looked up once by alias before the loop; getColumnIndexOrThrow
            // throws if the query's column list no longer has them.
            final int promotionIdColumnIndex = wrapper.getColumnIndexOrThrow("promotion_id");
            final int salespointIdColumnIndex = wrapper.getColumnIndexOrThrow("salespoint_id");
            final int discountColumnIndex = wrapper.getColumnIndexOrThrow("discount");

            try {
                if (wrapper.moveToFirst()) {
                    do {
                        PromoConfSalesPoint item = new PromoConfSalesPoint();

                        item.setPromotionId(wrapper.getString(promotionIdColumnIndex));
                        item.setSalesPointId(wrapper.getString(salespointIdColumnIndex));
                        item.setDiscount(wrapper.getBigDecimal(discountColumnIndex));

                        // Deleting the pair first means a promotion and sales point seen again
                        // keeps only the latest row; when several products share a promotion, the
                        // last one's discount wins. Shop price is never set here, so it is stored
                        // as NULL.
                        delete(item.getPromotionId(), item.getSalesPointId());
                        createPromoConfSalesPoint(item);
                    } while (wrapper.moveToNext());
                }
            } finally {
                wrapper.close();
            }

            // Only reached when every row was handled; any exception leaves the transaction
            // unmarked, so endTransaction rolls it all back.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }


    /**
     * A non-empty promotionId overwrites each item's own id before insert, changing the caller's
     * objects; with a null or empty one each item keeps its own id. A null list does nothing.
     */
    public void create(List<PromoConfSalesPoint> promotionConfSalesPoints, String promotionId) {
        if (promotionConfSalesPoints != null) {
            if (promotionId != null && promotionId.length() > 0) {
                for (PromoConfSalesPoint item : promotionConfSalesPoints) {
                    item.setPromotionId(promotionId);
                    createPromoConfSalesPoint(item);
                }
            } else {
                for (PromoConfSalesPoint item : promotionConfSalesPoints) {
                    createPromoConfSalesPoint(item);
                }
            }
        }
    }

    /**
     * Binds, runs, then clears, so the shared statement holds no argument between calls.
     */
    public void delete(String promotionId) {
        deleteByPromotionIdStatement.bindString(1, promotionId);
        deleteByPromotionIdStatement.execute();
        deleteByPromotionIdStatement.clearBindings();
    }

    /**
     * Removes only the row for this promotion and sales point pair; the order import uses it to
     * replace a pair.
     */
    public void delete(String promotionId, String salespointId) {
        deleteByPromotionIdAndSalesPointIdStatement.bindString(1, promotionId);
        deleteByPromotionIdAndSalesPointIdStatement.bindString(2, salespointId);
        deleteByPromotionIdAndSalesPointIdStatement.execute();
        deleteByPromotionIdAndSalesPointIdStatement.clearBindings();
    }


    /**
     * Result items carry discount and sales point id but not the promotion id. Returns an empty
     * list when nothing matches, and the cursor is closed either way.
     */
    public List<PromoConfSalesPoint> readPromoConfSalesPoints(String promotionId) {
        final String query = "SELECT * FROM promoconfsalespoints WHERE promotion_id = ? ";
        final PromoConfSalesPointCursorWrapper cursor = new PromoConfSalesPointCursorWrapper(
                dbr.rawQuery(query, new String[]{promotionId})
        );
        try {
            if (cursor.moveToFirst()) {
                final List<PromoConfSalesPoint> result = new ArrayList<>(cursor.getCount());

                do {
                    final PromoConfSalesPoint promoConfSalesPoint = new PromoConfSalesPoint();

                    promoConfSalesPoint.setDiscount(cursor.getDiscount());
                    promoConfSalesPoint.setSalesPointId(cursor.getSalesPointId());

                    result.add(promoConfSalesPoint);
                } while (cursor.moveToNext());

                return result;

            } else {
                return new ArrayList<>(0);
            }
        } finally {
            cursor.close();
        }
    }
}
