/*
 * Maintains the product_categories link table, which pairs a product id with category ids. Inserts
 * reuse one compiled insert statement per row and open no transaction, so a caller wanting all
 * rows written or none must wrap the call. Deletes work either by one product id through a
 * compiled statement or by many ids through a built IN query.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.ProductCategoryTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class ProductCategoryDao extends BaseDao implements ProductCategoryTable {

    private static final String DELETE_BY_PRODUCT_IDS_FORMAT_QUERY
            = "DELETE FROM product_categories WHERE product_id IN (%s)";

    private final SQLiteStatement insertStatement;
    private final SQLiteStatement deleteByProductIdStatement;

    public ProductCategoryDao(DbHelper dbHelper) {
        super(dbHelper);

        deleteByProductIdStatement = dbw.compileStatement("DELETE FROM product_categories WHERE product_id = ?");
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "product_categories", COLUMNS);
    }

    /**
     * Создает категории продуктов продукта
     *
     * @param productId  идентификатор продукта
     * @param categories идентификаторы категорий продукта
     */
    public void createProductCategoriesForProductId(String productId, List<String> categories) {

        // A null product id or a null or empty category list writes nothing; otherwise each list
        // entry becomes its own row paired with productId.
        if (productId == null || categories == null || categories.size() == 0) {
            return;
        }

        for (String category : categories) {

            insertStatement.clearBindings();

            insertStatement.bindString(1, productId);
            insertStatement.bindString(2, category);

            insertStatement.execute();
        }
    }

    /**
     * Удаление категорий продукта
     *
     * @param productId идентификатор продукта
     */
    public void deleteProductCategoriesForProductId(String productId) {
        // Clearing first drops the id bound by the previous call before the new one is bound.
        deleteByProductIdStatement.clearBindings();
        deleteByProductIdStatement.bindString(1, productId);
        deleteByProductIdStatement.execute();
    }


    public void deleteProductCategoriesForProductIds(List<String> productIds) {
        // A null or empty id list is a no-op; otherwise all links for those products are removed
        // by one DELETE statement.
        if (Utils.isCollectionEmpty(productIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PRODUCT_IDS_FORMAT_QUERY, DataBaseUtils.prepareListForInQuery(productIds));
        dbw.execSQL(query);
    }
}
