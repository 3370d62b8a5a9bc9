/*
 * Names the history_sales table with its twelve current columns, plus two more kept under
 * constants marked deprecated.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table used for saving history sales objects in database
 */
public interface HistorySalesTable {

    String TABLE_HISTORY_SALES = "history_sales";

    /**
     * Column strings here use underscores, such as salespoint_id and product_id, except
     * pricewithtaxes.
     */
    String COLUMN_HISTORY_SALE_ID = "history_sale_id";
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_LINE_NUMBER = "line_number";
    String COLUMN_ORDER_DATE = "order_date";
    String COLUMN_INVOICE_DATE = "invoice_date";
    String COLUMN_MAX_DATE = "max_date";
    String COLUMN_ORDER_QUANTITY = "order_quantity";
    String COLUMN_INVOICE_QUANTITY = "invoice_quantity";
    String COLUMN_CLIENT_STOCK = "client_stock";
    String COLUMN_PRICE = "price";
    String COLUMN_PRICE_WITH_TAXES = "pricewithtaxes";

    //Deprecated columns
    String COLUMN_DATE__DEPRECATED = "date";
    /**
     * Like the date constant above, the double underscore suffix keeps this name apart from the
     * current columns, but its stored value stays quantity.
     */
    String COLUMN_QUANTITY__DEPRECATED = "quantity";
}
