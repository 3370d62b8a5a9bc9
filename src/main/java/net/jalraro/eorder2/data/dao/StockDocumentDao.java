/*
 * Persists stock documents as JSON in stock_documents, keyed by document id, together with the
 * current username. Creating a document first loads its sales point and the client of that sales
 * point, fails if either is missing, and attaches both before serializing inside a transaction.
 * Replacing a document writes it through the shared insert-or-replace statement without those
 * lookups. Reading a document rebuilds it with StockDocument.createFromJson.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.StockDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.exception.DocumentRecreationException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class StockDocumentDao extends BaseDao implements StockDocumentTable {
    /**
     * The order of these columns fixes the bind indexes used by replaceStockDocument: 1 is the id,
     * 2 is the username and 3 is the JSON.
     */
    private final static String[] COLUMNS_TO_REPLACE = new String[]{
            "stock_document_id", "username", "document_json"
    };

    private final SQLiteStatement insertOrReplaceStatement;

    public StockDocumentDao(DbHelper databaseHelper) {
        super(databaseHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "stock_documents", COLUMNS_TO_REPLACE);
    }

    /**
     * Returns null for a null or empty id and when no row matches. Otherwise it deserializes only
     * the first row's document_json.
     */
    public StockDocument readStockDocument(String stockDocumentId) {
        if (stockDocumentId == null || stockDocumentId.isEmpty()) {
            return null;
        }
        String SQL = "SELECT document_json FROM stock_documents"
                + " WHERE stock_document_id = ?";
        String[] selectionArgs = new String[]{stockDocumentId};
        Cursor cursor = dbw.rawQuery(SQL, selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                String stockDocumentJson = cursor.getString(cursor.getColumnIndexOrThrow("document_json"));
                return StockDocument.createFromJson(stockDocumentJson);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public void createStockDocument(StockDocument stockDocument) throws DocumentRecreationException {
        dbw.beginTransactionNonExclusive();
        try {
            // A DocumentRecreationException thrown here leaves the method through the outer
            // finally without setTransactionSuccessful, so nothing is committed.
            SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(stockDocument.getSalesPointId());
            if (salesPoint == null) {
                throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.NO_SALESPOINT);
            }
            Client client = dbHelper.getClientDao().readClientBySalesPointId(stockDocument.getSalesPointId());
            if (client == null) {
                throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.NO_CLIENT);
            }
            stockDocument.setSalesPoint(salesPoint);
            stockDocument.setClient(client);
            stockDocument.setClientId(client.getClientId());

            String[] columnsToUse = new String[]{
                    "stock_document_id", "username", "document_json"
            };
            // A fresh plain-insert statement is built on every call and closed in the inner
            // finally. The username is bound only when non-empty, otherwise column 2 is written as
            // NULL.
            SQLiteStatement insertStatement = DataBaseUtils.makeInsertStatement(dbw, "stock_documents", columnsToUse);
            try {
                insertStatement.bindString(1, stockDocument.getDocumentId());
                String username = getUserName();
                if (!Utils.isStringEmpty(username)) {
                    insertStatement.bindString(2, getUserName());
                }
                try {
                    String documentJson = Utils.getObjectMapper().writeValueAsString(stockDocument);
                    insertStatement.bindString(3, documentJson);
                } catch (IOException e) {
                    e.printStackTrace();
                    CrashReporter.sendException(e);
                    return;
                }
                insertStatement.execute();
            } finally {
                insertStatement.close();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void replaceStockDocuments(List<StockDocument> stockDocuments) {
        // All replacements share one transaction, so a failure in any of them rolls back the whole
        // list. A null list throws before anything is written.
        dbw.beginTransactionNonExclusive();
        try {
            for (StockDocument stockDocument : stockDocuments) {
                replaceStockDocument(stockDocument);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void replaceStockDocument(StockDocument stockDocument) {
        // Every bind index is set again on each call, so the missing clearBindings does not carry
        // values over. The username is bound without an empty check, so a null one makes
        // bindString throw IllegalArgumentException.
        insertOrReplaceStatement.bindString(1, stockDocument.getDocumentId());
        insertOrReplaceStatement.bindString(2, getUserName());
        try {
            String documentJson = Utils.getObjectMapper().writeValueAsString(stockDocument);
            insertOrReplaceStatement.bindString(3, documentJson);
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.sendException(e);
            return;
        }
        insertOrReplaceStatement.execute();
    }

    public void deleteStockDocument(String stockDocumentId) {
        // Does nothing for a null or empty id. The delete runs through execSQL with a bind
        // argument and outside any transaction opened here.
        if (stockDocumentId == null || stockDocumentId.isEmpty()) {
            return;
        }
        String SQL = "DELETE FROM stock_documents WHERE stock_document_id = ?";
        String[] whereArgs = new String[]{stockDocumentId};
        dbw.execSQL(SQL, whereArgs);
    }
}
