/*
 * Key names for a product JSON object. It covers identity, such as id, name, barcode and codes,
 * plus physical data, such as volume, weight, unit and the weighted flag. It also carries cost,
 * VAT percent, categories, pack sizes and a relative unit with its coefficient.
 */
package net.jalraro.eorder2.data.json;

public interface JsonProduct {

    //    Product json fields
    String JSON_OBJECT_PRODUCT = "product";

    String JSON_FIELD_PRODUCT_ID = "productid";
    String JSON_FIELD_MANUFACTURER_CODE = "manufacturercode";
    String JSON_FIELD_PRIME_COST = "primecost";
    String JSON_FIELD_BRAND = "brand";
    String JSON_FIELD_VOLUME = "volume";
    String JSON_FIELD_WEIGHT = "weight";
    String JSON_FIELD_NAME = "name";
    String JSON_FIELD_BARCODE = "barcode";
    String JSON_FIELD_DESCRIPTION = "description";
    String JSON_FIELD_IMAGE_URL = "imageurl";
    String JSON_FIELD_UNIT = "unit";
    String JSON_FIELD_SUPPLIER_CODE = "suppliercode";
    /**
     * The constant name reads WEIGTED, but the key is spelled isweighted.
     */
    String JSON_FIELD_IS_WEIGTED = "isweighted";
    String JSON_FIELD_VENDOR = "vendor";
    String JSON_FIELD_MANUFACTURER = "manufacturer";
    /**
     * The constant is plural, but the key is the singular category.
     */
    String JSON_FIELD_CATEGORIES = "category";
    String JSON_FIELD_PACK_SIZES = "packsize";
    String JSON_FIELD_VAT_PERCENT = "vatpercent";
    /**
     * These two constants drop the JSON_FIELD_ prefix, yet they are ordinary product keys like the
     * rest.
     */
    String JSON_RELATIVE_UNIT = "relativeunit";
    String JSON_RELATIVE_COEFFICIENT = "relativecoefficient";

}
