package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;

/**
 * Plain holder with no JSON mapping. Either discount may be null when it is not given.
 */
public class PromoProductHead {

    public String productId;
    public String barcode;          //штрихкод
    public String name;             //наименование продукта
    public BigDecimal fixedPrice;            //фикс цена
    public BigDecimal promoProductDiscount;  //скидка для ПРОДУКТА, при условии, что она указана
    public BigDecimal promoDiscount;         //скидка для всей АКЦИИ, при условии, что она указана
}
