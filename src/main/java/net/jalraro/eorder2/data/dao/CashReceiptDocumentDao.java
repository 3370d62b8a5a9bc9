/*
 * Saves and reads the envelope around a cash receipt in the cashreceiptdocument table: the whole
 * receipt as JSON, a send state, a last modified time, an error text and image locations.
 * insertOrReplaceFullCashReceiptDocument writes the envelope, the receipt row, the
 * created-documents counter and a DocumentDetails entry in one transaction. updateFullState sets
 * the state here and in the document details together. The state reuses Order.State and is stored
 * by enum name.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CashReceiptDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.CashReceiptDocumentTable;
import net.jalraro.eorder2.entity.data.CashReceiptDocument;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CashReceiptUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class CashReceiptDocumentDao extends BaseDocumentDao implements CashReceiptDocumentTable {

    /**
     * INSERT OR REPLACE keyed on cashreceiptid; parameters 1 to 6 follow the column array.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "cashreceiptdocument",
            new String[]{"cashreceiptid", "cashreceipt", "state", "lastmodifieddate", "error", "imglocs"});

    public CashReceiptDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void insertOrReplace(CashReceiptDocument cashReceiptDocument) {
        // Resets all parameters to NULL so an empty error or missing image list is not carried
        // over from the previous document.
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, cashReceiptDocument.getCashReceipt().cashReceiptId);

        try {
            // If serialization fails, the failure is reported and column 2 stays NULL, but the row
            // is still written.
            final String json = Utils.getObjectMapper().writeValueAsString(cashReceiptDocument.getCashReceipt());
            insertOrReplaceStatement.bindString(2, json);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }

        insertOrReplaceStatement.bindString(3, cashReceiptDocument.getState().name());
        // Stored as epoch milliseconds; getLastModifiedDate must be non-null or this throws.
        insertOrReplaceStatement.bindLong(4, cashReceiptDocument.getLastModifiedDate().getTime());

        if (!Utils.isStringEmpty(cashReceiptDocument.getErrorMessage())) {
            insertOrReplaceStatement.bindString(5, cashReceiptDocument.getErrorMessage());
        }

        if (!Utils.isCollectionEmpty(cashReceiptDocument.getImageLocations())) {
            final String json;
            try {
                json = Utils.getObjectMapper().writeValueAsString(cashReceiptDocument.getImageLocations());
                insertOrReplaceStatement.bindString(6, json);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        insertOrReplaceStatement.execute();
    }

    public CashReceiptDocument readCashReceiptDocument(String cashReceiptId) {

        final Cursor cursor = dbr.rawQuery("SELECT * FROM cashreceiptdocument WHERE cashreceiptid = ? ",
                new String[]{cashReceiptId});

        final CashReceiptDocumentCursorWrapper c = new CashReceiptDocumentCursorWrapper(cursor);

        try {
            // Null when no row matches; otherwise the wrapper reads each column into the
            // document's fields.
            if (!c.moveToFirst()) {
                return null;
            }

            final CashReceiptDocument document = new CashReceiptDocument();

            document.setCashReceipt(c.getCashReceipt());
            document.setLastModifiedDate(c.getLastModifiedDate());
            document.setState(c.getState());
            document.setErrorMessage(c.getErrorMessage());
            document.setImageLocations(c.getImageLocations());

            return document;
        } finally {
            c.close();
        }
    }


    public void insertOrReplaceFullCashReceiptDocument(CashReceiptDocument cashReceiptDocument, SalesPoint salesPoint, Client client, int cashReceiptCounter) {
        // All four writes share one transaction; if any throws, endTransaction runs without
        // setTransactionSuccessful and the transaction is rolled back.
        dbw.beginTransactionNonExclusive();

        try {
            insertOrReplace(cashReceiptDocument);
            // The receipt also gets its own row in cashreceipt; the created-document counter below
            // is raised on every call, including replacements of an existing receipt.
            dbHelper.getCashReceiptDao().insertOrReplace(cashReceiptDocument.getCashReceipt());

            // Update statistic for created documents
            documentCreated(cashReceiptDocument.getCashReceipt().salesPointId);

            // The counter is passed as text, so 7 becomes the string "7" for the document details.
            final DocumentDetails documentDetails = CashReceiptUtils.makeDocumentDetails(cashReceiptDocument, salesPoint, client,
                    "" + cashReceiptCounter);
            dbHelper.getDocumentDetailsDao().insertOrReplace(documentDetails);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void updateFullState(String cashReceiptId, Order.State state) {
        dbw.beginTransactionNonExclusive();

        try {
            final String query = "UPDATE cashreceiptdocument SET state = ? WHERE cashreceiptid = ? ";
            // An unknown id updates no rows and raises no error; the document details are still
            // updated with the same state.
            dbw.execSQL(query, new String[]{state.name(), cashReceiptId});

            dbHelper.getDocumentDetailsDao().updateDocumentState(cashReceiptId, state);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void updateErrorMessage(String cashReceiptId, String errorMessage) {
        // Runs outside any transaction and leaves the state and document details untouched.
        final String query = "UPDATE cashreceiptdocument SET error = ? WHERE cashreceiptid = ? ";
        dbw.execSQL(query, new String[]{errorMessage, cashReceiptId});
    }
}
