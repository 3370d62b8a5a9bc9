package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for orders and associated products (Order orderProducts list)
 */
public interface OrderOrderProductTable {

    String TABLE_ORDER_ORDER_PRODUCT = "order_order_product";

    /**
     * The value is document_id, matching DocumentDetailsTable.COLUMN_DOCUMENT_ID, though the
     * constant name says order document.
     */
    String COLUMN_ORDER_DOCUMENT_ID = "document_id";
    String COLUMN_ORDER_PRODUCT_ID = "order_product_id";

    String[] COLUMNS = new String[]{COLUMN_ORDER_DOCUMENT_ID, COLUMN_ORDER_PRODUCT_ID};

}
