/*
 * Names the promo_products table and its columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoProductTable {
    String TABLE_PROMO_PRODUCT = "promo_products";
    String COLUMN_PROMO_PRODUCT_ID = "promo_product_id";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_CATEGORY_ID = "category_id";
    String COLUMN_MIN_QUANTITY = "min_quantity";

    String COLUMN_MIN_SUM = "min_sum";
    /**
     * The Java name says PRODUCT_DISCOUNT but the stored column is discount, the same name used in
     * promotions and promoconfsalespoints.
     */
    String COLUMN_PRODUCT_DISCOUNT = "discount";
    String COLUMN_FIXED_PRICE = "fixed_price";
    String COLUMN_FIXED_SHOP_PRICE = "fixed_shop_price";

    /**
     * COLUMNS leaves out promo_product_id and lists the other eight columns in declaration order.
     */
    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_PRODUCT_ID,
            COLUMN_CATEGORY_ID, COLUMN_MIN_QUANTITY, COLUMN_MIN_SUM,
            COLUMN_PRODUCT_DISCOUNT, COLUMN_FIXED_PRICE, COLUMN_FIXED_SHOP_PRICE};
}
