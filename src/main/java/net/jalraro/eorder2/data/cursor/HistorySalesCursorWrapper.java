/*
 * Reads history sales rows. Ids come back as strings, order and invoice dates go through the
 * inherited getDateFromLong helper, and quantities, stock and prices come back as BigDecimal. A
 * max-date value is read as a boolean. The constructor resolves all eleven column indexes once,
 * using this query's snake_case column names, and each getter reads the current row.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.HistorySalesTable;

public class HistorySalesCursorWrapper extends CustomCursorWrapper implements HistorySalesTable {

    private final int iHistorySalesId;

    private final int iSalesPointId;

    private final int iProductId;

    private final int iOrderDate;

    private final int iOrderQuantity;

    private final int iInvoiceDate;

    private final int iInvoiceQuantity;

    private final int iClientStock;

    private final int iPrice;

    private final int iPriceWithTaxes;

    private final int iMaxDate;

    /**
     * Each index is -1 when the cursor lacks that column, for example when a query selects only
     * part of the table.
     */
    public HistorySalesCursorWrapper(Cursor c) {
        super(c);
        iHistorySalesId = c.getColumnIndex("history_sale_id");
        iSalesPointId = c.getColumnIndex("salespoint_id");
        iProductId = c.getColumnIndex("product_id");
        iOrderDate = c.getColumnIndex("order_date");
        iOrderQuantity = c.getColumnIndex("order_quantity");
        iInvoiceDate = c.getColumnIndex("invoice_date");
        iInvoiceQuantity = c.getColumnIndex("invoice_quantity");
        iClientStock = c.getColumnIndex("client_stock");
        iPrice = c.getColumnIndex("price");
        iPriceWithTaxes = c.getColumnIndex("pricewithtaxes");
        iMaxDate = c.getColumnIndex("max_date");
    }

    public String getHistorySalesId() {
        return getString(iHistorySalesId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public String getProductId() {
        return getString(iProductId);
    }

    /**
     * Order and invoice dates are both read through getDateFromLong.
     */
    public Date getOrderDate() {
        return getDateFromLong(iOrderDate);
    }

    public BigDecimal getOrderQuantity() {
        return getBigDecimal(iOrderQuantity);
    }

    public BigDecimal getPrice() {
        return getBigDecimal(iPrice);
    }

    public BigDecimal getiPriceWithTaxes() {
        return getBigDecimal(iPriceWithTaxes);
    }

    public Date getInvoiceDate() {
        return getDateFromLong(iInvoiceDate);
    }

    public BigDecimal getInvoiceQuantity() {
        return getBigDecimal(iInvoiceQuantity);
    }

    public BigDecimal getClientStock() {
        return getBigDecimal(iClientStock);
    }

    /**
     * Reports the max_date column as a boolean for the current row rather than as a date.
     */
    public boolean isMaxDate() {
        return getBoolean(iMaxDate);
    }
}
