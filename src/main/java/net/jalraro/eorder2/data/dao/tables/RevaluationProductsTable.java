/*
 * Names the revaluation_products table with its document_id, product_id and quantity columns. Its
 * document_id shares its stored name with revaluation_documents.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface RevaluationProductsTable {
    String TABLE_REVALUATION_PRODUCTS = "revaluation_products";
    String COLUMN_DOCUMENT_ID = "document_id";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_QUANTITY = "quantity";
}
