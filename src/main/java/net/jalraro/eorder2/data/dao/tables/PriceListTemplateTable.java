/*
 * Names the pricelisttemplate table. Unlike most tables here, it spells the price list column
 * pricelistid, without an underscore.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PriceListTemplateTable {
    String TABLE_PRICE_LIST_TEMPLATE = "pricelisttemplate";
    String COLUMN_TEMPLATE_ID = "templateid";
    String COLUMN_PRICE_LIST_ID = "pricelistid";
    String COLUMN_IS_PRIVATE = "private";
    String COLUMN_TITLE = "title";
    String COLUMN_USER_ID = "userid";
    String COLUMN_MARKED_CATEGORIES = "markedcategories";
}
