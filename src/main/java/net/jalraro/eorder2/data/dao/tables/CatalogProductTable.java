package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for catalogs with associated products
 */
public interface CatalogProductTable {

    String TABLE_CATALOG_PRODUCT_NAME = "catalog_products";

    /**
     * Values match CatalogTable.COLUMN_CATALOG_ID and the product_id used in FTSProductsTable.
     */
    String COLUMN_CATALOG_ID = "catalog_id";
    String COLUMN_PRODUCT_ID = "product_id";
}
