/*
 * Extends ProductCursorWrapper with the order product columns of a row. Quantity, discount,
 * totals, action price, agent price and pack size come back as BigDecimal, promotion ids, comment
 * and response message as strings, the promotion type as an int, and the row id as a long. The
 * parent constructor runs first on the same cursor, then the twelve extra indexes are resolved, so
 * one wrapper reads both sets of columns.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.OrderProductTable;

public class OrderProductCursorWrapper extends ProductCursorWrapper implements OrderProductTable {

    private final int iOrderProductId;

    private final int iQuantity;

    private final int iDiscount;

    private final int iTotalSum;

    private final int iComment;

    private final int iActivePromotionId;

    private final int iSelectedPromotionId;

    private final int iActionPrice;

    private final int iPromotionType;

    private final int iResponseMessage;

    private final int iAgentPrice;

    private final int iCheckedPackSizeValue;

    /**
     * super(c) must come first, as Java requires, so the product column indexes are set before
     * these order product ones. A column not in the query gets -1.
     */
    public OrderProductCursorWrapper(Cursor c) {
        super(c);
        iOrderProductId = c.getColumnIndex("order_product_id");
        iQuantity = c.getColumnIndex("product_quantity");
        iDiscount = c.getColumnIndex("product_discount");
        iTotalSum = c.getColumnIndex("total_sum");
        iComment = c.getColumnIndex("comment");
        iActivePromotionId = c.getColumnIndex("active_promotion_id");
        iSelectedPromotionId = c.getColumnIndex("selected_promotion_id");
        iActionPrice = c.getColumnIndex("action_price");
        iPromotionType = c.getColumnIndex("promotion_type");
        iResponseMessage = c.getColumnIndex("resp_message");
        iAgentPrice = c.getColumnIndex("agentprice");
        iCheckedPackSizeValue = c.getColumnIndex("checked_pack_size_value");
    }

    /**
     * Read with getLong, unlike the string ids in the other wrappers.
     */
    public long getOrderProductId() {
        return getLong(iOrderProductId);
    }

    public BigDecimal getQuantity() {
        return getBigDecimal(iQuantity);
    }

    public BigDecimal getDiscount() {
        return getBigDecimal(iDiscount);
    }

    public BigDecimal getTotalSum() {
        return getBigDecimal(iTotalSum);
    }

    public String getComment() {
        return getString(iComment);
    }

    public String getActivePromotionId() {
        return getString(iActivePromotionId);
    }

    public String getSelectedPromotionId() {
        return getString(iSelectedPromotionId);
    }

    public BigDecimal getActionPrice() {
        return getBigDecimal(iActionPrice);
    }

    /**
     * Returned as the raw int from the column, with no mapping to an enum here.
     */
    public int getPromotionType() {
        return getInt(iPromotionType);
    }

    public String getResponseMessage() {
        return getString(iResponseMessage);
    }

    public BigDecimal getAgentPrice() {
        return getBigDecimal(iAgentPrice);
    }

    public BigDecimal getCheckedPackSizeValue() {
        return getBigDecimal(iCheckedPackSizeValue);
    }
}
