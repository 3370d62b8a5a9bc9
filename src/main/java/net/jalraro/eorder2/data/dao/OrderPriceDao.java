/*
 * Writes order_price rows holding a price and a sell quantity, and deletes the prices that belong
 * to one order. createOrderPrice inserts a row and writes the generated row id back into the
 * OrderPrice, which OrderProductDao.createOrderProduct then binds as order_price_id, so a price is
 * created before its product. Deletion reaches the prices of a document only through order_product
 * and the order_order_product link table.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.OrderPriceTable;
import net.jalraro.eorder2.entity.data.OrderPrice;
import net.jalraro.eorder2.util.DataBaseUtils;

public class OrderPriceDao extends BaseDao implements OrderPriceTable {

    public static final String[] COLUMNS_FOR_INSERT_STATEMENT= new String[] {
            "price",
            "sell_quantity"
    };

    private final SQLiteStatement insertStatement;

    public OrderPriceDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "order_price", COLUMNS_FOR_INSERT_STATEMENT);
    }

    public void createOrderPrice(OrderPrice orderPrice) {
        insertStatement.clearBindings();
        // A null price or quantity stays unbound after clearBindings and is stored as NULL;
        // present values are stored as their toString text.
        if (orderPrice.getPrice() != null) {
            insertStatement.bindString(1, orderPrice.getPrice().toString());
        }
        if (orderPrice.getSellQuantity() != null) {
            insertStatement.bindString(2, orderPrice.getSellQuantity().toString());
        }

        // The new rowid is copied back so the matching order product can point at this price.
        long orderPriceId = insertStatement.executeInsert();
        orderPrice.setOrderPriceId(orderPriceId);
    }

    public void deleteOrderPricesForOrderId(String orderId) {
        // Must run before the order's order_product and order_order_product rows are deleted,
        // because the subquery finds prices only through those two joins.
        String deleteOrderPricesForOrderIdQuery =
                "DELETE FROM order_price WHERE order_price_id IN " +
                        "(" +
                            "SELECT opr.order_price_id" +
                            " FROM order_price opr" +
                            " INNER JOIN order_product op" +
                            " ON (opr.order_price_id" +
                            " = op.order_price_id)" +
                            " INNER JOIN order_order_product oop" +
                            " ON (oop.order_product_id" +
                            " = op.order_product_id)" +
                            " WHERE oop.document_id = ?" +
                        ") ";

        dbw.execSQL(deleteOrderPricesForOrderIdQuery, new String[] {orderId});
    }
}
