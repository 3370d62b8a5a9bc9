/*
 * Gathers the orders table name and its column names as constants, which are implicitly public
 * static final, so queries, inserts and cursor reads agree on spelling. Several stored names
 * differ from the Java names, such as user, client_order_id and delivery, so SQL must be built
 * from the constants and not from the field names.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface representing orders table
 * <p>
 * Table that stores data of all orders we have made
 */
public interface OrderTable {
    String TABLE_ORDERS = "orders";
    /**
     * The id column is stored as unique_id, not as the document_id used by order_status. Any join
     * between the two tables must pair these two constants.
     */
    String COLUMN_DOCUMENT_ID = "unique_id";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_USER_NAME = "user";
    String COLUMN_LOCATION = "location";
    String COLUMN_CREATE_LOCATION = "createlocation";
    String COLUMN_SIGNATURE_LOCATION = "signature_location";
    String COLUMN_CLIENT = "client";
    String COLUMN_CLIENT_NUMBER = "client_order_id";
    String COLUMN_NOTE = "note";
    String COLUMN_LOADING_WAREHOUSES = "loadingwarehouses";
    String COLUMN_SEND_TO_CREDIT_DEPARTMENT = "sendtocreditdepartment";
    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_PRICELIST_ID = "pricelistid";

    String COLUMN_CREATE_DATE = "createdate";
    String COLUMN_LAST_MODIFIED = "last_modified";
    String COLUMN_TAKE_MONEY = "takemoney";
    String COLUMN_INVOICE = "invoice";
    String COLUMN_DELIVERY_TYPE = "delivery_type";
    String COLUMN_TRANSPORT_TYPES = "transporttypes";
    String COLUMN_DELIVERY_DATE = "delivery";
    String COLUMN_ORDER_STATE = "state";

    String COLUMN_SIGNATURE_URL = "signature_url";
    String COLUMN_SALESPOINT = "salespoint";

    String COLUMN_CALL_CENTER = "call_center";

    String COLUMN_STOCK_DOCUMENT_ID = "stock_document_id";

    String COLUMN_TOTAL_SUM = "total_sum";
}
