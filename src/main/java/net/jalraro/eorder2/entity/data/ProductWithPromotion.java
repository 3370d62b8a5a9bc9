/*
 * Product that also carries a PromoProduct and treats the inherited promotions list as holding a
 * single promotion. All four accessors are hidden from JSON.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import net.jalraro.eorder2.util.CollectionUtils;

public class ProductWithPromotion extends Product {

    @JsonIgnore
    protected PromoProduct promoProduct;

    @JsonIgnore
    public PromoProduct getPromoProduct() {
        return promoProduct;
    }

    @JsonIgnore
    public void setPromoProduct(PromoProduct promoProduct) {
        this.promoProduct = promoProduct;
    }

    @JsonIgnore
    public Promotion getPromotion() {
        // A null or empty list yields null. Otherwise the first element is returned, even when the
        // list holds more.
        if( CollectionUtils.isEmpty(promotions) ) {
            return null;
        }

        return promotions.get(0);
    }

    @JsonIgnore
    public void setPromotion(Promotion promotion) {
        // Reuses the existing list object and clears it, so anyone holding the same list sees the
        // change. Afterwards the list holds exactly one element, which is null if null was passed.
        if (promotions == null) {
            promotions = new ArrayList<>(1);
        } else {
            promotions.clear();
        }

        promotions.add(promotion);
    }
}
