/*
 * Concrete product that adds one Price object on top of AbsProduct and keeps it out of JSON. The
 * copy constructor lifts base fields from any AbsProduct. getPriceWithVatPercent derives a VAT
 * amount from the attached price. getFirstPriceValue falls back to the attached price when the
 * base value is null.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.MathContext;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product extends AbsProduct {

    /**
     * Excluded from JSON, so after deserialization this stays null until code calls setPrice.
     */
    @JsonIgnore
    protected Price price;

    public Product() {
    }

    /**
     * Copies references, not contents. Lists such as categories, catalogIds and prices are shared
     * with the source, so changing their contents through either object shows in both.
     * imageLocation is read through its getter.
     */
    public Product(AbsProduct product) {
        this.productId = product.productId;
        this.barcode = product.barcode;
        this.description = product.description;
        this.imageUrl = product.imageUrl;
        this.unit = product.unit;
        this.primeCost = product.primeCost;
        this.weight = product.weight;
        this.volume = product.volume;
        this.categories = product.categories;
        this.name = product.name;
        this.catalogIds = product.catalogIds;
        this.hiden = product.hiden;
        this.prices = product.prices;
        this.vatPercent = product.vatPercent;
        this.stock = product.stock;
        this.realPackSize = product.realPackSize;
        this.supplierCode = product.supplierCode;
        this.vendor = product.vendor;
        this.manufacturer = product.manufacturer;
        this.manufacturerCode = product.manufacturerCode;
        this.brand = product.brand;
        this.relativeUnit = product.relativeUnit;
        this.relativeCoefficient = product.relativeCoefficient;
        this.imageLocation = product.getImageLocation();
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    @JsonIgnore
    public BigDecimal getPriceWithVatPercent() {
        // Returns zero when there is no price, no VAT percent, or a VAT percent of zero or below.
        if (price == null || vatPercent == null || vatPercent.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        } else {
            // Gives the VAT amount of the price, not the price plus VAT. The division by 100 uses
            // DECIMAL32 (7 significant digits, half-even) before multiplying. For example, a price
            // of 250 and VAT of 20 give 2.5 × 20 = 50.0.
            return price.getPrice().divide(new BigDecimal(100), MathContext.DECIMAL32).multiply(vatPercent);
        }
    }

    /**
     * Falls back to the sell quantity of the harvested price when the base value is missing.
     */
    @Override
    public BigDecimal getFirstPriceValue() {
        // A non-null base value always wins. If both the base value and the sell quantity are
        // null, the result is null.
        BigDecimal firstPriceValue = super.getFirstPriceValue();
        if (firstPriceValue == null && price != null) {
            if (price.getSellQuantity() != null) {
                return price.getSellQuantity();
            }
        }

        return firstPriceValue;
    }

}
