/*
 * Deletes stored documents from the local SQLite database, together with their dependent rows and
 * their files on disk. Each public entry point selects matching document_details rows and groups
 * their ids by DocumentType. It then narrows each group to ids that still have a row in the type's
 * own table, removes each document through a per-type method, and finally deletes the
 * document_details rows. All of that runs in one outer transaction on the writable database, and
 * the per-document methods open nested transactions inside it. In Android's nested transactions,
 * an inner transaction ended without being marked successful makes the whole transaction roll
 * back.
 */
package net.jalraro.eorder2.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.PhotoMetaDataCursorWrapper;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentRemoveHelper {

    private static final String LOG_TAG = DocumentRemoveHelper.class.getSimpleName();

    /**
     * Supplies both the writable and the readable database handles; every query and DAO call here
     * goes through it.
     */
    private final DbHelper dbHelper;

    public DocumentRemoveHelper(DbHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    /**
     * A null Date drops the age condition, so every document in the SENT state is removed.
     */
    public void removeSentDocuments(){
        removeSentDocumentsOlderThan((Date)null);
    }

    /**
     * A daysNum of 0 means no age limit. Otherwise the cutoff is now minus daysNum days: 7 gives a
     * cutoff one week before the call, and only SENT documents last modified before it are
     * removed. A negative value puts the cutoff in the future.
     */
    public void removeSentDocumentsOlderThan(int daysNum){

        if(daysNum == 0){
            removeSentDocumentsOlderThan((Date)null);
        }else{
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, daysNum * -1);
            removeSentDocumentsOlderThan(cal.getTime());
        }
    }

    /**
     * Removes SENT documents: all of them for a null date, or only those whose last_modified_date
     * is before the given time. The same state and date conditions are built twice, once for the
     * select and once for the final delete, so both statements cover the same rows inside the
     * transaction.
     */
    public void removeSentDocumentsOlderThan(Date date) {

        final StringBuilder sqlQuery = new StringBuilder("SELECT document_id, document_type  FROM document_details " +
                "WHERE document_state = ? ");

        final List<String> argsList = new ArrayList<>();

        final String documentSentState = Order.State.SENT.toString();

        argsList.add(documentSentState);

        if(date != null){

            sqlQuery.append(" AND last_modified_date < ?");

            // The cutoff is bound as epoch milliseconds in text form.
            argsList.add("" + date.getTime());
        }

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        // Everything below, including the nested transactions of the per-document removals,
        // commits or rolls back as one unit.
        writableDatabase.beginTransactionNonExclusive();

        try {
            final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

            Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), argsList.toArray(new String[argsList.size()]));

            final Map<DocumentType, List<String>> documentIdsMap = createDocumentIdsMapByType();

            try{
                if (cursor.moveToFirst()) {
                    do{
                        final String documentId = cursor.getString(0);
                        // valueOf throws for a type name with no matching constant. That exits
                        // without marking success, so the whole transaction is rolled back.
                        final DocumentType documentType = DocumentType.valueOf(cursor.getString(1));

                        addDocumentIdToMap(documentIdsMap, documentType, documentId);

                    }while (cursor.moveToNext());
                }else{
                    // With no matching rows, success is marked before returning so that
                    // endTransaction in the finally block commits instead of rolling back.
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            // Filtering must come before the per-type removal, so each removal only handles ids
            // that still have a row in its own table.
            removeNotExistingDocumentIdsFromMap(documentIdsMap);

            removeDocumentInstance(documentIdsMap);

            // The document_details rows go last, after their per-type data. The delete repeats the
            // select's conditions instead of using the collected ids, so it also removes details
            // rows whose type-specific row was missing.
            final StringBuilder deleteQuery = new StringBuilder("DELETE FROM document_details " +
                    "WHERE document_state = ? ");

            argsList.clear();

            argsList.add(documentSentState);

            if(date != null){
                deleteQuery.append(" AND last_modified_date < ?");

                argsList.add("" + date.getTime());
            }

            writableDatabase.execSQL(deleteQuery.toString(), argsList.toArray(new String[argsList.size()]));

            writableDatabase.setTransactionSuccessful();

        }finally {
            writableDatabase.endTransaction();
        }
    }


    /**
     * Removes the listed documents whatever their state; ids with no document_details row are
     * simply not found. The same IN-list text serves both the select and the final delete.
     */
    public void removeDocumentsByObjectIds(Collection<String> documentIds){
        if(Utils.isCollectionEmpty(documentIds)){
            return;
        }

        // The ids are placed straight into the SQL text, so neither the select nor the delete
        // takes bound arguments.
        final String preparedDocumentIds = DataBaseUtils.prepareListForInQuery(documentIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT document_id, document_type  FROM document_details " +
                "WHERE document_id IN ("+ preparedDocumentIds +") ");

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try {
            final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

            Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

            final Map<DocumentType, List<String>> documentIdsMap = createDocumentIdsMapByType();

            try{
                if (cursor.moveToFirst()) {
                    do{
                        final String documentId = cursor.getString(0);
                        final DocumentType documentType = DocumentType.valueOf(cursor.getString(1));

                        addDocumentIdToMap(documentIdsMap, documentType, documentId);

                    }while (cursor.moveToNext());
                }else{
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            removeNotExistingDocumentIdsFromMap(documentIdsMap);

            removeDocumentInstance(documentIdsMap);

            final StringBuilder deleteQuery = new StringBuilder("DELETE FROM document_details " +
                    "WHERE document_id IN ("+ preparedDocumentIds +") ");

            // Matches on the ids alone, so it also removes details rows that were filtered out
            // because their type-specific row no longer existed.
            writableDatabase.execSQL(deleteQuery.toString());

            writableDatabase.setTransactionSuccessful();

        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Removes SENT documents that belong to the given sales points. Unlike the other entry points,
     * the final delete targets the document ids collected by the select, so it removes exactly the
     * rows that were processed.
     */
    public void removeSentDocumentsBySalesPointIds(List<String> spIds){

        if(Utils.isCollectionEmpty(spIds)){
            return;
        }

        final StringBuilder sqlQuery = new StringBuilder("SELECT document_id, document_type  FROM document_details " +
                "WHERE document_state = ? AND salespoint_id IN ("+ DataBaseUtils.prepareListForInQuery(spIds) +")");

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try {
            final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

            Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), new String[]{Order.State.SENT.toString()});

            final Map<DocumentType, List<String>> documentIdsMap = createDocumentIdsMapByType();

            // Sized from the cursor's row count; it gathers the ids that the final delete will
            // target.
            final List<String> documentIds = new ArrayList<>(cursor.getCount());

            try{
                if (cursor.moveToFirst()) {
                    do{
                        final String documentId = cursor.getString(0);
                        final DocumentType documentType = DocumentType.valueOf(cursor.getString(1));

                        addDocumentIdToMap(documentIdsMap, documentType, documentId);

                        documentIds.add(documentId);

                    }while (cursor.moveToNext());
                }else{
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            if(Utils.isCollectionEmpty(documentIds)){
                writableDatabase.setTransactionSuccessful();
                return;
            }

            removeNotExistingDocumentIdsFromMap(documentIdsMap);

            removeDocumentInstance(documentIdsMap);

            final StringBuilder deleteQuery = new StringBuilder("DELETE FROM document_details " +
                    "WHERE document_id IN ("+ DataBaseUtils.prepareListForInQuery(documentIds) +")");

            // Logs the full delete statement with its inlined ids.
            MLog.d(LOG_TAG, deleteQuery.toString());

            writableDatabase.execSQL(deleteQuery.toString());

            writableDatabase.setTransactionSuccessful();

        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Runs the per-type removal for each id list, and each of those calls opens its own nested
     * transaction. Task results are handed to their DAO as one list rather than one id at a time.
     * Each lookup here relies on the map holding an entry for the type, which
     * createDocumentIdsMapByType supplies up front.
     */
    private void removeDocumentInstance(Map<DocumentType, List<String>> documentIdsMapByType) {

        final List<String> orderIds = documentIdsMapByType.get(DocumentType.ORDER);
        final List<String> returnIds = documentIdsMapByType.get(DocumentType.RETURN);
        final List<String> revaluationDocIds = documentIdsMapByType.get(DocumentType.REVALUATING);
        final List<String> surveyDocIds = documentIdsMapByType.get(DocumentType.SURVEY);
        final List<String> photoDocIds = documentIdsMapByType.get(DocumentType.CLIENT_PHOTO);
        final List<String> taskResultDocIds = documentIdsMapByType.get(DocumentType.TASK_RESULT);

        // orders
        for(String orderId: orderIds){
            removeOrderDocument(orderId);
        }

        // returns
        for(String returnId: returnIds){
            removeReturnDocument(returnId);
        }

        // revaluation
        for(String revId: revaluationDocIds){
            removeRevaluationDocument(revId);
        }

        // survey
        for(String surveyId: surveyDocIds){
            removeSurveyDocument(surveyId);
        }

        // photo
        for(String photoId: photoDocIds){
            removePhotoDocument(photoId);
        }

        // task results
        dbHelper.getTaskResultDocumentDao().deleteFullTaskResultDocuments(taskResultDocIds);
    }

    /**
     * Do it only to each list of document IDs separately by document type
     */
    private void removeNotExistingDocumentIdsFromMap(Map<DocumentType, List<String>> documentIdsMapByType) {

        final List<String> orderIds = documentIdsMapByType.get(DocumentType.ORDER);
        final List<String> returnIds = documentIdsMapByType.get(DocumentType.RETURN);
        final List<String> revaluationDocIds = documentIdsMapByType.get(DocumentType.REVALUATING);
        final List<String> surveyDocIds = documentIdsMapByType.get(DocumentType.SURVEY);
        final List<String> photoDocIds = documentIdsMapByType.get(DocumentType.CLIENT_PHOTO);
        final List<String> taskResultDocIds = documentIdsMapByType.get(DocumentType.TASK_RESULT);

        // Empty groups are skipped and keep their empty list from the map.
        if(!Utils.isCollectionEmpty(orderIds)){
            final List<String> existingDocIds = getOnlyExistingOrderDocumentIds(orderIds);
            documentIdsMapByType.put(DocumentType.ORDER, existingDocIds);
        }

        if(!Utils.isCollectionEmpty(returnIds)){
            final List<String> existingDocIds = getOnlyExistingReturnDocumentIds(returnIds);
            documentIdsMapByType.put(DocumentType.RETURN, existingDocIds);
        }

        if(!Utils.isCollectionEmpty(revaluationDocIds)){
            final List<String> existingDocIds = getOnlyExistingRevaluationDocumentIds(revaluationDocIds);
            documentIdsMapByType.put(DocumentType.REVALUATING, existingDocIds);
        }

        if(!Utils.isCollectionEmpty(surveyDocIds)){
            final List<String> existingDocIds = getOnlyExistingSurveyDocumentIds(surveyDocIds);
            documentIdsMapByType.put(DocumentType.SURVEY, existingDocIds);
        }

        if(!Utils.isCollectionEmpty(photoDocIds)){
            final List<String> existingDocIds = getOnlyExistingPhotoDocumentIds(photoDocIds);
            documentIdsMapByType.put(DocumentType.CLIENT_PHOTO, existingDocIds);
        }

        if(!Utils.isCollectionEmpty(taskResultDocIds)){
            final List<String> existingDocIds = getOnlyExistingTaskResultDocumentIds(taskResultDocIds);
            documentIdsMapByType.put(DocumentType.TASK_RESULT, existingDocIds);
        }
    }

    /**
     * Returns the subset of orderIds that have a row in orders, read from the first result column.
     * The other getOnlyExisting methods do the same for their own table and id column.
     */
    private List<String> getOnlyExistingOrderDocumentIds(List<String> orderIds){
        final String preparedIds = DataBaseUtils.prepareListForInQuery(orderIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT unique_id FROM orders WHERE unique_id IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            // The finally block closes the wrapper after getList has built the list, so the cursor
            // is released even if reading fails.
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    private List<String> getOnlyExistingReturnDocumentIds(List<String> docIds){

        final String preparedIds = DataBaseUtils.prepareListForInQuery(docIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT document_id FROM return_documents WHERE document_id IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    private List<String> getOnlyExistingRevaluationDocumentIds(List<String> docIds){

        final String preparedIds = DataBaseUtils.prepareListForInQuery(docIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT document_id FROM revaluation_documents WHERE document_id IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    private List<String> getOnlyExistingSurveyDocumentIds(List<String> docIds){

        final String preparedIds = DataBaseUtils.prepareListForInQuery(docIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT document_id FROM survey_documents WHERE document_id IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    private List<String> getOnlyExistingPhotoDocumentIds(List<String> docIds){

        final String preparedIds = DataBaseUtils.prepareListForInQuery(docIds);

        StringBuilder sqlQuery = new StringBuilder("SELECT document_id FROM client_photo_documents WHERE document_id IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    private List<String> getOnlyExistingTaskResultDocumentIds(List<String> docIds){

        final String preparedIds = DataBaseUtils.prepareListForInQuery(docIds);

        // Task results are keyed by taskresultid rather than document_id.
        StringBuilder sqlQuery = new StringBuilder("SELECT taskresultid FROM taskresultdocuments WHERE taskresultid IN (" + preparedIds + ")");

        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(sqlQuery.toString(), null);

        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);

        try{
            return cursorWrapper.getList(0);
        }finally {
            cursorWrapper.close();
        }
    }

    /**
     * Deletes one order, its signature file, its stock document, prices, order products and
     * order-product links, all inside a nested transaction. If no orders row has this id, nothing
     * is deleted.
     */
    private void removeOrderDocument(String orderId){

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try{
            // get signatureLocation from order and remove physical file for signature picture.
            final Cursor cursor = writableDatabase.rawQuery("SELECT signature_location FROM orders WHERE unique_id = ? LIMIT 1", new String[]{orderId});

            try{
                if(cursor.moveToFirst()){

                    final String signatureLocation = cursor.getString(0);

                    // The file is removed before any row is deleted; a later rollback does not
                    // bring it back.
                    FileUtils.removeFile(signatureLocation);

                }else{
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            // delete stock document of the order
            dbHelper.getWritableDatabase().execSQL("DELETE FROM stock_documents " +
                    "WHERE stock_document_id = " +
                    "(SELECT stock_document_id FROM orders WHERE unique_id = ? LIMIT 1)", new String[]{orderId});

            // The stock_documents delete above finds its row through the orders table, so the
            // order row must still exist at that point; it is removed only at the end, by
            // deleteOrderObject.
            dbHelper.getOrderPriceDao().deleteOrderPricesForOrderId(orderId);

            dbHelper.getOrderProductDao().deleteOrderProductsByOrderId(orderId);

            dbHelper.getOrderOrderProductDao().deleteOrderOrderProductsByOrderId(orderId);

            dbHelper.getOrderDao().deleteOrderObject(orderId);

            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Deletes one return document and the signature file named in its stored JSON. A row whose
     * JSON fails to parse is still deleted and only its file is left; a missing row means nothing
     * is deleted.
     */
    private void removeReturnDocument(String returnId){

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try{
            // get signatureLocation from return document and remove physical file for signature picture.
            final Cursor cursor = writableDatabase.rawQuery("SELECT document_json FROM return_documents WHERE document_id = ? LIMIT 1",
                    new String[]{returnId});

            try{
                if(cursor.moveToFirst()){

                    final String returnJsonStr = cursor.getString(0);

                    try {
                        JSONObject jsonObject = new JSONObject(returnJsonStr);

                        // The file is touched only when the JSON holds a signature_location key.
                        if(jsonObject.has("signature_location")){
                            final String signatureLocation = jsonObject.getString("signature_location");

                            FileUtils.removeFile(signatureLocation);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            dbHelper.getWritableDatabase().execSQL("DELETE FROM return_documents WHERE document_id = ?", new String[]{returnId});

            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Follows the same flow as the return removal but reads json_revaluation_document. It also
     * deletes the revaluation's supervisor rows through their DAO, passing a one-element list.
     */
    private void removeRevaluationDocument(String revaluationDocumentId){

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try{
            // get signatureLocation from revaluation document and remove physical file for signature picture.
            final Cursor cursor = writableDatabase.rawQuery("SELECT json_revaluation_document FROM revaluation_documents " +
                    "WHERE document_id = ? LIMIT 1", new String[]{revaluationDocumentId});

            try{
                if(cursor.moveToFirst()){

                    final String returnJsonStr = cursor.getString(0);

                    try {
                        JSONObject jsonObject = new JSONObject(returnJsonStr);

                        if(jsonObject.has("signature_location")){

                            final String signatureLocation = jsonObject.getString("signature_location");

                            FileUtils.removeFile(signatureLocation);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    writableDatabase.setTransactionSuccessful();
                    return;
                }
            }finally {
                cursor.close();
            }

            dbHelper.getWritableDatabase().execSQL("DELETE FROM revaluation_documents WHERE document_id = ?",
                    new String[]{revaluationDocumentId});

            dbHelper.getRevaluationSupervisorDao().deleteRevaluationsSupervisors(CollectionUtils.getList(new String[]{revaluationDocumentId}));

            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Loads the whole survey through its DAO so its images can be removed before the
     * survey_documents row; a missing survey means nothing is deleted.
     */
    private void removeSurveyDocument(String surveyDocumentId){

        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try{
            final SurveyDocument surveyDocument = dbHelper.getSurveyDocumentDao().readSurveyDocument(surveyDocumentId);

            if(surveyDocument == null){
                writableDatabase.setTransactionSuccessful();
                return;
            }

            // remove all images of the survey
            dbHelper.getSurveyDocumentDao().removeAllImagesFromSurvey(surveyDocument);

            writableDatabase.execSQL("DELETE FROM survey_documents WHERE document_id = ?", new String[]{surveyDocumentId});

            writableDatabase.setTransactionSuccessful();

        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Deletes the image files listed in the document's photo metadata, then the metadata row, then
     * the client_photo_documents row. If no metadata row is found, only the client_photo_documents
     * row is deleted.
     */
    private void removePhotoDocument(String photoDocumentId){
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        writableDatabase.beginTransactionNonExclusive();

        try{
            final Cursor cursor = writableDatabase.rawQuery("SELECT img_locations FROM photo_meta_data " +
                    "WHERE photo_meta_data_id = (SELECT photo_metadata_id FROM client_photo_documents WHERE document_id = ? LIMIT 1)", new String[]{photoDocumentId});

            PhotoMetaDataCursorWrapper cursorWrapper = new PhotoMetaDataCursorWrapper(cursor);

            try{
                if(cursorWrapper.moveToFirst()){

                    final List<ImageLocation> imgLocations = cursorWrapper.getImageLocations();

                    for(ImageLocation location: imgLocations){

                        // An entry with an empty absolute location has no file to remove.
                        if(!Utils.isStringEmpty(location.absoluteLocation)){
                            FileUtils.removeFile(location.absoluteLocation);
                        }
                    }
                }else{
                    dbHelper.getWritableDatabase().execSQL("DELETE FROM client_photo_documents " +
                            "WHERE document_id = ?", new String[]{photoDocumentId});
                    writableDatabase.setTransactionSuccessful();
                    return;
                }

            }finally {
                cursorWrapper.close();
            }

            // Must run before the next delete, because the subquery finds the metadata id through
            // the client_photo_documents row.
            dbHelper.getWritableDatabase().execSQL("DELETE FROM photo_meta_data " +
                    "WHERE photo_meta_data_id = (SELECT photo_metadata_id FROM client_photo_documents " +
                    "WHERE document_id = ? LIMIT 1)", new String[]{photoDocumentId});

            dbHelper.getWritableDatabase().execSQL("DELETE FROM client_photo_documents " +
                    "WHERE document_id = ?", new String[]{photoDocumentId});

            writableDatabase.setTransactionSuccessful();

        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Creates one empty list per DocumentType, so addDocumentIdToMap and the per-type lookups find
     * a list for every type.
     */
    private static Map<DocumentType, List<String>> createDocumentIdsMapByType(){
        Map<DocumentType, List<String>> map = new HashMap<>();

        for(DocumentType type: DocumentType.values()){
            map.put(type, new ArrayList<String>());
        }

        return map;
    }

    private static void addDocumentIdToMap(Map<DocumentType, List<String>> documentIdsMap,
                                           DocumentType documentType,
                                           String documentId){

        // There is no null check here; it relies on the map having been built by
        // createDocumentIdsMapByType.
        final List<String> ids = documentIdsMap.get(documentType);

        ids.add(documentId);
    }
}
