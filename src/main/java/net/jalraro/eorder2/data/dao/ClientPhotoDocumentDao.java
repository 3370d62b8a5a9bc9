/*
 * Persists client photo documents in client_photo_documents and keeps related tables in step with
 * them. A full create checks that the sales point and client exist, upserts the document row
 * through a statement compiled in the constructor, builds a DocumentDetails summary from the
 * document, photo metadata, client and sales point, stores it through the document-details DAO and
 * raises documentCreated, all in one transaction. A raw create writes only the document row. State
 * changes update the document and its details together. Other methods read or write single columns
 * by document id, look documents up by photo metadata id or state, and set the pinned flag on
 * photo_meta_data rows reached through the documents.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.data.cursor.ClientPhotoDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.ClientPhotoDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.IPhotosMetaData;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class ClientPhotoDocumentDao  extends BaseDocumentDao implements ClientPhotoDocumentTable {

    private static final String LOG_TAG = ClientPhotoDocumentDao.class.getSimpleName();

    /**
     * This order fixes the bind positions 1 to 10 used by both create paths; reordering it means
     * changing every bindX index below.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = {
            "document_id",
            "salespoint_id",
            "photo_metadata_id",
            "document_state",
            "is_photo_sent",
            "divisionid",
            "last_sent_img_position",
            "errormessage",
            "created",
            "visitid"
    };

    /**
     * Shared by both create methods, which clear its bindings before each use.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public ClientPhotoDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
                "client_photo_documents", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);
    }

    /**
     * Checks existence by the document_id key through the read handle.
     */
    public boolean isExists(String documentId) {
        Map<String,String> primaryKeys = new HashMap<>(1);
        primaryKeys.put("document_id", documentId);
        return DataBaseUtils.isRowExists(dbr,"client_photo_documents",primaryKeys);
    }


    /**
     * Both updates share one transaction, so the document row and its DocumentDetails state change
     * together or not at all; the state is stored as its toString text.
     */
    public void changeClientPhotoDocumentState(String clientPhotoDocumentId, Order.State state) {
        String sql = "UPDATE client_photo_documents SET document_state = ? " +
                "WHERE document_id = ?";
        MLog.d(LOG_TAG, sql);

        dbw.beginTransactionNonExclusive();

        try {
            dbw.execSQL(sql, new String[]{state.toString(), clientPhotoDocumentId});

            dbHelper.getDocumentDetailsDao().updateDocumentState(clientPhotoDocumentId, state);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * The column name is spliced into the SQL and the value is bound; it runs outside any
     * transaction of its own.
     */
    public void changeClientPhotoColumnValue(String clientPhotoDocumentId, String columnName, String value) {
        String sql = "UPDATE client_photo_documents SET "+columnName+" = ? WHERE "+
                "document_id = ?";
        dbw.execSQL(sql,new String[]{value,clientPhotoDocumentId});
    }

    /**
     * Returns the column as a string, or null when no document has this id.
     */
    public String readColumn(String clientPhotoDocumentId, String columnName) {
        String sql = "SELECT " + columnName + " FROM client_photo_documents"+
                " WHERE document_id = ?";
        Cursor cursor = dbr.rawQuery(sql,new String[]{clientPhotoDocumentId});
        try {
            if(cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The numeric id is passed as text. If no document references this photo metadata, the lookup
     * is empty and null is returned; otherwise a second query loads the full document.
     */
    public ClientPhotoDocument readClientPhotoDocumentByPhotoId(long photoId) {
        String query = "SELECT document_id FROM client_photo_documents" +
                " WHERE photo_metadata_id = ?";
        String argument = "" + photoId;

        String clientPhotoDocumentId = DataBaseUtils.readValue(dbr, query, new String[]{argument});
        if (Utils.isStringEmpty(clientPhotoDocumentId)) {
            return null;
        }

        return readClientPhotoDocument(clientPhotoDocumentId);
    }

    /**
     * The document id comes from the argument, not the cursor, and the division id is taken from
     * the wrapper's getPriceListId; returns null when no row matches.
     */
    public ClientPhotoDocument readClientPhotoDocument(final String clientPhotoDocumentId) {
        String query = "SELECT * FROM client_photo_documents WHERE document_id = ?";
        Cursor cursor = dbr.rawQuery(query, new String[]{clientPhotoDocumentId});
        ClientPhotoDocumentCursorWrapper wrapper = new ClientPhotoDocumentCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                ClientPhotoDocument clientPhotoDocument = new ClientPhotoDocument();
                clientPhotoDocument.setDocumentId(clientPhotoDocumentId);
                clientPhotoDocument.setSalesPointId(wrapper.getSalesPointId());
                clientPhotoDocument.setPhotoMetaDataId(wrapper.getPhotoMetaDataId());
                clientPhotoDocument.setDocumentState(wrapper.getDocumentState());
                clientPhotoDocument.setAllPhotosSent(wrapper.isPhotoSent());
                clientPhotoDocument.setDivisionId(wrapper.getPriceListId());
                clientPhotoDocument.setLastSentImagePosition(wrapper.getLastSentImagePosition());
                clientPhotoDocument.setErrorMessage(wrapper.getErrorMessage());
                clientPhotoDocument.setCreated(wrapper.getCreated());
                clientPhotoDocument.setVisitId(wrapper.getVisitId());
                return clientPhotoDocument;
            } else {
                return null;
            }
        } finally {
            wrapper.close();
        }
    }

    /**
     * Matches the state by its toString text and collects column 0, the document id, from every
     * row.
     */
    public List<String> readDocumentIdsByState(Order.State state) {
        String query = "SELECT document_id FROM client_photo_documents WHERE document_state = ?";
        Cursor cursor = dbr.rawQuery(query,new String[]{state.toString()});
        ClientPhotoDocumentCursorWrapper wrapper = new ClientPhotoDocumentCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    public void updateErrorMessage(String clientPhotoDocumentId, String errorMessage) {
        String sql = "UPDATE client_photo_documents SET "
                + "errormessage = ? WHERE document_id = ?";
        dbw.execSQL(sql, new String[]{errorMessage ,clientPhotoDocumentId});
    }

    /**
     * Splits the ids by flag and runs at most two UPDATEs in one transaction. For example, {a:
     * true, b: false, c: true} sets pinned = 1 on the metadata of a and c and pinned = 0 on that
     * of b; an empty or null map does nothing.
     */
    public void updatePinnedStates(Map<String,Boolean> pinnedStates) {
        if(Utils.isMapEmpty(pinnedStates)) {
            return;
        }
        String updatePinnedSql = "UPDATE photo_meta_data SET pinned = %s " +
                "WHERE photo_meta_data_id IN ( " +
                "SELECT photo_metadata_id FROM client_photo_documents " +
                "WHERE document_id IN (%s) ) ";
        List<String> idsWithTrueValue = new ArrayList<>();
        List<String> idsWithFalseValue = new ArrayList<>();
        for(Map.Entry<String,Boolean> entry : pinnedStates.entrySet()) {
            if(entry.getValue()) {
                idsWithTrueValue.add(entry.getKey());
            } else {
                idsWithFalseValue.add(entry.getKey());
            }
        }
        dbw.beginTransactionNonExclusive();
        try {
            if(!idsWithTrueValue.isEmpty()) {
                String idForInQuery = DataBaseUtils.prepareListForInQuery(idsWithTrueValue);
                String sql = String.format(updatePinnedSql, "1", idForInQuery);
                dbw.execSQL(sql);
            }
            if(!idsWithFalseValue.isEmpty()) {
                String idForInQuery = DataBaseUtils.prepareListForInQuery(idsWithFalseValue);
                String sql = String.format(updatePinnedSql, "0", idForInQuery);
                dbw.execSQL(sql);
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the column read as a long, or 0 when no document has this id.
     */
    public long readLongColumn(final String clientPhotoDocumentId, final String columnName) {
        String sql = "SELECT " + columnName + " FROM client_photo_documents"+
                " WHERE document_id = ?";
        Cursor cursor = dbr.rawQuery(sql,new String[]{clientPhotoDocumentId});
        try {
            if(cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return 0L;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The flag is stored as the number from booleanToLong, passed as text.
     */
    public void setPhotoSendState(String clientPhotoDocumentId, final boolean isSent) {

        String sql = "UPDATE client_photo_documents SET "
                + "is_photo_sent = ? WHERE document_id = ?";
        dbw.execSQL(sql, new String[]{"" + ObjectConverter.booleanToLong(isSent) ,clientPhotoDocumentId});
    }

     /*
        MAIN PART
    */

    public void createClientPhotoDocument(ClientPhotoDocument clientPhotoDocument) throws DataBaseDataLoadingException {
        // The full path: it inserts DocumentDetails and raises documentCreated, and throws when
        // the sales point or client cannot be read.
        createOrUpdateClientPhotoDocument(clientPhotoDocument, true);
    }

    /**
     * Writes only the document row, with no lookups, no DocumentDetails and no documentCreated
     * notification.
     */
    public void createRawClientPhotoDocument(ClientPhotoDocument clientPhotoDocument) {
        createOrUpdateClientPhotoDocumentWithoutDocumentDetails(clientPhotoDocument);
    }

    /*
        RELATED METHODS
    */

    private void createOrUpdateClientPhotoDocument(ClientPhotoDocument clientPhotoDocument, boolean raiseDocumentCreated) throws DataBaseDataLoadingException {
        // The lookups happen before any write, so a missing sales point or client throws while
        // nothing is written yet; the unsuccessful transaction then rolls back when it ends.
        dbw.beginTransactionNonExclusive();

        try {
            SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(clientPhotoDocument.getSalesPointId());
            Client client = dbHelper.getClientDao().readClientBySalesPointId(clientPhotoDocument.getSalesPointId());
            PhotosMetaData photoMetaData = dbHelper.getPhotoMetaDataDao().readPhotoMetaData(clientPhotoDocument.getPhotoMetaDataId());

            if (salesPoint == null) {
                throw new DataBaseDataLoadingException(DataBaseDataLoadingException.DataLoadingType.SALES_POINT);
            } else if (client == null) {
                throw new DataBaseDataLoadingException(DataBaseDataLoadingException.DataLoadingType.CLIENT);
            }

            // Positions 8 to 10 are bound only when present, so clearing makes an absent value
            // NULL instead of the previous document's value.
            insertOrReplaceStatement.clearBindings();

            // Document id
            insertOrReplaceStatement.bindString(1, clientPhotoDocument.getDocumentId());

            //Sales point id
            insertOrReplaceStatement.bindString(2, clientPhotoDocument.getSalesPointId());

            //Photo meta data ID
            insertOrReplaceStatement.bindLong(3, clientPhotoDocument.getPhotoMetaDataId());

            //Document State
            insertOrReplaceStatement.bindString(4, clientPhotoDocument.getDocumentState().toString());

            //Is Photo Sent
            insertOrReplaceStatement.bindLong(5, ObjectConverter.booleanToLong(clientPhotoDocument.isAllPhotosSent()));

            //Divison ID
            insertOrReplaceStatement.bindString(6, clientPhotoDocument.getDivisionId());

            // Last sent image position
            insertOrReplaceStatement.bindLong(7,clientPhotoDocument.getLastSentImagePosition());

            // Error message
            if(!Utils.isStringEmpty(clientPhotoDocument.getErrorMessage())) {
                insertOrReplaceStatement.bindString(8,clientPhotoDocument.getErrorMessage());
            }

            // Created
            if(clientPhotoDocument.getCreated() != null) {
                // Stored as the millisecond value returned by getTime.
                insertOrReplaceStatement.bindLong(9,clientPhotoDocument.getCreated().getTime());
            }

            // Visit id
            if(!StringUtils.isEmpty(clientPhotoDocument.getVisitId())) {
                insertOrReplaceStatement.bindString(10,clientPhotoDocument.getVisitId());
            }

            insertOrReplaceStatement.execute();

            // The details are built after the row insert and saved in the same transaction, so a
            // failure there also undoes the document row.
            DocumentDetails documentDetails = makeDocumentDetailsInstance(clientPhotoDocument, photoMetaData, client, salesPoint);
            dbHelper.getDocumentDetailsDao().insertOrReplace(documentDetails);

            //DB has changed
            if(raiseDocumentCreated) {
                // Only createClientPhotoDocument passes true here.
                documentCreated(clientPhotoDocument.getSalesPointId());
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    private void createOrUpdateClientPhotoDocumentWithoutDocumentDetails(ClientPhotoDocument clientPhotoDocument) {
        dbw.beginTransactionNonExclusive();

        try {
            // Position 7, the last sent image position, is never bound on this path, so after
            // clearBindings it is stored as NULL.
            insertOrReplaceStatement.clearBindings();

            // Document id
            insertOrReplaceStatement.bindString(1, clientPhotoDocument.getDocumentId());

            //Sales point id
            insertOrReplaceStatement.bindString(2, clientPhotoDocument.getSalesPointId());

            //Photo meta data ID
            insertOrReplaceStatement.bindLong(3, clientPhotoDocument.getPhotoMetaDataId());

            //Document State
            insertOrReplaceStatement.bindString(4, clientPhotoDocument.getDocumentState().toString());

            //Is Photo Sent
            insertOrReplaceStatement.bindLong(5, ObjectConverter.booleanToLong(clientPhotoDocument.isAllPhotosSent()));

            //Divison ID
            if(!Utils.isStringEmpty(clientPhotoDocument.getDivisionId())) {
                // Unlike the full path, the division id is bound only when non-empty, and left
                // NULL otherwise.
                insertOrReplaceStatement.bindString(6, clientPhotoDocument.getDivisionId());
            }


            // Error message
            if(!Utils.isStringEmpty(clientPhotoDocument.getErrorMessage())) {
                insertOrReplaceStatement.bindString(8,clientPhotoDocument.getErrorMessage());
            }

            // Created
            if(clientPhotoDocument.getCreated() != null) {
                insertOrReplaceStatement.bindLong(9,clientPhotoDocument.getCreated().getTime());
            }

            // Visit id
            if(!StringUtils.isEmpty(clientPhotoDocument.getVisitId())) {
                insertOrReplaceStatement.bindString(10,clientPhotoDocument.getVisitId());
            }

            insertOrReplaceStatement.execute();

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Copies fields into a new summary with the type fixed to CLIENT_PHOTO; the image count is the
     * size of the metadata's image location list.
     */
    private static DocumentDetails makeDocumentDetailsInstance(ClientPhotoDocument clientPhotoDocument, IPhotosMetaData photosMetaData, Client client, SalesPoint salesPoint) {
        DocumentDetails details = new DocumentDetails();
        details.setClientName(client.getName());
        details.setComment(photosMetaData.getNote());
        details.setDocumentId(clientPhotoDocument.getDocumentId());
        details.setDocumentState(clientPhotoDocument.getDocumentState());
        details.setDocumentType(DocumentType.CLIENT_PHOTO);
        details.setImageLocations(photosMetaData.getImageLocations());
        details.setImageCount(photosMetaData.getImageLocations().size());
        details.setSalesPointAddress(salesPoint.getAddress());
        details.setSalespointId(salesPoint.getSalesPointId());
        details.setTags(photosMetaData.getTags());
        details.setDivisionId(clientPhotoDocument.getDivisionId());
        details.setPinned(photosMetaData.isPinned());
        return details;
    }
}
