/*
 * Persists price check documents. Each row keeps the document id, its sales point, its state name
 * and the whole document encoded as JSON. insertOrReplace writes just that row.
 * insertOrReplaceFull also calls documentCreated and stores a DocumentDetails summary built by
 * makeDocumentDetails. deletePriceCheckDocumentFull calls documentDeleted, removes the row and its
 * details, and then removes the image files named in the document lines. Methods that change
 * several things wrap them in a transaction, and insertOrReplace's own transaction on the same dbw
 * nests inside the outer one.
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
import net.jalraro.eorder2.data.cursor.PriceCheckDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PriceCheckDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.JsonUtils;

public class PriceCheckDocumentDao extends BaseDocumentDao implements PriceCheckDocumentTable {

    /**
     * Columns bind as 1 document id, 2 sales point id, 3 JSON text and 4 state name, in the order
     * given in the constructor.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public PriceCheckDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "pricecheckdocument",
                new String[]{"pricecheckdocumentid", "salespointid", "pricecheckdocument", "state"});
    }

    public void insertOrReplace(PriceCheckDocument doc) {
        dbw.beginTransactionNonExclusive();
        try {
            insertOrReplaceStatement.clearBindings();
            insertOrReplaceStatement.bindString(1, doc.getPriceCheckDocumentModel().priceCheckDocumentId);
            insertOrReplaceStatement.bindString(2, doc.getPriceCheckDocumentModel().salesPointId);
            // The full document, including lines and location, goes into one text column. Changing
            // any field therefore means rewriting the whole row, as
            // updatePriceCheckDocumentLocation does.
            insertOrReplaceStatement.bindString(3, JsonUtils.encode(doc));
            insertOrReplaceStatement.bindString(4, doc.getState().name());
            insertOrReplaceStatement.execute();
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Runs the row write, the documentCreated call and the details upsert as one unit. The model
     * must carry a non-null salesPoint and client, since makeDocumentDetails dereferences both.
     */
    public void insertOrReplaceFull(PriceCheckDocument doc) {
        dbw.beginTransactionNonExclusive();
        try {
            insertOrReplace(doc);
            documentCreated(doc.getPriceCheckDocumentModel().salesPointId);
            DocumentDetailsDao documentDetailsDao = dbHelper.getDocumentDetailsDao();
            documentDetailsDao.insertOrReplace(makeDocumentDetails(doc, doc.getPriceCheckDocumentModel().salesPoint, doc.getPriceCheckDocumentModel().client));
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deletePriceCheckDocuments(Collection<String> priceCheckDocumentIds) {
        if (CollectionUtils.isEmpty(priceCheckDocumentIds)) {
            return;
        }
        String idsInStatement = DataBaseUtils.prepareListForInQuery(priceCheckDocumentIds);
        String query = "DELETE FROM pricecheckdocument" +
                " WHERE pricecheckdocumentid IN (" + idsInStatement + ") ";
        dbw.execSQL(query);
    }

    public void deletePriceCheckDocumentFull(String priceCheckDocumentId) {
        // Read before the transaction because its sales point, updated time and line images are
        // needed after the row is gone. A missing id makes the whole call do nothing.
        PriceCheckDocument priceCheckDoc = readPriceCheckDocument(priceCheckDocumentId);
        if (priceCheckDoc == null) {
            return;
        }
        dbw.beginTransactionNonExclusive();
        try {
            documentDeleted(priceCheckDoc.getPriceCheckDocumentModel().salesPointId, priceCheckDoc.getPriceCheckDocumentModel().updated);
            deletePriceCheckDocuments(CollectionUtils.getList(new String[]{priceCheckDocumentId}));
            dbHelper.getDocumentDetailsDao().deleteDocumentDetails(priceCheckDocumentId);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
        // Reached only after the transaction ends normally; an exception inside it propagates
        // before any image file is touched.
        if (!CollectionUtils.isEmpty(priceCheckDoc.getPriceCheckDocumentModel().lines)) {
            for (PriceCheckDocumentProductModel priceCheckDocumentProductModel : priceCheckDoc.getPriceCheckDocumentModel().lines) {
                FileUtils.removeFiles(priceCheckDocumentProductModel.imgUrls);
            }
        }
    }

    public PriceCheckDocument readPriceCheckDocument(String priceCheckDocumentId) {
        return readPriceCheckDocument(priceCheckDocumentId, null);
    }

    /**
     * A null state matches any state. Example: with a state set, the query becomes WHERE
     * pricecheckdocumentid = ? AND state = ? with arguments id and state.name(). Only the first
     * matching row is decoded, and null is returned when there is none.
     */
    public PriceCheckDocument readPriceCheckDocument(String priceCheckDocumentId, Order.State state) {
        List<String> selectionArgs = new ArrayList<>();
        StringBuilder queryBuilderCondition = new StringBuilder();
        queryBuilderCondition.append("SELECT * FROM pricecheckdocument");
        queryBuilderCondition.append(" WHERE pricecheckdocumentid = ? ");
        selectionArgs.add(priceCheckDocumentId);
        if (state != null) {
            queryBuilderCondition.append("AND state = ? ");
            selectionArgs.add(state.name());
        }
        String query = queryBuilderCondition.toString();
        Cursor cursor = dbr.rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));
        PriceCheckDocumentCursorWrapper priceCheckDocumentCursorWrapper = new PriceCheckDocumentCursorWrapper(cursor);
        try {
            if (!priceCheckDocumentCursorWrapper.moveToFirst()) {
                return null;
            }
            return priceCheckDocumentCursorWrapper.getPriceCheckDocument();
        } finally {
            priceCheckDocumentCursorWrapper.close();
        }
    }

    /**
     * A document that is not stored counts as empty. Otherwise the result is whether its lines
     * list has no entries.
     */
    public boolean isDocumentEmpty(String priceCheckDocumentId) {
        PriceCheckDocument priceCheckDocument = readPriceCheckDocument(priceCheckDocumentId);
        if (priceCheckDocument == null) {
            return true;
        }
        return priceCheckDocument.getPriceCheckDocumentModel().lines.isEmpty();
    }

    /**
     * Checks the row by id alone, without decoding the stored JSON as readPriceCheckDocument
     * would.
     */
    public boolean isDocumentExists(String priceCheckDocumentId) {
        Map<String, String> whereMap = new HashMap<>(1);
        whereMap.put("pricecheckdocumentid", priceCheckDocumentId);
        return DataBaseUtils.isRowExists(dbr, "pricecheckdocument", whereMap);
    }

    /**
     * Builds the summary row. sku is the number of lines, the last modified date is the model's
     * updated value, and the type is fixed to PRICE_CHECK_DOCUMENT.
     */
    private DocumentDetails makeDocumentDetails(PriceCheckDocument doc, SalesPoint sp, Client client) {
        DocumentDetails dd = new DocumentDetails();
        dd.setClientName(client.getName());
        dd.setComment(doc.getPriceCheckDocumentModel().comment);
        dd.setDivisionId(doc.getPriceCheckDocumentModel().divisionId);
        dd.setDocumentId(doc.getPriceCheckDocumentModel().priceCheckDocumentId);
        dd.setDocumentState(doc.getState());
        dd.setDocumentType(DocumentType.PRICE_CHECK_DOCUMENT);
        dd.setLastModifiedDate(doc.getPriceCheckDocumentModel().updated);
        dd.setSalesPointAddress(sp.getAddress());
        dd.setSalespointId(doc.getPriceCheckDocumentModel().salesPointId);
        dd.setSku(doc.getPriceCheckDocumentModel().lines.size());
        dd.setUserId(doc.getPriceCheckDocumentModel().userId);
        return dd;
    }

    /**
     * Reading, changing and rewriting form one transaction. When the document is missing, the
     * method returns before setTransactionSuccessful and nothing is written.
     */
    public void updatePriceCheckDocumentLocation(String priceCheckDocumentId, SmartLocation smartLocation) {
        dbw.beginTransactionNonExclusive();
        try {
            PriceCheckDocument pcd = readPriceCheckDocument(priceCheckDocumentId);
            if (pcd == null) {
                return;
            }
            pcd.getPriceCheckDocumentModel().location = smartLocation;
            insertOrReplace(pcd);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

}
