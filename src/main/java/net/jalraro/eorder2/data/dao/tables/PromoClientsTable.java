/*
 * Names the promoclients table, which pairs promotion_id with client_id. COLUMNS lists both in
 * that order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoClientsTable {
    String TABLE_PROMOTION_CLIENTS = "promoclients";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_CLIENT_ID = "client_id";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_CLIENT_ID};
}
