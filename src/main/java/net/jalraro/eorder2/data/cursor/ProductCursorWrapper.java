/*
 * Reads product rows and converts the current one into a Product entity. Identifiers, names and
 * codes come back as text. Measures such as prime cost, weight, volume, VAT percent, pack size,
 * stock and relative coefficient come back as BigDecimal, and the weighted flag as a boolean. All
 * 21 column indexes are looked up once in the constructor. getProduct then calls each getter
 * against whatever row the caller has moved the cursor to.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.ProductTable;
import net.jalraro.eorder2.entity.data.Product;

public class ProductCursorWrapper extends CustomCursorWrapper implements ProductTable {

    private final int iProductId;
    private final int iBarcode;
    private final int iDescription;
    private final int iUrl;
    private final int iUnit;
    private final int iPrimeCost;
    private final int iWeight;
    private final int iVolume;
    private final int iName;
    private final int iVatPercent;
    private final int iRealPackSize;
    private final int iStock;
    private final int iIsWeigted;
    private final int iImageLocation;
    private final int iSupplierCode;
    private final int iVendor;
    private final int iBrand;
    private final int iManufacturer;
    private final int iManufacturerCode;
    private final int iRelativeUnit;
    private final int iRelativeCoefficient;

    public ProductCursorWrapper(Cursor cursor) {
        super(cursor);

        // Each lookup uses a fixed column name, and getColumnIndex returns -1 for any name the
        // query did not select. The constructor accepts that without error, so a mismatch only
        // shows when the matching getter runs.
        iProductId = cursor.getColumnIndex("product_id");
        iBarcode = cursor.getColumnIndex("barcode");
        iDescription = cursor.getColumnIndex("description");
        // The imageurl column backs getUrl, whose value getProduct passes to setImageUrl.
        iUrl = cursor.getColumnIndex("imageurl");
        iUnit = cursor.getColumnIndex("unit");
        iPrimeCost = cursor.getColumnIndex("primecost");
        iWeight = cursor.getColumnIndex("weight");
        iVolume = cursor.getColumnIndex("volume");
        iName = cursor.getColumnIndex("name");
        iVatPercent = cursor.getColumnIndex("vat_percent");
        iRealPackSize = cursor.getColumnIndex("realpacksize");
        iStock = cursor.getColumnIndex("stock");
        // This index is looked up under the column name isweghted and is read by isWeighted.
        iIsWeigted = cursor.getColumnIndex("isweghted");
        // The imagelocation column is separate from the image URL and is read by getImageLocation.
        iImageLocation = cursor.getColumnIndex("imagelocation");
        iSupplierCode = cursor.getColumnIndex("suppliercode");
        iVendor = cursor.getColumnIndex("vendor");
        iBrand = cursor.getColumnIndex("brand");
        iManufacturer = cursor.getColumnIndex("manufacturer");
        iManufacturerCode = cursor.getColumnIndex("manufacturercode");
        iRelativeUnit = cursor.getColumnIndex("relativeunit");
        iRelativeCoefficient = cursor.getColumnIndex("relativecoefficient");
    }


    public String getManufacturerCode() {
        return getString(iManufacturerCode);
    }

    public String getManufacturer() {
        return getString(iManufacturer);
    }

    public String getBrand() {
        return getString(iBrand);
    }

    public String getVendor() {
        return getString(iVendor);
    }

    public String getSupplierCode() {
        return getString(iSupplierCode);
    }

    public String getProductId() {
        return getString(iProductId);
    }

    public String getBarcode() {
        return getString(iBarcode);
    }

    public String getDescription() {
        return getString(iDescription);
    }

    public String getUrl() {
        return getString(iUrl);
    }

    public String getUnit() {
        return getString(iUnit);
    }

    /**
     * Numeric columns go through the inherited getBigDecimal helper, so callers do arithmetic on
     * them with BigDecimal methods.
     */
    public BigDecimal getPrimeCost() {
        return getBigDecimal(iPrimeCost);
    }

    public BigDecimal getWeight() {
        return getBigDecimal(iWeight);
    }

    public BigDecimal getVolume() {
        return getBigDecimal(iVolume);
    }

    public String getName() {
        return getString(iName);
    }

    public BigDecimal getVatPercent() {
        return getBigDecimal(iVatPercent);
    }

    public BigDecimal getRealPackSize() {
        return getBigDecimal(iRealPackSize);
    }

    public BigDecimal getStock() {
        return getBigDecimal(iStock);
    }

    public boolean isWeighted() {
        return getBoolean(iIsWeigted);
    }

    public String getImageLocation() {
        return getString(iImageLocation);
    }

    public String getRelativeUnit() {
        return getString(iRelativeUnit);
    }

    public BigDecimal getRelativeCoefficient() {
        return getBigDecimal(iRelativeCoefficient);
    }

    /**
     * Creates a new Product on every call and copies all 21 columns of the current row into it, so
     * position the cursor first and call it once per row needed. A column added to the table must
     * go in four places: the index field, the constructor lookup, a getter and a setter call here.
     * Otherwise the entity leaves it unset.
     */
    public Product getProduct(){
        Product productEntity = new Product();
        productEntity.setProductId(getProductId());
        productEntity.setBarcode(getBarcode());
        productEntity.setDescription(getDescription());
        productEntity.setImageUrl(getUrl());
        productEntity.setUnit(getUnit());
        productEntity.setPrimeCost(getPrimeCost());
        productEntity.setWeight(getWeight());
        productEntity.setVolume(getVolume());
        productEntity.setName(getName());
        productEntity.setVatPercent(getVatPercent());
        productEntity.setRealPackSize(getRealPackSize());
        productEntity.setStock(getStock());
        productEntity.setWeighted(isWeighted());
        productEntity.setImageLocation(getImageLocation());
        productEntity.setSupplierCode(getSupplierCode());
        productEntity.setVendor(getVendor());
        productEntity.setManufacturer(getManufacturer());
        productEntity.setManufacturerCode(getManufacturerCode());
        productEntity.setBrand(getBrand());
        productEntity.setRelativeUnit(getRelativeUnit());
        productEntity.setRelativeCoefficient(getRelativeCoefficient());
        return productEntity;
    }
}
