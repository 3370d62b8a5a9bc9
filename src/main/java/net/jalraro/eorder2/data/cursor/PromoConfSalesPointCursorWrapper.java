/*
 * Reads promotion configuration rows per sales point: the promotion and sales point ids as text,
 * and the discount and shop price as BigDecimal values. Each is taken from the cursor's current
 * row, using indexes resolved once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.PromoConfSalesPointTable;

public class PromoConfSalesPointCursorWrapper extends CustomCursorWrapper implements PromoConfSalesPointTable {

    private final int iPromotionId;
    private final int iSalesPointId;
    private final int iDiscount;
    private final int iShopPrice;

    public PromoConfSalesPointCursorWrapper(Cursor cursor) {
        super(cursor);

        iPromotionId = cursor.getColumnIndex("promotion_id");
        iSalesPointId = cursor.getColumnIndex("salespoint_id");
        iDiscount = cursor.getColumnIndex("discount");
        iShopPrice = cursor.getColumnIndex("shopprice");
    }

    public String getPromotionId() {
        return getString(iPromotionId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    /**
     * The discount and shop price both come from the inherited getBigDecimal helper, so callers
     * combine them with BigDecimal arithmetic.
     */
    public BigDecimal getDiscount() {
        return getBigDecimal(iDiscount);
    }

    public BigDecimal getShopPrice() {
        return getBigDecimal(iShopPrice);
    }
}
