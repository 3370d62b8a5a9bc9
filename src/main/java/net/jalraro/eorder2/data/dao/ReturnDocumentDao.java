/*
 * Persists return documents in return_documents, keeping the whole document as JSON in
 * document_json beside columns that can be read without parsing it: client name, address, product
 * count, state and last-modified time. Creation and deletion each run in one transaction that also
 * updates document details through DocumentDetailsDao and calls the base hooks documentCreated or
 * documentDeleted with the sales point id. Replacement writes the row with insert-or-replace and,
 * unless it is a pure push, also refreshes the timestamp and the details. Reads either rebuild the
 * object from JSON or fetch single columns.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.cursor.ReturnDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.ReturnDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ReturnDocumentUtils;
import net.jalraro.eorder2.util.Utils;

public class ReturnDocumentDao extends BaseDocumentDao implements ReturnDocumentTable {
    private static final String LOG_TAG = ReturnDocumentDao.class.getSimpleName();
    /**
     * Keeps the document details in step with each insert, non-pure replace and delete of a
     * document row.
     */
    private final DocumentDetailsDao documentDetailsDao;

    public ReturnDocumentDao(DbHelper dbHelper){
        super(dbHelper);
        documentDetailsDao = dbHelper.getDocumentDetailsDao();
    }

    /**
     * True when a row with this document id is present; the filter map holds just that one column.
     */
    public boolean isDocumentExists(String documentId) {
        Map<String, String> filter = new HashMap<>(1);
        filter.put("document_id", documentId);
        return DataBaseUtils.isRowExists(dbr, "return_documents", filter);
    }

    /**
     * A null document is ignored, while a missing or empty id is rejected before any write. Sales
     * point and client are loaded by the linked sales point id and set on the document before it
     * is serialized, so both the JSON and the client_name and sp_address columns carry them. If
     * either lookup yields null, the later getName or getAddress call throws and the transaction
     * ends without being marked successful, so nothing is kept.
     */
    public void createReturnDocument(ReturnDocument returnDocument) {
        if (returnDocument == null) {
            return;
        }
        if (returnDocument.getDocumentId() == null || returnDocument.getDocumentId().isEmpty()) {
            throw new IllegalArgumentException("Document must contain unique id");
        }

        dbw.beginTransactionNonExclusive();
        try {
            final SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(returnDocument.getRelationsLinksHolder().salesPointId);
            final Client client = dbHelper.getClientDao().readClientBySalesPointId(returnDocument.getRelationsLinksHolder().salesPointId);
            returnDocument.setSalesPoint(salesPoint);
            returnDocument.setClient(client);
            String[] returnDocumentColumns = {"document_id", "salespoint_id", "pricelist_id", "document_json", "client_name", "sp_address", "products_count", "document_state", "last_modified"};
            final SQLiteStatement documentInsertStatement = DataBaseUtils.makeInsertStatement(dbw, "return_documents", returnDocumentColumns);
            documentInsertStatement.bindString(1, returnDocument.getDocumentId());
            SalesApplication app = (SalesApplication) dbHelper.getContext().getApplicationContext();
            documentInsertStatement.bindString(2, returnDocument.getRelationsLinksHolder().salesPointId);
            // An empty price list id leaves position 3 unbound, which SQLite stores as NULL.
            if (!Utils.isStringEmpty(returnDocument.getRelationsLinksHolder().priceListId)) {
                documentInsertStatement.bindString(3, returnDocument.getRelationsLinksHolder().priceListId);
            }
            try {
                String jsonData = Utils.getObjectMapper().writeValueAsString(returnDocument);
                documentInsertStatement.bindString(4, jsonData);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            documentInsertStatement.bindString(5, returnDocument.getClient().getName());
            documentInsertStatement.bindString(6, returnDocument.getSalesPoint().getAddress());
            documentInsertStatement.bindLong(7, returnDocument.getProducts().size());
            documentInsertStatement.bindString(8, returnDocument.getDocumentState().toString());
            // last_modified holds the current time in milliseconds since the epoch.
            documentInsertStatement.bindLong(9, new Date().getTime());
            documentInsertStatement.execute();
            documentInsertStatement.close();

            // Details are written inside the same transaction, so they commit or roll back
            // together with the document row.
            documentDetailsDao.insertOrReplace(ReturnDocumentUtils.makeDocumentDetails(returnDocument, getUserId()));
            documentCreated(returnDocument.getRelationsLinksHolder().salesPointId);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns null when no row matches; otherwise rebuilds the document from the JSON column
     * alone.
     */
    public ReturnDocument readReturnDocument(final String documentId) {
        final String sql = "SELECT document_json FROM return_documents WHERE document_id = ?";
        Cursor cursor = dbw.rawQuery(sql, new String[]{documentId});
        try {
            if (!cursor.moveToFirst()) return null;
            final String json = cursor.getString(cursor.getColumnIndexOrThrow("document_json"));
            return ReturnDocument.createFromJson(json);
        } finally {
            cursor.close();
        }
    }

    /**
     * Rewrites the row without a new last_modified and without touching the document details.
     */
    public void replacePureReturnDocument(ReturnDocument returnDocument) {
        replaceReturnDocument(returnDocument, true);
    }

    public void replaceReturnDocument(ReturnDocument returnDocument) {
        replaceReturnDocument(returnDocument, false);
    }

    /**
     * Opens no transaction of its own and needs the document's client and sales point already set,
     * since their name and address are bound directly. The document passes through
     * clearUselessData before serializing, so the JSON is written from the object as left by that
     * call. Insert-or-replace swaps the whole row, so with isPurePush position 9 stays unbound and
     * last_modified becomes NULL. An empty price list id likewise leaves pricelist_id NULL.
     */
    private void replaceReturnDocument(ReturnDocument returnDocument, boolean isPurePush) {
        String[] returnDocumentColumns = {"document_id", "salespoint_id", "pricelist_id", "document_json", "client_name", "sp_address", "products_count", "document_state", "last_modified"};
        final SQLiteStatement documentInsertStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "return_documents", returnDocumentColumns);
        ReturnDocumentUtils.clearUselessData(returnDocument);
        documentInsertStatement.bindString(1, returnDocument.getDocumentId());
        documentInsertStatement.bindString(2, returnDocument.getRelationsLinksHolder().salesPointId);
        if (!Utils.isStringEmpty(returnDocument.getRelationsLinksHolder().priceListId)) {
            documentInsertStatement.bindString(3, returnDocument.getRelationsLinksHolder().priceListId);
        }
        try {
            String jsonData = Utils.getObjectMapper().writeValueAsString(returnDocument);
            documentInsertStatement.bindString(4, jsonData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        documentInsertStatement.bindString(5, returnDocument.getClient().getName());
        documentInsertStatement.bindString(6, returnDocument.getSalesPoint().getAddress());
        documentInsertStatement.bindLong(7, returnDocument.getProducts().size());
        documentInsertStatement.bindString(8, returnDocument.getDocumentState().toString());
        if (!isPurePush) {
            documentInsertStatement.bindLong(9, new Date().getTime());
        }

        documentInsertStatement.execute();
        documentInsertStatement.close();
        if (!isPurePush) {
            documentDetailsDao.insertOrReplace(ReturnDocumentUtils.makeDocumentDetails(returnDocument,getUserId()));
        }
    }

    /**
     * True only when a row exists and its products_count is 0; a missing document gives false, not
     * true.
     */
    public boolean isDocumentEmpty(String documentId) {
        MLog.d(LOG_TAG, "SELECT products_count FROM return_documents WHERE document_id = ?");
        final ReturnDocumentCursorWrapper cursor =
                new ReturnDocumentCursorWrapper(
                        dbr.rawQuery("SELECT products_count FROM return_documents WHERE document_id = ?",
                                new String[]{documentId}));
        try {
            if (cursor.moveToFirst()) {
                return !(cursor.getProductsCount() != 0);
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * The sales point id and last-modified date are read before the DELETE, because the row is
     * gone afterwards and documentDeleted needs both. Any signature file named in the stored JSON
     * is removed first, and that file removal is not part of the database transaction.
     */
    public void deleteReturnDocument(String documentId) {
        dbw.beginTransactionNonExclusive();
        try {
            ReturnDocument doc = readReturnDocument(documentId);
            if(doc != null && !Utils.isStringEmpty(doc.getSignatureLocation())) {
                //should delete signature from device too
                FileUtils.removeFile(doc.getSignatureLocation());
            }
            final String spId = readReturnDocumentColumn(documentId, "salespoint_id");
            final Date lastModified = readReturnDocumentLastModifiedDate(documentId);

            dbw.execSQL("DELETE FROM return_documents WHERE document_id = ?", new String[]{documentId});
            documentDetailsDao.deleteDocumentDetails(documentId);
            documentDeleted(spId, lastModified);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the named column of the matching row as text, or null for an empty id or no match.
     * columnName is placed into the SQL text as given.
     */
    public String readReturnDocumentColumn(String documentId, String columnName) {
        if (Utils.isStringEmpty(documentId)) {
            return null;
        }
        final String query = "SELECT " + columnName + " FROM return_documents WHERE document_id = ?";
        final ReturnDocumentCursorWrapper cursor =
                new ReturnDocumentCursorWrapper(dbw.rawQuery(query, new String[]{documentId}));
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns null for an empty id or when no row matches; deleteReturnDocument uses it to pass
     * the old timestamp to documentDeleted.
     */
    public Date readReturnDocumentLastModifiedDate(String documentId) {
        if (Utils.isStringEmpty(documentId)) {
            return null;
        }
        final String query = "SELECT last_modified FROM return_documents WHERE document_id = ?";
        final ReturnDocumentCursorWrapper cursor =
                new ReturnDocumentCursorWrapper(dbw.rawQuery(query, new String[]{documentId}));
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLastModifiedDate();
            }
        } finally {
            cursor.close();
        }
        return null;
    }
}
