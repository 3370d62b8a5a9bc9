/*
 * Represents an order's copy of a Price. The one-argument constructor copies the id, productId,
 * priceListId, sellQuantity and price, while orderPriceId is a separate key that stays 0 until
 * setOrderPriceId is called.
 */
package net.jalraro.eorder2.entity.data;

import net.jalraro.eorder2.data.dao.tables.OrderPriceTable;

public class OrderPrice extends AbsPrice implements OrderPriceTable {

    private long orderPriceId;

    public OrderPrice() {
        super();
    }

    public OrderPrice(Price itemPrice, String x) {
        super();
        setId(itemPrice.getId());
        productId = itemPrice.productId;
        priceListId = itemPrice.priceListId;
        sellQuantity = itemPrice.sellQuantity;
        price = itemPrice.price;
    }

    public OrderPrice(final Price itemPrice) {
        super();
        setId(itemPrice.getId());
        productId = itemPrice.productId;
        priceListId = itemPrice.priceListId;
        sellQuantity = itemPrice.sellQuantity;
        price = itemPrice.price;
    }

    public long getOrderPriceId() {
        return orderPriceId;
    }

    public void setOrderPriceId(long orderPriceId) {
        this.orderPriceId = orderPriceId;
    }
}
