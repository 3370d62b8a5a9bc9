/*
 * Persists task results in the taskresults table and reads them back. insertOrReplace is the batch
 * entry point: inside one transaction it deletes the rows of results flagged deleted, then writes
 * each remaining result with a reused insert-or-replace statement. Tags, image URLs and the user
 * are serialized as JSON with the shared object mapper, and values through JsonUtils.
 * createTaskResult goes through the same batch path with a single-item list. readTaskResult maps
 * one row back through TaskResultCursorWrapper, and the close, delete and existence methods act on
 * result ids.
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
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.TaskResultCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskResultTable;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TaskResultUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskResultDao extends BaseDao implements TaskResultTable, InsertOrReplaceItems<TaskResult> {
    /**
     * Columns are listed in bind order, so parameter 1 is taskresultid and 14 is valueitems.
     * Changing this order means changing every bind index below.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "taskresults", new String[]{
            "taskresultid",
            "taskid",
            "userid",
            "salespointid",
            "tags",
            "comment",
            "imgurls",
            "value",
            "closed",
            "updated",
            "user",
            "created",
            "visitid",
            "valueitems"
    });

    public TaskResultDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<TaskResult> taskResults) {
        if (Utils.isCollectionEmpty(taskResults)) {
            return;
        }

        // Ids of results marked deleted are collected before the transaction. Those results are
        // removed and skipped in the loop, so they are never written back. Example: a batch [r1,
        // r2 deleted, r3] deletes the row of r2 and writes r1 and r3.
        List<String> deletedIds = TaskResultUtils.getIdsFromTaskResults(EntityUtils.filterEntitiesByDeletedValue(taskResults, true));

        dbw.beginTransactionNonExclusive();

        try {
            // With a List argument this call resolves to the private List overload, which runs the
            // same IN delete as the public Collection one.
            deleteTaskResults(deletedIds);

            for (TaskResult taskResult : taskResults) {
                if (taskResult.deleted) {
                    continue;
                }

                // clearBindings resets every parameter to NULL, so an optional field left unbound
                // below is stored as NULL instead of keeping the previous result's value.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, taskResult.taskResultId);
                insertOrReplaceStatement.bindString(2, taskResult.taskId);
                // userId is bound as a long and written for every stored result, unlike the
                // optional fields.
                insertOrReplaceStatement.bindLong(3, taskResult.userId);

                if (!Utils.isStringEmpty(taskResult.salesPointId))
                    insertOrReplaceStatement.bindString(4, taskResult.salesPointId);

                if (!Utils.isCollectionEmpty(taskResult.tags)) {
                    try {
                        String tagsJson = Utils.getObjectMapper().writeValueAsString(taskResult.tags);
                        insertOrReplaceStatement.bindString(5, tagsJson);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                if (!Utils.isStringEmpty(taskResult.comment))
                    insertOrReplaceStatement.bindString(6, taskResult.comment);

                if (!Utils.isCollectionEmpty(taskResult.imageUrls)) {
                    try {
                        String imageUrlsJson = Utils.getObjectMapper().writeValueAsString(taskResult.imageUrls);
                        insertOrReplaceStatement.bindString(7, imageUrlsJson);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                if (!Utils.isStringEmpty(taskResult.value))
                    insertOrReplaceStatement.bindString(8, taskResult.value);

                // The closed flag is converted to an integer and bound for every stored result.
                insertOrReplaceStatement.bindLong(9, ObjectConverter.booleanToInt(taskResult.isClosed));

                if (taskResult.updated != null) {
                    insertOrReplaceStatement.bindLong(10, taskResult.updated.getTime());
                }

                if (taskResult.user != null) {
                    try {
                        String userJson = Utils.getObjectMapper().writeValueAsString(taskResult.user);
                        insertOrReplaceStatement.bindString(11, userJson);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                if (taskResult.created != null) {
                    insertOrReplaceStatement.bindLong(12, taskResult.created.getTime());
                }

                if (!StringUtils.isEmpty(taskResult.visitId)) {
                    insertOrReplaceStatement.bindString(13, taskResult.visitId);
                }

                // values are encoded with JsonUtils.encode rather than the object mapper, and no
                // exception is caught here.
                if (!CollectionUtils.isEmpty(taskResult.values)) {
                    insertOrReplaceStatement.bindString(14, JsonUtils.encode(taskResult.values));
                }

                insertOrReplaceStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    private void deleteTaskResults(List<String> taskResultIds) {
        if (Utils.isCollectionEmpty(taskResultIds)) {
            return;
        }

        // The ids are inlined into the query text by DataBaseUtils, so execSQL gets no bind
        // arguments.
        String preparedIdsList = DataBaseUtils.prepareListForInQuery(taskResultIds);
        String query = "DELETE FROM taskresults WHERE taskresultid IN (" + preparedIdsList + ")";

        dbw.execSQL(query);
    }

    public void createTaskResult(TaskResult taskResult) {
        insertOrReplace(CollectionUtils.getList(new TaskResult[]{taskResult}));
    }

    public TaskResult readTaskResult(String id) {
        String query = "SELECT * FROM taskresults WHERE taskresultid = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[]{id});
        TaskResultCursorWrapper cursorWrapper = new TaskResultCursorWrapper(cursor);
        try {
            // Only the first matching row is read; no match returns null.
            if (!cursorWrapper.moveToFirst()) {
                return null;
            } else {
                TaskResult result = new TaskResult();
                result.taskResultId = cursorWrapper.getTaskResultId();
                result.taskId = cursorWrapper.getTaskId();
                result.salesPointId = cursorWrapper.getSalesPointId();
                result.userId = cursorWrapper.getUserId();
                result.imageUrls = cursorWrapper.getImageUrls();
                result.comment = cursorWrapper.getComment();
                result.isClosed = cursorWrapper.isClosed();
                result.updated = cursorWrapper.getUpdated();
                result.tags = cursorWrapper.getTags();
                result.value = cursorWrapper.getValue();
                result.user = cursorWrapper.getUser();
                result.created = cursorWrapper.getCreated();
                result.visitId = cursorWrapper.getVisitId();
                result.values = cursorWrapper.getValues();
                return result;
            }
        } finally {
            cursorWrapper.close();
        }
    }

    public void closeTaskResult(String taskResultId) {
        closeTaskResults(CollectionUtils.getList(new String[]{taskResultId}));
    }

    public void closeTaskResults(Collection<String> taskResultsIds) {
        if (Utils.isCollectionEmpty(taskResultsIds)) {
            return;
        }

        // Marks results closed by setting the column to 1; ids with no row simply match nothing.
        String query = "UPDATE taskresults SET closed = 1 WHERE taskresultid IN ("
                + DataBaseUtils.prepareListForInQuery(taskResultsIds) + ")";
        dbw.execSQL(query);
    }

    public void deleteTaskResults(Collection<String> taskResultsIds) {
        if (Utils.isCollectionEmpty(taskResultsIds)) {
            return;
        }

        String taskResultsIdsList = DataBaseUtils.prepareListForInQuery(taskResultsIds);
        String query = "DELETE FROM taskresults WHERE taskresultid IN (" + taskResultsIdsList + ")";

        dbw.execSQL(query);
    }

    public boolean isTaskResultExists(String id) {
        // Column-to-value map for DataBaseUtils.isRowExists, holding the single condition
        // taskresultid = id.
        Map<String, String> params = new HashMap<>(1);
        params.put("taskresultid", id);

        return DataBaseUtils.isRowExists(dbr, "taskresults", params);
    }
}
