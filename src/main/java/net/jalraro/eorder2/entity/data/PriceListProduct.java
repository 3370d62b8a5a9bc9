/*
 * Concrete price-list product that Jackson can instantiate, plus a copy constructor that moves the
 * fields of any AbsPriceListProduct into a new instance.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceListProduct extends AbsPriceListProduct {

    public PriceListProduct() {};

    /**
     * Scalar and reference fields are copied as they are, so objects such as the comment or prices
     * are shared with the source.
     */
    public PriceListProduct(AbsPriceListProduct product) {
        this.priceListProductId = product.priceListProductId;
        this.bottomPrice = product.bottomPrice;
        this.checkStock = product.checkStock;
        this.minOrderQuantity = product.minOrderQuantity;
        this.newTill = product.newTill;
        this.priceListId = product.priceListId;
        this.productId = product.productId;
        this.profitable = product.profitable;
        this.subPriceListCode = product.subPriceListCode;
        this.offerAfterPurchaseDays = product.offerAfterPurchaseDays;
        this.comment = product.comment;

        // The pack sizes get a fresh list, so adding to or removing from one product's list leaves
        // the other's unchanged, though the elements themselves are shared. When the source has
        // none, packSizes is not assigned here.
        if(product.getPackSizes() != null) {
            this.packSizes = new ArrayList<>();
            this.packSizes.addAll(product.getPackSizes());
        }
    }

}
