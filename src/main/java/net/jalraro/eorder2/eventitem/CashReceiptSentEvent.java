/*
 * Mutable event carrying a cash receipt id, its sales point id and an order state; the empty
 * constructor leaves all three null.
 */
package net.jalraro.eorder2.eventitem;

import net.jalraro.eorder2.entity.data.Order;

public class CashReceiptSentEvent {

    public String cashReceiptId;

    public String salesPointId;

    public Order.State state;

    public CashReceiptSentEvent() {
    }

    public CashReceiptSentEvent(String cashReceiptId, String salesPointId, Order.State state) {
        this.cashReceiptId = cashReceiptId;
        this.salesPointId = salesPointId;
        this.state = state;
    }

}
