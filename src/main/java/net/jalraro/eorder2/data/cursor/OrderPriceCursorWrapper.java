/*
 * Adds the order price id column to the price columns read by PriceCursorWrapper. Its index is
 * resolved once and the value is read as a long.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.OrderPriceTable;

public class OrderPriceCursorWrapper extends PriceCursorWrapper implements OrderPriceTable {

    private final int iOrderPriceId;

    public OrderPriceCursorWrapper(Cursor c) {
        super(c);
        iOrderPriceId = c.getColumnIndex("order_price_id");
    }

    public long getOrderPriceId() {
        return getLong(iOrderPriceId);
    }

}
