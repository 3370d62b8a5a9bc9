/*
 * Names the promotions table and its columns. promotion_id is the same stored name used by
 * promo_products and every promo link table, so one spelling serves joins across them.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromotionTable {
    String TABLE_PROMOTION = "promotions";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_PROMOTION_TYPE = "promotion_type";
    String COLUMN_PROMOTION_LIMIT = "promotion_limit";
    String COLUMN_DATE_FROM = "date_from";
    String COLUMN_DATE_TO = "date_to";
    String COLUMN_DISCOUNT = "discount";
    String COLUMN_LIMIT_SUM = "limit_sum";
    String COLUMN_LIMIT_QUANTITY = "limit_quantity";
    String COLUMN_SHOP_PRICE = "shop_price";
    String COLUMN_PRIORITY = "priority";
    String COLUMN_FILTER_REGIONS = "filter_regions";
    String COLUMN_FILTER_CLIENTS = "filter_clients";
    String COLUMN_FILTER_SHOP_CHAINS = "filter_shop_chains";

    /**
     * The stored name is filter_sales_points, with an underscore that the constant name lacks.
     */
    String COLUMN_FILTER_SALESPOINTS = "filter_sales_points";
    String COLUMN_SUB_PRICE_LIST_CODE = "subpricelistcode";
    String COLUMN_GOODACT = "goodact";
    String COLUMN_DESCRIPTION = "description";

}
