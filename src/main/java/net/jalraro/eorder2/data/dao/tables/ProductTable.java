/*
 * Names the products table and its columns. OrderProductTable extends this interface, so every
 * constant here is also visible through it.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface ProductTable {
    String TABLE_PRODUCTS = "products";
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_MANUFACTURER = "manufacturer";
    String COLUMN_MANUFACTURER_CODE = "manufacturercode";
    String COLUMN_BARCODE = "barcode";
    String COLUMN_NAME = "name";
    String COLUMN_BRAND = "brand";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_IMAGE_URL = "imageurl";
    String COLUMN_IMAGE_LOCATION = "imagelocation";
    String COLUMN_UNIT = "unit";
    String COLUMN_RELATIVE_UNIT = "relativeunit";
    String COLUMN_VOLUME = "volume";
    String COLUMN_WEIGHT = "weight";
    /**
     * The stored name of this column is isweghted. Any SQL written by hand must use that exact
     * spelling rather than one derived from the constant name.
     */
    String COLUMN_IS_WEIGHTED = "isweghted";
    String COLUMN_REAL_PACK_SIZE = "realpacksize";
    String COLUMN_PRIME_COST = "primecost";
    String COLUMN_STOCK = "stock";
    String COLUMN_SUPPLIER_CODE = "suppliercode";
    String COLUMN_VENDOR = "vendor";
    String COLUMN_RELATIVE_COEFFICIENT = "relativecoefficient";
    String COLUMN_VAT_PERCENT = "vat_percent";

}
