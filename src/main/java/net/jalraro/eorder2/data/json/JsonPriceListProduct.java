/*
 * Key names for a price list product JSON object. It links a price list, warehouse and product and
 * carries selling terms such as bottom price, minimum order quantity, pack sizes, sub price list
 * code and a stock-check flag.
 */
package net.jalraro.eorder2.data.json;

public interface JsonPriceListProduct {

    String JSON_OBJECT_PRICELIST_PRODUCT = "pricelistproduct";

    String JSON_FIELD_PRICELIST_ID = "pricelistid";
    String JSON_FIELD_WAREHOUSE_ID = "warehouseid";
    String JSON_FIELD_PRODUCT_ID = "productid";
    String JSON_FIELD_PROFITABLE = "profitable";
    String JSON_FIELD_NEW_TILL = "newtill";
    String JSON_FIELD_OFFER_AFTER_PURCHASE_DAYS = "offerafterpurchasedays";
    String JSON_FIELD_BOTTOM_PRICE = "bottomprice";
    String JSON_FIELD_COMMENT = "comment";
    /**
     * The key is the abbreviated form minorderqnty, and it must match that spelling exactly.
     */
    String JSON_FIELD_MIN_ORDER_QUANTITY = "minorderqnty";
    /**
     * JsonProduct uses the same packsize key, so both objects name pack sizes the same way.
     */
    String JSON_FIELD_PACKSIZES = "packsize";
    String JSON_FIELD_SUB_PRICE_LIST_CODE = "subpricelistcode";
    String JSON_FIELD_CHECK_STOCK = "checkstock";
}
