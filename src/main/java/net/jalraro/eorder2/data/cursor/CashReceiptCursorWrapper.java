/*
 * Reads cash receipt rows from a database cursor, resolving each column's index once in the
 * constructor and returning typed values for the row the cursor currently points at. Plain columns
 * go through the CustomCursorWrapper getters. The invoices and imgurls columns hold JSON text that
 * is parsed with the shared Utils object mapper on each call, so the caller must position the
 * cursor before reading.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.CashReceiptTable;
import net.jalraro.eorder2.entity.data.CashReceiptInvoice;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class CashReceiptCursorWrapper extends CustomCursorWrapper implements CashReceiptTable {

    /**
     * Indexes come from getColumnIndex, which gives -1 when the query did not select that column,
     * so the query must include every column whose getter is used.
     */
    private final int iCashReceiptId;
    private final int iSalesPointId;
    private final int iSum;
    private final int iInvoices;
    private final int iCashReceiptDocumentNr;
    private final int iImgUrls;
    private final int iVisitId;
    private final int iAdvancePayment;

    public CashReceiptCursorWrapper(Cursor cursor) {
        super(cursor);

        iCashReceiptId = cursor.getColumnIndex("cashreceiptid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iSum = cursor.getColumnIndex("sum");
        iInvoices = cursor.getColumnIndex("invoices");
        iCashReceiptDocumentNr = cursor.getColumnIndex("cashreceiptdocumentnr");
        iImgUrls = cursor.getColumnIndex("imgurls");
        iVisitId = cursor.getColumnIndex("visitid");
        iAdvancePayment = cursor.getColumnIndex("advancepayment");
    }

    public String getVisitId() {
        return getString(iVisitId);
    }

    public String getCashReceiptDocumentNr() {
        return getString(iCashReceiptDocumentNr);
    }

    public String getCashReceiptId() {
        return getString(iCashReceiptId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public BigDecimal getSum() {
        return getBigDecimal(iSum);
    }

    /**
     * An empty column yields an empty list. Text that fails to parse is reported to CrashReporter
     * and yields null, so callers must handle both results.
     */
    public List<CashReceiptInvoice> getInvoices() {
        String invoicesStr = getString(iInvoices);
        if (Utils.isStringEmpty(invoicesStr)) {
            return new ArrayList<>(0);
        }

        try {
            return Utils.getObjectMapper().readValue(
                    invoicesStr,
                    new TypeReference<List<CashReceiptInvoice>>() {}
            );
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }

    }

    /**
     * Follows the same rules as getInvoices: empty text gives an empty list, and unparsable JSON
     * gives null after being reported.
     */
    public List<String> getImageUrls() {
        String imgUrlsStr = getString(iImgUrls);
        if (Utils.isStringEmpty(imgUrlsStr)) {
            return new ArrayList<>(0);
        }

        try {
            return Utils.getObjectMapper().readValue(
                    imgUrlsStr,
                    new TypeReference<List<String>>(){}
            );
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    public boolean isAdvancePayment() {
        return getBoolean(iAdvancePayment);
    }
}
