/*
 * Stores task documents in the taskdocuments table: the task itself serialized as JSON, plus its
 * state, modification time, image locations, sales point and error message. The "full" methods
 * pair that row with the task record kept by the task DAO from dbHelper, writing or deleting both
 * inside one transaction. createOrReplaceFullTaskDocument also calls documentCreated with the
 * document's sales point. readTaskDocument rebuilds a TaskDocument from one row through
 * TaskDocumentCursorWrapper. Deleting documents first removes the image files named by their
 * stored locations, then the rows.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.TaskDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskDocumentTable;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskDocumentDao extends BaseDocumentDao implements TaskDocumentTable {
    /**
     * Insert-or-replace statement whose columns are listed in bind order 1 to 7. It is reused
     * across calls, so every call starts with clearBindings.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "taskdocuments", new String[]{
            "taskid",
            "task",
            "state",
            "lastmodifieddate",
            "imglocations",
            "salespointid",
            "errormessage"
    });

    public TaskDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void createOrReplaceTaskDocument(TaskDocument taskDocument) {
        // clearBindings leaves every parameter NULL, so a column skipped below is written as NULL.
        // That covers an empty error message and a failed JSON conversion.
        insertOrReplaceStatement.clearBindings();
        // getTask(), getState() and getLastModifiedDate() are dereferenced without checks, so each
        // must be non-null.
        insertOrReplaceStatement.bindString(1, taskDocument.getTask().taskId);
        try {
            String taskString = Utils.getObjectMapper().writeValueAsString(taskDocument.getTask());
            insertOrReplaceStatement.bindString(2, taskString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        insertOrReplaceStatement.bindString(3, taskDocument.getState().toString());
        insertOrReplaceStatement.bindLong(4, taskDocument.getLastModifiedDate().getTime());
        try {
            String imageLocationsString = Utils.getObjectMapper().writeValueAsString(taskDocument.getImageLocations());
            insertOrReplaceStatement.bindString(5, imageLocationsString);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
        if (taskDocument.getSalesPointId() != null) {
            insertOrReplaceStatement.bindString(6, taskDocument.getSalesPointId());
        } else {
            insertOrReplaceStatement.bindNull(6);
        }

        if (!Utils.isStringEmpty(taskDocument.getErrorMessage())) {
            insertOrReplaceStatement.bindString(7, taskDocument.getErrorMessage());
        }

        insertOrReplaceStatement.execute();
    }

    public void createOrReplaceFullTaskDocument(TaskDocument taskDocument) {
        // The task row is written before the document row, and documentCreated runs last. If any
        // step throws, the transaction ends without being marked successful, so its database
        // writes are rolled back.
        dbw.beginTransactionNonExclusive();
        try {
            dbHelper.getTaskDao().insertOrReplace(CollectionUtils.getList(new TaskModel[]{taskDocument.getTask()}));
            createOrReplaceTaskDocument(taskDocument);
            documentCreated(taskDocument.getSalesPointId());
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void updateDocument(TaskDocument document) {
        // Updating goes through the same full write path, so the task record is replaced too and
        // documentCreated is called again.
        createOrReplaceFullTaskDocument(document);
    }

    public TaskDocument readTaskDocument(String id) {
        String query = "SELECT * FROM taskdocuments WHERE taskid = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[]{id});
        TaskDocumentCursorWrapper cursorWrapper = new TaskDocumentCursorWrapper(cursor);
        try {
            // Only the first matching row is used; no row yields null.
            if (!cursorWrapper.moveToFirst()) {
                return null;
            } else {
                TaskDocument doc = new TaskDocument();
                doc.setTask(cursorWrapper.getTaskModel());
                doc.setImageLocations(cursorWrapper.getImageLocations());
                doc.setLastModifiedDate(cursorWrapper.getLastModifiedDate());
                doc.setSalesPointId(cursorWrapper.getSalesPointId());
                doc.setState(cursorWrapper.getState());
                doc.setErrorMessage(cursorWrapper.getErrorMessage());
                return doc;
            }
        } finally {
            cursorWrapper.close();
        }
    }

    public void deleteTaskDocument(String taskId) {
        deleteTaskDocuments(CollectionUtils.getList(new String[]{taskId}));
    }

    public void deleteTaskDocuments(List<String> ids) {
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }

        String preparedList = DataBaseUtils.prepareListForInQuery(ids);
        // The ids are inlined into the IN list, so this read needs no bind arguments.
        String query = "SELECT taskid, imglocations FROM taskdocuments WHERE taskid IN (" + preparedList + ") ";
        Cursor cursor = dbr.rawQuery(query, null);
        TaskDocumentCursorWrapper cursorWrapper = new TaskDocumentCursorWrapper(cursor);
        try {
            // remove the image files of every matched document
            if (cursorWrapper.moveToFirst()) {
                do {
                    // Stored locations are turned into absolute paths before the files are
                    // removed.
                    List<String> imagesLocations = ImageLocationUtils.extractAbsoluteLocations(cursorWrapper.getImageLocations());
                    FileUtils.removeFiles(imagesLocations);
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }

        // Rows are deleted only after their image locations were read, since deleting first would
        // lose the paths to the files. File removal is not undone if this delete or an enclosing
        // transaction fails.
        query = "DELETE FROM taskdocuments WHERE taskid IN (" + preparedList + ") ";
        dbw.execSQL(query);
    }

    public void deleteFullTaskDocument(String taskId) {
        // Document rows and image files go first, then the task record, in one transaction.
        dbw.beginTransactionNonExclusive();
        try {
            deleteTaskDocument(taskId);
            dbHelper.getTaskDao().deleteTask(taskId);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
