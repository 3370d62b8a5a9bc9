/*
 * Persists order lines in order_product: creating a row from an OrderProduct, updating chosen
 * columns of one product across draft orders, reading an order's product quantities and deleting
 * an order's lines. Orders reach their lines only through the order_order_product link table keyed
 * by document_id, so every read, update and delete here joins or subqueries that table.
 * createOrderProduct expects the line's OrderPrice to be inserted first so its generated id can be
 * bound, and it stores the new row id back into the OrderProduct for the link row.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.OrderProductCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OrderProductTable;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.StringUtils;

public class OrderProductDao extends BaseDao implements OrderProductTable {

    private static final String LOG_TAG = OrderProductDao.class.getSimpleName();
    /**
     * The order of these names fixes bind indexes 1 to 21 in createOrderProduct; adding or moving
     * a column means renumbering the bind calls there.
     */
    private static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[] {
            "order_price_id",
            "product_id",
            "barcode",
            "name",
            "unit",
            "product_quantity",
            "action_price",
            "agentprice",
            "vat_percent",
            "product_discount",
            "comment",
            "promotion_type",
            "resp_message",
            "selected_promotion_id",
            "total_sum",
            "active_promotion_id",
            "checked_pack_size_value",
            "suppliercode",
            "vendor",
            "relativecoefficient",
            "relativeunit"
    };

    /**
     * Assigned in compileInsertStatement rather than at declaration, so it is not final; it is
     * compiled once in the constructor and reused for every insert.
     */
    private SQLiteStatement insertStatement;

    public OrderProductDao(DbHelper dbHelper) {
        super(dbHelper);
        compileInsertStatement();
    }


    public void createOrderProduct(OrderProduct orderProduct) {
        insertStatement.clearBindings();
        // An order price id of 0 is treated as not yet inserted and leaves order_price_id NULL;
        // any other id links the line to its order_price row.
        if (orderProduct.getPriceInList() != null && orderProduct.getPriceInList().getOrderPriceId() != 0) {
            insertStatement.bindLong(1, orderProduct.getPriceInList().getOrderPriceId());
        }
        if (orderProduct.getProductId() != null) {
            insertStatement.bindString(2, orderProduct.getProductId());
        }
        if (orderProduct.getBarcode() != null) {
            insertStatement.bindString(3, orderProduct.getBarcode());
        }
        if (orderProduct.getName() != null) {
            insertStatement.bindString(4, orderProduct.getName());
        }
        if (orderProduct.getUnit() != null) {
            insertStatement.bindString(5, orderProduct.getUnit());
        }
        // Numeric values are bound as their toString text, and each nullable field left unbound is
        // stored as NULL because clearBindings ran first.
        if (orderProduct.getQuantity() != null) {
            insertStatement.bindString(6, orderProduct.getQuantity().toString());
        }
        if (orderProduct.getActionPrice() != null) {
            insertStatement.bindString(7, orderProduct.getActionPrice().toString());
        }
        if (orderProduct.getAgentPrice() != null) {
            insertStatement.bindString(8, orderProduct.getAgentPrice().toString());
        }
        if (orderProduct.getVatPercent() != null) {
            insertStatement.bindString(9, orderProduct.getVatPercent().toString());
        }
        if (orderProduct.getDiscount() != null) {
            insertStatement.bindString(10, orderProduct.getDiscount().toString());
        }
        if (orderProduct.getComment() != null) {
            insertStatement.bindString(11, orderProduct.getComment());
        }
        // The promotion type is bound unconditionally, so this column is never left NULL.
        insertStatement.bindLong(12, orderProduct.getPromotionType());
        if (orderProduct.getResponseMessage() != null) {
            insertStatement.bindString(13, orderProduct.getResponseMessage());
        }
        if (orderProduct.getSelectedPromotionId() != null) {
            insertStatement.bindString(14, orderProduct.getSelectedPromotionId());
        }
        BigDecimal totalSum = orderProduct.getTotalSum();
        if (totalSum != null) {
            insertStatement.bindString(15, totalSum.toString());
        }
        if (orderProduct.getActivePromotionId() != null) {
            insertStatement.bindString(16, orderProduct.getActivePromotionId());
        }
        PackSize packSize = orderProduct.getActivePackSize();
        if (packSize != null) {
            // The stored value is the pack size figure taken from the active PackSize, written as
            // text.
            insertStatement.bindString(17, packSize.getPackSize().toString());
        }

        // For supplier code, vendor and relative unit an empty string as well as null leaves the
        // column NULL.
        if (!StringUtils.isEmpty(orderProduct.getSupplierCode())) {
            insertStatement.bindString(18, orderProduct.getSupplierCode());
        }
        if (!StringUtils.isEmpty(orderProduct.getVendor())) {
            insertStatement.bindString(19, orderProduct.getVendor());
        }
        if (orderProduct.getRelativeCoefficient() != null) {
            insertStatement.bindString(20, orderProduct.getRelativeCoefficient().toString());
        }
        if (!StringUtils.isEmpty(orderProduct.getRelativeUnit())) {
            insertStatement.bindString(21, orderProduct.getRelativeUnit());
        }

        // executeInsert returns the new rowid, which is written back so the caller can create the
        // order_order_product link for this line.
        long orderProductId = insertStatement.executeInsert();
        orderProduct.setOrderProductId(orderProductId);
    }

    public void updateProductColumnsForDraftOrders(String productId, Map<String, ?> columnsValues) {
        // Selects the order_product ids linked to orders whose state equals Order.State.NEW,
        // inlined as text; only those draft lines are eligible for the update.
        String orderProductsForDraftOrdersIdsQuery =
                "SELECT oop.order_product_id" +
                        " FROM order_order_product oop " +
                        "INNER JOIN orders o " +
                        "ON (o.unique_id = oop.document_id" +
                        " AND o.state = '" + Order.State.NEW + "' ) ";
        StringBuilder updateQueryBuilder = new StringBuilder("UPDATE order_product SET ");
        List<Object> bindVal = new ArrayList<>(columnsValues.size() + 1);

        // Each key goes into the SQL text as a column name while its value is bound, e.g. a map of
        // price and name builds "price = ?, name = ?, " with two bind values.
        for (Map.Entry<String, ?> entry : columnsValues.entrySet()) {
            updateQueryBuilder.append(entry.getKey() + " = ?, ");
            bindVal.add(entry.getValue());
        }
        // Removing the character at length minus 2 drops the trailing comma but keeps the space,
        // turning "a = ?, b = ?, " into "a = ?, b = ? " ready for WHERE; this relies on the map
        // holding at least one column.
        updateQueryBuilder.deleteCharAt(updateQueryBuilder.length() - 2);

        updateQueryBuilder.append("WHERE product_id = ? " +
                "AND order_product_id IN " +
                "(" + orderProductsForDraftOrdersIdsQuery + ") ");
        // The product id is added last, matching the single placeholder in the WHERE clause after
        // all SET placeholders.
        bindVal.add(productId);

        MLog.d(LOG_TAG, updateQueryBuilder.toString());
        dbw.execSQL(updateQueryBuilder.toString(), bindVal.toArray());
    }

    public Map<String, BigDecimal> getOrderProductQuantities(String orderId) {
        String getOrderProductQuantitiesQuery =
                "SELECT op.product_id, op.product_quantity" +
                        " FROM order_product op" +
                        " INNER JOIN order_order_product oop" +
                        " ON (oop.order_product_id" +
                        " = op.order_product_id" +
                        " AND oop.document_id = ?)";

        // Maps each product id to its quantity; if an order holds the same product on two lines,
        // the row read later overwrites the earlier one.
        Cursor cursor = dbr.rawQuery(getOrderProductQuantitiesQuery, new String[]{orderId});
        OrderProductCursorWrapper wrapper = new OrderProductCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                Map<String, BigDecimal> quantities = new HashMap<>(wrapper.getCount());
                do {
                    quantities.put(wrapper.getProductId(), wrapper.getQuantity());
                } while (wrapper.moveToNext());
                return quantities;
            } else {
                // An order with no lines gives an empty map rather than null.
                return new HashMap<>(0);
            }
        } finally {
            wrapper.close();
        }
    }

    public void deleteOrderProductsByOrderId(String orderId) {

        // Lines are found through the link table, so this must run before the order's
        // order_order_product rows are deleted, otherwise the subquery matches nothing.
        String deleteQuery =
                "DELETE FROM order_product" +
                        " WHERE order_product_id" +
                        " IN (SELECT order_product_id" +
                        " FROM order_order_product" +
                        " WHERE document_id= ?)";

        dbw.execSQL(deleteQuery, new String[]{orderId + ""});
    }

    private void compileInsertStatement() {
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "order_product", COLUMNS_FOR_INSERT_STATEMENT);
    }
}
