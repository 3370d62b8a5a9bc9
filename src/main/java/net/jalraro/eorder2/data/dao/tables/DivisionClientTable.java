/*
 * Names the division_client table and its seven columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface DivisionClientTable {

    String TABLE_DIVISION_CLIENT = "division_client";

    String COLUMN_CLIENT_ID = "client_id";
    /**
     * The constant name says division client id, but the stored column name is clientchannel_id.
     */
    String COLUMN_DIVISION_CLIENT_ID = "clientchannel_id";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_CREDIT_LIMIT = "credit_limit";
    String COLUMN_AVAILABLE_CREDIT = "availablecredit";
    String COLUMN_DELAYED = "delayed";
    String COLUMN_BLOCKED = "blocked";

}
