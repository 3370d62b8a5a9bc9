/*
 * Names the product_super_position table, which stores super_position alongside product_id and
 * category_group_id. COLUMNS lists all three in declaration order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface ProductSuperPositionTable {
    String TABLE_PRODUCT_SUPER_POSITION = "product_super_position";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_CATEGORY_GROUP_ID = "category_group_id";
    String COLUMN_SUPER_POSITION = "super_position";
    String[] COLUMNS = {COLUMN_PRODUCT_ID, COLUMN_CATEGORY_GROUP_ID, COLUMN_SUPER_POSITION};
}
