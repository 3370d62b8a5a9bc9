/*
 * Names the product_categories table, which pairs product_id with category_id. COLUMNS lists both
 * in that order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface ProductCategoryTable {
    String TABLE_PRODUCT_CATEGORIES_NAME = "product_categories";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_CATEGORY_ID = "category_id";

    String[] COLUMNS = {COLUMN_PRODUCT_ID, COLUMN_CATEGORY_ID};
}
