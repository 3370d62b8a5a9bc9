/*
 * Stores key/value status entries for orders in order_status, each tagged with the document id of
 * its order. createOrderStatus inserts one entry per call through a statement compiled once in the
 * constructor, getOrderStatusesByDocumentId returns all entries of a document, and
 * deleteOrderStatusesForOrderId removes them all. Nothing here stops the same key being stored
 * twice for one document.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.OrderStatusCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OrderStatusTable;
import net.jalraro.eorder2.entity.data.OrderStatus;
import net.jalraro.eorder2.util.DataBaseUtils;

public class OrderStatusDao extends BaseDao implements OrderStatusTable {

    public static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[] {
            "document_id",
            "key",
            "value"
    };


    private final SQLiteStatement insertStatement;

    public OrderStatusDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "order_status", COLUMNS_FOR_INSERT_STATEMENT);
    }

    public void createOrderStatus(OrderStatus orderStatus) {
        // All three values go through bindString, which throws on null, so document id, key and
        // value must each be set; the row id returned by executeInsert is discarded.
        insertStatement.clearBindings();
        insertStatement.bindString(1, orderStatus.getDocumentId());
        insertStatement.bindString(2, orderStatus.getKey());
        insertStatement.bindString(3, orderStatus.getValue());

        insertStatement.executeInsert();
    }

    public List<OrderStatus> getOrderStatusesByDocumentId(String documentId) {
        // No ORDER BY is given, so callers cannot rely on the order of the returned entries.
        String getOrderStatusesByDocumentIdQuery =
                "SELECT * FROM order_status" +
                " WHERE document_id = ?";

        Cursor cursor = dbr.rawQuery(getOrderStatusesByDocumentIdQuery,
                new String[]{documentId});

        OrderStatusCursorWrapper wrapper = new OrderStatusCursorWrapper(cursor);
        try {
            // An empty result gives a new empty list rather than null, and the cursor is closed in
            // finally on both paths.
            if (wrapper.moveToFirst()) {
                List<OrderStatus> orderPayments = new ArrayList<>();
                do {
                    OrderStatus orderStatus = new OrderStatus();
                    orderStatus.setDocumentId(wrapper.getDocumentId());
                    orderStatus.setKey(wrapper.getKey());
                    orderStatus.setValue(wrapper.getValue());
                    orderPayments.add(orderStatus);
                } while (wrapper.moveToNext());
                return orderPayments;
            } else {
                return new ArrayList<>();
            }
        } finally {
            wrapper.close();
        }
    }

    public void deleteOrderStatusesForOrderId(String orderId) {
        String deleteOrderStatusesForOrderIdQuery =
                "DELETE FROM order_status" +
                " WHERE document_id = ?";

        dbw.execSQL(deleteOrderStatusesForOrderIdQuery, new String[]{orderId});
    }
}
