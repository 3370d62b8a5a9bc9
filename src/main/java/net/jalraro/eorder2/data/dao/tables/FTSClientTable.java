package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for clients in full text search (Client model object)
 */
public interface FTSClientTable {

    /**
     * Column names and COLUMNS order repeat ClientTable; only the table name ftsclients differs.
     */
    String TABLE_CLIENTS = "ftsclients";

    String COLUMN_CLIENT_ID = "client_id";
    String COLUMN_NAME = "name";
    String COLUMN_PARTY_IDENTIFIER = "partyidentification";

    String[] COLUMNS = new String[]{COLUMN_CLIENT_ID, COLUMN_NAME, COLUMN_PARTY_IDENTIFIER};

}
