/*
 * Names the clients table, its three columns and a COLUMNS array.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for clients (Client model object)
 */
public interface ClientTable {

    String TABLE_CLIENT = "clients";

    String COLUMN_CLIENT_ID = "client_id";
    String COLUMN_NAME = "name";
    String COLUMN_PARTY_IDENTIFIER = "partyidentification";

    /**
     * Holds all three column constants in declaration order.
     */
    String[] COLUMNS = new String[]{COLUMN_CLIENT_ID, COLUMN_NAME, COLUMN_PARTY_IDENTIFIER};

}
