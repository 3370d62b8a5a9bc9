/*
 * Stores task result documents in the taskresultdocuments table, with the task result kept as JSON
 * text beside its state, location, image paths, modification time and error text.
 * createFullTaskResultDocument is the write path: it gathers sales point, client and task model
 * data, then in one transaction writes the document row, the task result through the task result
 * dao and the document details. Deletion first removes the image files listed on the matching
 * rows, then deletes rows here and in the task result dao together. closeTaskResultDocuments
 * rewrites the stored JSON of each listed result with its closed flag set.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.TaskResultDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskResultDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.entity.data.TaskResultDocument;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.TaskResultDocumentUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskResultDocumentDao extends BaseDocumentDao implements TaskResultDocumentTable {

    /**
     * One precompiled insert-or-replace statement is reused for every write; its eight parameters
     * follow the column order listed here, so bind positions 1 to 8 in createTaskResultDocument
     * must match it.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
            "taskresultdocuments", new String[] {
            "taskresultid",
            "taskresult",
            "salespointid",
            "state",
            "location",
            "imagelocations",
            "lastmodified",
            "errormessage"
    });

    public TaskResultDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Writes only this table's row and opens no transaction of its own;
     * createFullTaskResultDocument calls it inside one.
     */
    private void createTaskResultDocument(TaskResultDocument taskResultDocument) {
        // Clearing first matters because the statement is shared: any parameter left unbound below
        // (null location, empty image list, null date, empty error message) is then written as
        // NULL instead of keeping the previous document's value.
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, taskResultDocument.getTaskResult().taskResultId);
        try {
            // If serialization fails the exception is reported and the parameter stays unbound, so
            // the column is stored as NULL while the insert still runs.
            insertOrReplaceStatement.bindString(2, Utils.getObjectMapper().writeValueAsString(taskResultDocument.getTaskResult()));
        }
        catch (JsonProcessingException jsonProcessingException) {
            CrashReporter.sendException(jsonProcessingException);
        }

        if (taskResultDocument.getSalesPointId() != null) {
            insertOrReplaceStatement.bindString(3, taskResultDocument.getSalesPointId());
        }
        else {
            insertOrReplaceStatement.bindNull(3);
        }
        // State is stored by its enum constant name, so renaming a constant changes what stored
        // rows hold.
        insertOrReplaceStatement.bindString(4, taskResultDocument.getState().name());
        if (taskResultDocument.getLocation() != null) {
            try {
                insertOrReplaceStatement.bindString(5, Utils.getObjectMapper().writeValueAsString(taskResultDocument.getLocation()));
            }
            catch (JsonProcessingException jsonProcessingException) {
                CrashReporter.sendException(jsonProcessingException);
            }
        }
        if (!Utils.isCollectionEmpty(taskResultDocument.getImageLocations())) {
            try {
                insertOrReplaceStatement.bindString(6, Utils.getObjectMapper().writeValueAsString(taskResultDocument.getImageLocations()));
            }
            catch (JsonProcessingException jsonProcessingException) {
                CrashReporter.sendException(jsonProcessingException);
            }
        }
        if (taskResultDocument.getLastModifiedDate() != null) {
            // The date is stored as epoch milliseconds from Date.getTime().
            insertOrReplaceStatement.bindLong(7, taskResultDocument.getLastModifiedDate().getTime());
        }
        if (!Utils.isStringEmpty(taskResultDocument.getErrorMessage())) {
            insertOrReplaceStatement.bindString(8, taskResultDocument.getErrorMessage());
        }
        insertOrReplaceStatement.execute();
    }

    /**
     * The lookups run before the transaction starts; only the writes are grouped, so if any of the
     * four write calls throws, setTransactionSuccessful is skipped and endTransaction rolls them
     * all back.
     */
    public void createFullTaskResultDocument(TaskResultDocument taskResultDocument) {
        SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(taskResultDocument.getSalesPointId());
        Client client = dbHelper.getClientDao().readClientBySalesPointId(taskResultDocument.getSalesPointId());
        DocumentDetails documentDetails = TaskResultDocumentUtils.createDocumentDetails(taskResultDocument,
                dbHelper.getTaskDao().readTaskModel(taskResultDocument.getTaskResult().taskId), salesPoint, client);
        dbw.beginTransactionNonExclusive();
        try {
            // Called first and inside the same transaction, so its effect rolls back along with
            // the document writes.
            documentCreated(taskResultDocument.getSalesPointId());
            createTaskResultDocument(taskResultDocument);
            dbHelper.getTaskResultDao().createTaskResult(taskResultDocument.getTaskResult());
            dbHelper.getDocumentDetailsDao().insertOrReplace(documentDetails);
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }

    /**
     * Updating is the same as creating: the insert-or-replace writes overwrite rows that clash on
     * a unique key, so the document, task result and details are rewritten in full.
     */
    public void updateDocument(TaskResultDocument taskResultDocument) {
        createFullTaskResultDocument(taskResultDocument);
    }

    /**
     * A null or empty id list returns before any query runs.
     */
    public void deleteFullTaskResultDocuments(List<String> taskResultIds) {
        if (Utils.isCollectionEmpty(taskResultIds)) {
            return;
        }
        // The same IN list text serves both the file lookup and the delete, so both act on the
        // same ids.
        String taskResultIdsList = DataBaseUtils.prepareListForInQuery(taskResultIds);
        // Image paths are read before the rows are deleted, since the rows are where they are
        // recorded; rows without image locations are left out.
        String sqlQuery = "SELECT imagelocations FROM taskresultdocuments WHERE taskresultid IN (" + taskResultIdsList
                + ") AND imagelocations IS NOT NULL ";
        Cursor cursor = dbr.rawQuery(sqlQuery, null);
        TaskResultDocumentCursorWrapper taskResultDocumentCursorWrapper = new TaskResultDocumentCursorWrapper(cursor);
        try {
            if (taskResultDocumentCursorWrapper.moveToFirst()) {
                do {
                    // Each row's stored locations are turned into absolute paths and those files
                    // are removed; this happens outside the transaction below, so a later rollback
                    // does not bring them back.
                    FileUtils.removeFiles(ImageLocationUtils.extractAbsoluteLocations(taskResultDocumentCursorWrapper.getImageLocations()));
                }
                while (taskResultDocumentCursorWrapper.moveToNext());
            }
        }
        finally {
            taskResultDocumentCursorWrapper.close();
        }
        // The row delete here and the task result delete commit or roll back together.
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("DELETE FROM taskresultdocuments WHERE taskresultid IN (" + taskResultIdsList + ") ");
            dbHelper.getTaskResultDao().deleteTaskResults(taskResultIds);
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns null when no row matches the id; if several match, only the first is used, each
     * column being decoded by the cursor wrapper.
     */
    public TaskResultDocument readTaskResultDocument(String taskResultId) {
        TaskResultDocument taskResultDocument = null;
        String sqlQuery = "SELECT * FROM taskresultdocuments WHERE taskresultid = ? ";
        Cursor cursor = dbr.rawQuery(sqlQuery, new String[] {taskResultId});
        TaskResultDocumentCursorWrapper taskResultDocumentCursorWrapper = new TaskResultDocumentCursorWrapper(cursor);
        try {
            if (taskResultDocumentCursorWrapper.moveToFirst()) {
                taskResultDocument = new TaskResultDocument();
                taskResultDocument.setImageLocations(taskResultDocumentCursorWrapper.getImageLocations());
                taskResultDocument.setLocation(taskResultDocumentCursorWrapper.getLocation());
                taskResultDocument.setTaskResult(taskResultDocumentCursorWrapper.getTaskResult());
                taskResultDocument.setSalesPointId(taskResultDocumentCursorWrapper.getSalesPointId());
                taskResultDocument.setLastModifiedDate(taskResultDocumentCursorWrapper.getLastModified());
                taskResultDocument.setState(taskResultDocumentCursorWrapper.getState());
                taskResultDocument.setErrorMessage(taskResultDocumentCursorWrapper.getErrorMessage());
            }
        }
        finally {
            taskResultDocumentCursorWrapper.close();
        }
        return taskResultDocument;
    }

    /**
     * Does nothing for a null or empty collection; ids with no stored row yield no cursor rows and
     * are skipped.
     */
    public void closeTaskResultDocuments(Collection<String> taskResultIds) {
        if (Utils.isCollectionEmpty(taskResultIds)) {
            return;
        }
        String sqlQuery = "SELECT taskresultid, taskresult FROM taskresultdocuments WHERE taskresultid IN ("
                + DataBaseUtils.prepareListForInQuery(taskResultIds) + ") ";
        // All updates run in one transaction, so either every listed document is marked closed or
        // none is.
        dbw.beginTransactionNonExclusive();
        try {
            Cursor cursor = dbr.rawQuery(sqlQuery, null);
            TaskResultDocumentCursorWrapper taskResultDocumentCursorWrapper = new TaskResultDocumentCursorWrapper(cursor);
            try {
                if (taskResultDocumentCursorWrapper.moveToFirst()) {
                    do {
                        // Only taskresultid and taskresult are selected, which is all this loop
                        // needs: the JSON is parsed into a TaskResult, its isClosed flag set, and
                        // the object serialized back over the same row.
                        TaskResult taskResult = taskResultDocumentCursorWrapper.getTaskResult();
                        taskResult.isClosed = true;
                        try {
                            dbw.execSQL("UPDATE taskresultdocuments SET taskresult = ? WHERE taskresultid = ?",
                                    new String[] {Utils.getObjectMapper().writeValueAsString(taskResult), taskResultDocumentCursorWrapper.getTaskResultId()});
                        }
                        catch (JsonProcessingException jsonProcessingException) {
                            // A result that fails to serialize is reported and left unchanged, and
                            // the loop moves on to the next row.
                            CrashReporter.sendException(jsonProcessingException);
                        }
                    }
                    while (taskResultDocumentCursorWrapper.moveToNext());
                }
            }
            finally {
                taskResultDocumentCursorWrapper.close();
            }
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }
}
