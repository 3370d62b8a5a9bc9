/*
 * Names a table with id, product id, offer value and price list id columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface OfferAfterPurchaseDaysTable {

    String TABLE_OFFER_AFTER_PURCHASE_DAYS = "offerafterpurchasedays";

    String COLUMN_OFFER_AFTER_PURCHASE_DAYS_ID = "offerafterpurchasedaysid";
    /**
     * Spelled productid, while HistorySalesTable uses product_id.
     */
    String COLUMN_PRODUCT_ID = "productid";
    String COLUMN_OFFER_VALUE = "offervalue";
    String COLUMN_PRICE_LIST_ID = "pricelistid";

}
