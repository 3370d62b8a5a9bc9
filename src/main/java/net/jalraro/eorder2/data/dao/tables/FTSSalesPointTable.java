package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for sales points in full text search
 */
public interface FTSSalesPointTable {

    String TABLE_SALESPOINT = "ftssalespoints";

    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_ADDRESS = "address";

    /**
     * Only the id and the address are listed; no name column exists here.
     */
    String[] COLUMNS = new String[]{COLUMN_SALESPOINT_ID, COLUMN_ADDRESS};

}
