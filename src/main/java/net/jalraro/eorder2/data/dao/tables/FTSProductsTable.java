/*
 * Names the ftsproducts table, its four columns and a COLUMNS array.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for products in full text search
 */
public interface FTSProductsTable {

    String TABLE_FTS_PRODUCTS = "ftsproducts";

    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_BARCODE = "barcode";
    String COLUMN_NAME = "name";
    String COLUMN_DESCRIPTION = "description";

    /**
     * Holds all four columns in declaration order: id, barcode, name, description.
     */
    String[] COLUMNS = new String[]{COLUMN_PRODUCT_ID, COLUMN_BARCODE, COLUMN_NAME,
            COLUMN_DESCRIPTION};
}
