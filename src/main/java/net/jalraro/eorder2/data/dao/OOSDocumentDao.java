/*
 * Persists OOS documents as whole JSON blobs in the oosdocument table, with the id, sales point
 * and state copied into their own columns for lookups. The plain methods touch only that table.
 * insertOrReplaceFull and deleteOOSDocumentFull also keep the document-details row in step through
 * DocumentDetailsDao and call the base-class hooks documentCreated and documentDeleted, all inside
 * one transaction. readOOSDocument is the way back from a row to an OOSDocument, and the
 * emptiness, full-delete and location methods build on it.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.OOSDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OOSDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.JsonUtils;

public class OOSDocumentDao extends BaseDocumentDao implements OOSDocumentTable {

    private final SQLiteStatement insertOrReplaceStatement;

    public OOSDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw, "oosdocument", new String[] { "oosdocumentid", "salespointid", "oosdocument", "state" });
    }

    /**
     * The full document is encoded to JSON in column 3, while the id, the sales point id and the
     * state name are duplicated into columns 1, 2 and 4 so that queries can filter without
     * decoding. The method opens its own transaction, which nests inside a caller's transaction.
     */
    public void insertOrReplace(OOSDocument oosDocument) {
        dbw.beginTransactionNonExclusive();
        try {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, oosDocument.getOOSDocumentModel().oosDocumentId);
            insertOrReplaceStatement.bindString(2, oosDocument.getOOSDocumentModel().salesPointId);
            insertOrReplaceStatement.bindString(3, JsonUtils.encode(oosDocument));
            // The state is stored by its enum name, the same form that readOOSDocument compares
            // when a state filter is given.
            insertOrReplaceStatement.bindString(4, oosDocument.getState().name());
            insertOrReplaceStatement.execute();
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void insertOrReplaceFull(OOSDocument oosDocument) {
        dbw.beginTransactionNonExclusive();
        try {
            // The nested transaction inside insertOrReplace commits only together with this outer
            // one, so if writing the details throws, the document row is rolled back as well.
            insertOrReplace(oosDocument);
            documentCreated(oosDocument.getOOSDocumentModel().salesPointId);
            DocumentDetailsDao documentDetailsDao = dbHelper.getDocumentDetailsDao();
            // makeDocumentDetails reads the model's salesPoint and client, so both must be set;
            // otherwise this throws and the whole transaction rolls back.
            documentDetailsDao.insertOrReplace(makeDocumentDetails(oosDocument, oosDocument.getOOSDocumentModel().salesPoint, oosDocument.getOOSDocumentModel().client));
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteOOSDocuments(Collection<String> oosDocumentIds) {
        if (CollectionUtils.isEmpty(oosDocumentIds)) {
            return;
        }
        // The ids are written into the IN-list text by prepareListForInQuery instead of being
        // bound as arguments.
        final String query = DataBaseUtils.prepareListForInQuery(oosDocumentIds);
        dbw.execSQL("DELETE FROM oosdocument WHERE " +
                "oosdocumentid IN (" + query + ") ");
    }

    public void deleteOOSDocumentFull(String oosDocumentId) {
        // The document is read before the transaction because its salesPointId, updated time and
        // lines are needed for documentDeleted and for the file cleanup afterwards. An unknown id
        // does nothing.
        OOSDocument oosDocument = readOOSDocument(oosDocumentId);
        if (oosDocument == null) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            documentDeleted(oosDocument.getOOSDocumentModel().salesPointId, oosDocument.getOOSDocumentModel().updated);
            deleteOOSDocuments(CollectionUtils.getList(oosDocumentId));
            DocumentDetailsDao documentDetailsDao = dbHelper.getDocumentDetailsDao();
            documentDetailsDao.deleteDocumentDetails(oosDocumentId);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
        // Attached line images are removed only after the database rows are gone.
        if (!CollectionUtils.isEmpty(oosDocument.getOOSDocumentModel().lines)) {
            // Each line's imgUrls are removed here. If the transaction above threw, execution
            // never reaches this point, so the files stay along with their rows.
            for (OOSDocumentProductModel oosDocumentProductModel : oosDocument.getOOSDocumentModel().lines) {
                FileUtils.removeFiles(oosDocumentProductModel.imgUrls);
            }
        }
    }

    public OOSDocument readOOSDocument(String oosDocumentId) {
        return readOOSDocument(oosDocumentId, null);
    }

    /**
     * With a null state only the id is matched. With a state, the row must also carry that state's
     * name, so a document stored in another state reads as null.
     */
    public OOSDocument readOOSDocument(String oosDocumentId, Order.State state) {
        final List<String> args = new ArrayList<String>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM oosdocument WHERE oosdocumentid = ? ");
        args.add(oosDocumentId);
        if (state != null) {
            queryBuilder.append("AND state = ? ");
            args.add(state.name());
        }

        final String query = queryBuilder.toString();
        final Cursor cursor = dbr.rawQuery(query, args.toArray(new String[args.size()]));
        final OOSDocumentCursorWrapper result = new OOSDocumentCursorWrapper(cursor);
        try {
            if (result.moveToFirst()) {
                return result.getOOSDocument();
            } else {
                return null;
            }
        } finally {
            result.close();
        }
    }

    public boolean isDocumentEmpty(String oosDocumentId) {
        OOSDocument oosDocument = readOOSDocument(oosDocumentId);
        // A missing document counts as empty; otherwise the document is empty when it has no
        // lines.
        if (oosDocument == null) {
            return true;
        } else {
            return oosDocument.getOOSDocumentModel().lines.isEmpty();
        }
    }

    public boolean isDocumentExists(String oosDocumentId) {
        // Checks for the row through isRowExists with an oosdocumentid filter, without reading or
        // decoding the stored JSON, and ignores the state.
        final Map<String, String> params = new HashMap<String, String>(1);
        params.put("oosdocumentid", oosDocumentId);
        return DataBaseUtils.isRowExists(dbr, "oosdocument", params);
    }

    /**
     * Copies fields from the model into a DocumentDetails. The sku is the line count, so a
     * document with 3 lines gets sku 3, and the type is always OOS_DOCUMENT.
     */
    private DocumentDetails makeDocumentDetails(final OOSDocument oosDocument, SalesPoint salesPoint, Client client) {
        DocumentDetails result = new DocumentDetails();
        result.setClientName(client.getName());
        result.setComment(oosDocument.getOOSDocumentModel().comment);
        result.setDivisionId(oosDocument.getOOSDocumentModel().divisionId);
        result.setDocumentId(oosDocument.getOOSDocumentModel().oosDocumentId);
        result.setDocumentState(oosDocument.getState());
        result.setDocumentType(DocumentType.OOS_DOCUMENT);
        result.setLastModifiedDate(oosDocument.getOOSDocumentModel().updated);
        result.setSalesPointAddress(salesPoint.getAddress());
        result.setSalespointId(oosDocument.getOOSDocumentModel().salesPointId);
        result.setSku(oosDocument.getOOSDocumentModel().lines.size());
        result.setUserId(oosDocument.getOOSDocumentModel().userId);
        return result;
    }

    public void updateOOSDocumentLocation(String oosDocumentId, SmartLocation location) {
        // The read, the change and the rewrite run in one transaction as a single unit. For an
        // unknown id the early return skips setTransactionSuccessful, and endTransaction then ends
        // a transaction that wrote nothing.
        dbw.beginTransactionNonExclusive();
        try {
            OOSDocument oosDocument = readOOSDocument(oosDocumentId);
            if (oosDocument == null) {
                return;
            }
            oosDocument.getOOSDocumentModel().location = location;
            insertOrReplace(oosDocument);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
