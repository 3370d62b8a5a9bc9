/*
 * Stores cash receipts in the cashreceipt table, one row per cashreceiptid, and reads them back.
 * Scalar fields map to columns, while the invoice and image URL lists are written as JSON text.
 * CashReceiptCursorWrapper turns a row back into a CashReceiptModel. Two existence checks look a
 * row up by receipt id or by document number.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CashReceiptCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.CashReceiptTable;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class CashReceiptDao extends BaseDocumentDao implements CashReceiptTable {
    /**
     * INSERT OR REPLACE, so writing an id that already exists replaces that row; parameters 1 to 8
     * follow the column array.
     */
    private SQLiteStatement insertStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "cashreceipt",
            new String[]{"cashreceiptid", "salespointid", "sum", "invoices", "cashreceiptdocumentnr", "imgurls",
                    "visitid", "advancepayment"});

    public CashReceiptDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void insertOrReplace(CashReceiptModel cashReceipt) {
        // Clearing first sets every parameter to NULL, so optional columns not bound below store
        // NULL instead of values left from the previous receipt.
        insertStatement.clearBindings();
        // bindString rejects null, so the id, sales point id, sum and document number must be set;
        // sum is stored as its toString text.
        insertStatement.bindString(1, cashReceipt.cashReceiptId);
        insertStatement.bindString(2, cashReceipt.salesPointId);
        insertStatement.bindString(3, cashReceipt.sum.toString());

        if (!Utils.isCollectionEmpty(cashReceipt.invoices)) {
            final String json;
            try {
                json = Utils.getObjectMapper().writeValueAsString(cashReceipt.invoices);
                insertStatement.bindString(4, json);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }


        insertStatement.bindString(5, cashReceipt.cashReceiptDocumentNr);

        if (!Utils.isCollectionEmpty(cashReceipt.imageUrls)) {
            final String json;
            try {
                json = Utils.getObjectMapper().writeValueAsString(cashReceipt.imageUrls);
                insertStatement.bindString(6, json);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        if (!StringUtils.isEmpty(cashReceipt.visitId)) {
            insertStatement.bindString(7, cashReceipt.visitId);
        }

        // Always bound through ObjectConverter.booleanToLong, unlike the optional columns above.
        insertStatement.bindLong(8, ObjectConverter.booleanToLong(cashReceipt.advancePayment));

        insertStatement.execute();
    }

    public boolean isDocumentExists(String cashReceiptId) {
        final Map<String, String> conditions = new HashMap<>(1);
        conditions.put("cashreceiptid", cashReceiptId);
        return DataBaseUtils.isRowExists(dbr, "cashreceipt", conditions);
    }

    public boolean isDocumentExistsByCashReceiptDocumentNr(String cashReceiptDocumentNr) {
        final Map<String, String> conditions = new HashMap<>(1);
        conditions.put("cashreceiptdocumentnr", cashReceiptDocumentNr);
        return DataBaseUtils.isRowExists(dbr, "cashreceipt", conditions);
    }

    public CashReceiptModel readCashReceipt(String cashReceiptId) {
        final String query = "SELECT * FROM cashreceipt WHERE cashreceiptid = ?";
        final Cursor c = dbr.rawQuery(query, new String[]{cashReceiptId});
        final CashReceiptCursorWrapper cursor = new CashReceiptCursorWrapper(c);
        try {
            // No matching row gives null; if several matched, only the first would be read.
            if (!cursor.moveToFirst()) return null;

            final CashReceiptModel cashReceipt = new CashReceiptModel();


            cashReceipt.cashReceiptId = cursor.getCashReceiptId();
            cashReceipt.salesPointId = cursor.getSalesPointId();
            cashReceipt.sum = cursor.getSum();
            cashReceipt.invoices = cursor.getInvoices();
            cashReceipt.cashReceiptDocumentNr = cursor.getCashReceiptDocumentNr();
            cashReceipt.imageUrls = cursor.getImageUrls();
            cashReceipt.visitId = cursor.getVisitId();
            cashReceipt.advancePayment = cursor.isAdvancePayment();

            return cashReceipt;
        } finally {
            cursor.close();
        }

    }
}
