/*
 * Stores survey documents in the survey_documents table and keeps a matching document-details
 * record through the document-details DAO. Every write goes through one insert-or-replace
 * statement, compiled in the constructor on the writable connection. Reads run on the readable
 * connection and map columns to a SurveyDocument through a cursor wrapper. Create, replace, state
 * change and removal each run inside a non-exclusive transaction that is marked successful only
 * after all their steps return. Removal also deletes the image files named by signature and photo
 * answers before it deletes the rows.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.SurveyDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SurveyDocumentTable;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.survey.FieldResultSerializer;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class SurveyDocumentDao extends BaseDocumentDao implements SurveyDocumentTable {
    private static final String LOG_TAG = SurveyDocumentDao.class.getSimpleName();

    /**
     * The order of this array sets the 1-based bind indexes used in insertOrReplaceDocumentRecord:
     * document_id is 1, answers is 5 and errormessage is 11. Reordering the array means
     * renumbering every bind call there.
     */
    private static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[] {
            "document_id",
            "salespoint_id",
            "divisionid",
            "form",
            "answers",
            "document_state",
            "form_id",
            "location",
            "created",
            "visitid",
            "errormessage"
    };

    /**
     * Compiled once and reused for every document, so its bindings are shared state between calls
     * and must be cleared before each use.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public SurveyDocumentDao(DbHelper dbHelper) {
        super(dbHelper);

        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "survey_documents", COLUMNS_FOR_INSERT_STATEMENT);
    }

    /**
     * Returns the id of one document for this sales point and form that is still in state NEW, or
     * null if there is none. Because of LIMIT 1 and the lack of ORDER BY, SQLite picks which draft
     * comes back when several match.
     */
    public String getSurveyDraftByFormId(String salesPointId, String formId) {
        Cursor cursor = dbr.rawQuery("SELECT document_id FROM survey_documents" +
                        " WHERE salespoint_id = ? AND form_id = ? AND document_state = ? LIMIT 1",
                new String[]{salesPointId, formId, Order.State.NEW.toString()});
        SurveyDocumentCursorWrapper wrapper = new SurveyDocumentCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst())
                return wrapper.getDocumentId();
        } finally {
            wrapper.close();
        }
        return null;
    }

    /**
     * True when any row has exactly this document_id, checked on the readable connection.
     */
    public boolean isSurveyExists(String documentId) {
        Map<String, String> whereMap = new HashMap<>(1);
        whereMap.put("document_id", documentId);
        return DataBaseUtils.isRowExists(dbr, "survey_documents", whereMap);
    }

    /**
     * Column 0 is the only selected column, so getList(0) collects one document id per matching
     * row.
     */
    public List<String> readDocumentIdsByState(Order.State documentState) {
        String rawQuery = "SELECT document_id FROM survey_documents" +
                " WHERE document_state = ?";
        Cursor cursor = dbr.rawQuery(rawQuery, new String[] {
                documentState.toString()});
        SurveyDocumentCursorWrapper wrapper = new SurveyDocumentCursorWrapper(cursor);
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Returns null when no row matches. The id is taken from the parameter rather than the cursor
     * because the query matched on it. Form and answers are rebuilt by the wrapper from their
     * stored JSON columns.
     */
    public SurveyDocument readSurveyDocument(String documentId) {
        MLog.d(LOG_TAG, "SELECT * FROM survey_documents WHERE document_id = ?");

        Cursor cursor = dbr.rawQuery("SELECT * FROM survey_documents WHERE document_id = ?",
                new String[] {
                documentId});
        SurveyDocumentCursorWrapper wrapper = new SurveyDocumentCursorWrapper(cursor);
        try {
            if (!wrapper.moveToFirst())
                return null;

            SurveyDocument document = new SurveyDocument();
            document.setDocumentId(documentId);
            document.setSalesPointId(wrapper.getSalesPointId());
            document.setDivisionId(wrapper.getDivisionId());
            document.setForm(wrapper.getForm());
            document.setFieldResults(wrapper.getFieldResults());
            document.setState(wrapper.getState());
            document.setLocation(wrapper.getLocation());
            document.setCreated(wrapper.getCreated());
            document.setVisitId(wrapper.getVisitId());
            document.setErrorMessage(wrapper.getErrorMessage());
            return document;
        } finally {
            wrapper.close();
        }
    }

    /**
     * Finds the newest other document for the same sales point and form, leaving documentId itself
     * out. For example, with rows created at 100 and 200 plus the current document, the row
     * created at 200 is returned. Rows whose created is NULL sort last under DESC in SQLite, so
     * they come back only if no dated row exists.
     */
    public SurveyDocument readLastSurveyDocument(String documentId, String salesPointId,
                                                 String formId) {
        MLog.d(LOG_TAG, "SELECT * FROM survey_documents WHERE " +
                "salespoint_id = ? AND form_id = ? AND document_id != ? " +
                "ORDER BY created DESC LIMIT 1");
        Cursor cursor = dbr.rawQuery("SELECT * FROM survey_documents WHERE " +
                "salespoint_id = ? AND form_id = ? AND document_id != ? " +
                "ORDER BY created DESC LIMIT 1",
                new String[] {
                        salesPointId, formId, documentId});
        SurveyDocumentCursorWrapper wrapper = new SurveyDocumentCursorWrapper(cursor);
        try {
            if (!wrapper.moveToFirst())
                return null;

            SurveyDocument document = new SurveyDocument();
            document.setDocumentId(wrapper.getDocumentId());
            document.setSalesPointId(wrapper.getSalesPointId());
            document.setDivisionId(wrapper.getDivisionId());
            document.setForm(wrapper.getForm());
            document.setFieldResults(wrapper.getFieldResults());
            document.setState(wrapper.getState());
            document.setLocation(wrapper.getLocation());
            document.setCreated(wrapper.getCreated());
            document.setVisitId(wrapper.getVisitId());
            document.setErrorMessage(wrapper.getErrorMessage());
            return document;
        } finally {
            wrapper.close();
        }
    }

    public void changeDocumentState(String documentId, Order.State state) {
        MLog.d(LOG_TAG, "UPDATE survey_documents SET document_state = ? WHERE " +
                "document_id = ?");
        // The survey row and the details row are updated under one transaction. If either call
        // throws, setTransactionSuccessful is skipped and endTransaction rolls the change back.
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("UPDATE survey_documents SET document_state = ? WHERE " +
                    "document_id = ?",
                    new String[] {
                            state.toString(),
                            documentId});

            // survey document details
            dbHelper.getDocumentDetailsDao().updateDocumentState(documentId, state);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Writes the survey row, then its details row, then passes the sales point id to
     * documentCreated, all before the transaction is marked successful.
     */
    public void createDocument(SurveyDocument document) {
        dbw.beginTransactionNonExclusive();
        try {
            insertOrReplaceDocumentRecord(document);
            insertOrReplaceDocumentDetailsRecord(document);
            documentCreated(document.getSalesPointId());

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void removeDocument(String documentId) {
        dbw.beginTransactionNonExclusive();
        // Details and the full document are read before anything is deleted, because both are gone
        // afterwards. The details supply the sales point id and last-modified date for
        // documentDeleted, and the document's answers name the image files to delete.
        try {
            // get and store document details for updating document display
            DocumentDetails d = dbHelper.getDocumentDetailsDao().readDocumentDetail(documentId);
            // delete all images for special fields in survey
            SurveyDocument currentSurveyDoc = this.readSurveyDocument(documentId);
            // Files are deleted before the rows. A database rollback does not restore files.
            removeAllImagesFromSurvey(currentSurveyDoc);

            // delete document
            MLog.d(LOG_TAG, "DELETE FROM survey_documents WHERE document_id = ?");
            dbw.execSQL("DELETE FROM survey_documents WHERE document_id = ?", new String[] {
                    documentId});
            dbHelper.getDocumentDetailsDao().deleteDocumentDetails(documentId);

            // document updated
            documentDeleted(d.getSalesPointId(), d.getLastModifiedDate());

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * A signature answer holds one file path as a String, and a photo answer holds a Collection of
     * paths. The casts depend on that, and other field types are skipped. Answers are looked up by
     * field id, and a missing or empty answer deletes nothing.
     */
    public void removeAllImagesFromSurvey(SurveyDocument surveyDoc) {
        for (Form.Field field : surveyDoc.getForm().getFields()) {
            if (field.getType().equals("signature")) {
                // field is signature - so remove image associated with it
                FieldResult result = surveyDoc.getFieldResults().get(field.getId());

                if (result != null && !Utils.isStringEmpty((String) result.getResult())) {
                    FileUtils.removeFile((String) result.getResult());
                }
            } else if (field.getType().equals("photo")){
                FieldResult result = surveyDoc.getFieldResults().get(field.getId());

                if (result != null && !Utils.isCollectionEmpty((Collection<String>) result.getResult())) {
                    FileUtils.removeFiles((Collection<String>) result.getResult());
                }
            }
        }
    }


    /**
     * Same writes as createDocument, but without the documentCreated call. It is used to overwrite
     * an existing document in place.
     */
    public void replaceDocument(SurveyDocument document) {
        dbw.beginTransactionNonExclusive();
        try {
            insertOrReplaceDocumentRecord(document);
            insertOrReplaceDocumentDetailsRecord(document);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Opens no transaction itself: createDocument and replaceDocument wrap it in theirs. The row
     * is replaced as a whole, so any column left unbound here is stored as NULL.
     */
    public void insertOrReplaceDocumentRecord(SurveyDocument document) {
        // Without this, an optional column skipped below would keep the value bound for the
        // previous document.
        insertOrReplaceStatement.clearBindings();

        insertOrReplaceStatement.bindString(1, document.getDocumentId());
        insertOrReplaceStatement.bindString(2, document.getSalesPointId());

        // An empty or null division id leaves column 3 unbound, so it is stored as NULL.
        if (!Utils.isStringEmpty(document.getDivisionId())) {
            insertOrReplaceStatement.bindString(3, document.getDivisionId());
        }

        try {
            // If the form cannot be serialized, the exception is reported and column 4 stays NULL,
            // but the row is still written.
            insertOrReplaceStatement.bindString(4, Utils.getObjectMapper().writeValueAsString(document.getForm()));
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }

        try {
            // The answers column is a JSON list of serializers, each pairing a form field with its
            // result from the document's answer map.
            List<FieldResultSerializer> serializers = FieldResultSerializer.generateSerializers(
                    document.getForm().getFields(),
                    document.getFieldResults());
            insertOrReplaceStatement.bindString(5,
                    Utils.getObjectMapper().writeValueAsString(serializers));
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }

        // The state and form id are always bound, so the document must have a state and a form.
        insertOrReplaceStatement.bindString(6, document.getState().toString());
        insertOrReplaceStatement.bindString(7, document.getForm().getId());

        if (document.getLocation() != null) {
            try {
                insertOrReplaceStatement.bindString(8,
                        Utils.getObjectMapper().writeValueAsString(document.getLocation()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        if (document.getCreated() != null) {
            // The creation time is stored as the long from getTime(), which is what
            // readLastSurveyDocument orders by.
            insertOrReplaceStatement.bindLong(9, document.getCreated().getTime());
        }

        if (!StringUtils.isEmpty(document.getVisitId())) {
            insertOrReplaceStatement.bindString(10, document.getVisitId());
        }

        if (!StringUtils.isEmpty(document.getErrorMessage())) {
            insertOrReplaceStatement.bindString(11, document.getErrorMessage());
        }

        insertOrReplaceStatement.execute();
    }

    /**
     * Builds the record used to list this document among others. The sales point address and
     * client name are looked up by sales point id, the form name becomes the comment, and the type
     * is fixed to SURVEY.
     */
    private void insertOrReplaceDocumentDetailsRecord(SurveyDocument document) {
        String salesPointAddress = dbHelper.getSalesPointDao().readSalesPointColumn(
                document.getSalesPointId(), "address");
        String clientName = dbHelper.getClientDao().readClientColumnBySalesPointId(
                document.getSalesPointId(), "name");

        DocumentDetails details = new DocumentDetails();
        details.setDocumentId(document.getDocumentId());
        details.setSalespointId(document.getSalesPointId());
        details.setDocumentType(DocumentType.SURVEY);
        details.setDocumentState(document.getState());
        details.setSalesPointAddress(salesPointAddress);
        details.setClientName(clientName);
        details.setDivisionId(document.getDivisionId());
        details.setComment(document.getForm().getName());

        dbHelper.getDocumentDetailsDao().insertOrReplace(details);
    }
}
