/*
 * Maintains the link table order_order_product, which ties a document id to the order_product rows
 * belonging to it. createOrderOrderProductsForOrderId adds one link per call through a statement
 * compiled once in the constructor, and deleteOrderOrderProductsByOrderId removes every link of a
 * document.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.OrderOrderProductTable;
import net.jalraro.eorder2.util.DataBaseUtils;

public class OrderOrderProductOrmDao extends BaseDao implements OrderOrderProductTable {

    private final SQLiteStatement insertStatement;

    public OrderOrderProductOrmDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "order_order_product", COLUMNS);
    }

    public void createOrderOrderProductsForOrderId(String documentId, long orderProductId) {
        insertStatement.clearBindings();
        // Binding position 1 to the document id and 2 to the product id relies on COLUMNS listing
        // those columns in that order.
        insertStatement.bindString(1, documentId);
        insertStatement.bindLong(2, orderProductId);

        insertStatement.execute();
    }

    public void deleteOrderOrderProductsByOrderId(String orderId) {
        String query = "DELETE FROM order_order_product WHERE document_id= ?";
        dbw.execSQL(query, new String[]{orderId});
    }
}
