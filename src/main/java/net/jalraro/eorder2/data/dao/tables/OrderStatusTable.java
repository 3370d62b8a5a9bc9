package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface that modeles the Order status table
 */
public interface OrderStatusTable {
    String TABLE_ORDER_STATUS = "order_status";
    /**
     * Stored as "document_id", while OrderTable's COLUMN_DOCUMENT_ID is "unique_id".
     */
    String COLUMN_DOCUMENT_ID = "document_id";

    String COLUMN_KEY= "key";
    String COLUMN_VALUE = "value";

}
