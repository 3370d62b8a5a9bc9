/*
 * Keeps the product_super_position table, positions keyed by a product and category group pair.
 * insertOrReplace deletes every incoming pair and then inserts the items not flagged deleted, so
 * flagged items end up removed and the rest replaced. create and delete each open their own
 * transaction; called from insertOrReplace they nest inside its transaction, and with Android's
 * nested transactions the whole batch commits or rolls back as one.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.ProductSuperPositionTable;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;

public class ProductSuperPositionDao extends BaseDao
    implements ProductSuperPositionTable, InsertOrReplaceItems<ProductSuperPosition> {

    public static final String INSERT_STATEMENT_QUERY = "INSERT INTO product_super_position" +
            " ( product_id, category_group_id, super_position ) " +
            "VALUES (?,?,?) ";
    public static final String DELETE_STATEMENT_QUERY = "DELETE FROM product_super_position" +
            " WHERE product_id = ? AND category_group_id = ?";

    private final SQLiteStatement insertStatement;
    private final SQLiteStatement deleteStatement;

    public ProductSuperPositionDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = dbw.compileStatement(INSERT_STATEMENT_QUERY);
        deleteStatement = dbw.compileStatement(DELETE_STATEMENT_QUERY);
    }

    @Override
    public void insertOrReplace(List<ProductSuperPosition> productSuperPositions) {

        if (productSuperPositions == null || productSuperPositions.size() == 0) {
            return;
        }

        dbw.beginTransactionNonExclusive();

        try {
            // delete uses every item, flagged or not, while create skips flagged ones; this order
            // is what turns a flagged item into a removal. Reversed, the fresh rows would be
            // deleted straight away.
            delete(productSuperPositions);
            create(productSuperPositions);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void create(List<ProductSuperPosition> productSuperPositions) {
        if (productSuperPositions == null || productSuperPositions.size() == 0) {
            return;
        }

        dbw.beginTransactionNonExclusive();

        try {
            for (ProductSuperPosition item : productSuperPositions) {

                // Flagged items are only skipped here; removing their rows is left to delete.
                if (item.deleted) {
                    continue;
                }

                insertStatement.clearBindings();

                insertStatement.bindString(1, item.getProductId());
                insertStatement.bindString(2, item.getCategoryGroupId());
                insertStatement.bindLong(3, item.getPosition());

                insertStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void delete(List<ProductSuperPosition> productSuperPositions) {
        if (productSuperPositions == null || productSuperPositions.size() == 0) {
            return;
        }

        dbw.beginTransactionNonExclusive();

        try {
            // Rows are matched on product id and category group id together; a pair with no row is
            // a no-op.
            for (ProductSuperPosition item : productSuperPositions) {
                deleteStatement.clearBindings();

                deleteStatement.bindString(1, item.getProductId());
                deleteStatement.bindString(2, item.getCategoryGroupId());

                deleteStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
