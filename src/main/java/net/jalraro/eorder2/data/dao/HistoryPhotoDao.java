/*
 * Stores history photo records in the historyphoto table and reads them back, filtered and paged.
 * insertOrReplace splits incoming records by their deleted flag, removes the deleted ones by id
 * and upserts the rest through one compiled statement, all under one transaction.
 * readHistoryPhotos builds its SELECT step by step from the filters it is given, newest first, and
 * passes the cursor to readHistoryPhotosFromCursor, which turns each row into a HistoryPhoto. The
 * updated column holds epoch milliseconds, and both the range filters and the age-based delete
 * compare against that value.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.HistoryPhotoCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.HistoryPhotoTable;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.HistoryPhotoUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class HistoryPhotoDao extends BaseDao implements HistoryPhotoTable, InsertOrReplaceItems<HistoryPhoto> {

    /**
     * Parameter indexes 1 to 11 follow the column list in the constructor, from historyphotoid to
     * updated.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public HistoryPhotoDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw, "historyphoto", new String[] {
                        "historyphotoid",
                        "objectid",
                        "kind",
                        "position",
                        "photourl",
                        "userid",
                        "salespointid",
                        "divisionid",
                        "header",
                        "source",
                        "updated"
                });
    }

    @Override
    public void insertOrReplace(List<HistoryPhoto> historyPhotos) {
        if (CollectionUtils.isEmpty(historyPhotos)) {
            return;
        }
        final EntityUtils.SeparatedEntitiesByDeletedValue<HistoryPhoto> separatedEntitiesByDeletedValue = EntityUtils.separateEntitiesByDeletedValue(historyPhotos);
        // Ids of the records flagged as deleted are collected before the transaction and removed
        // first inside it.
        final List<String> historyPhotoIdsToDelete = HistoryPhotoUtils.getHistoryPhotoIds(separatedEntitiesByDeletedValue.deletedEntities);

        dbw.beginTransactionNonExclusive();
        try {
            deleteHistoryPhotos(historyPhotoIdsToDelete);
            dbw.setTransactionSuccessful();
            for (HistoryPhoto curHistoryPhoto : separatedEntitiesByDeletedValue.nonDeletedEntities) {
                // Clearing matters here because columns 6 to 9 and column 11 are bound only when a
                // value is present. After clearing, a skipped column is written as NULL instead of
                // keeping the previous photo's value.
                insertOrReplaceStatement.clearBindings();
                // The row key is generated from the record by HistoryPhotoUtils rather than read
                // from one of its fields.
                insertOrReplaceStatement.bindString(1, HistoryPhotoUtils.generateHistoryPhotoId(curHistoryPhoto));
                insertOrReplaceStatement.bindString(2, curHistoryPhoto.objectId);
                insertOrReplaceStatement.bindString(3, curHistoryPhoto.kind);
                insertOrReplaceStatement.bindLong(4, curHistoryPhoto.position);
                insertOrReplaceStatement.bindString(5, curHistoryPhoto.photoUrl);
                if (!StringUtils.isEmpty(curHistoryPhoto.userId)) {
                    insertOrReplaceStatement.bindString(6, curHistoryPhoto.userId);
                }
                if (!StringUtils.isEmpty(curHistoryPhoto.salesPointId)) {
                    insertOrReplaceStatement.bindString(7, curHistoryPhoto.salesPointId);
                }
                if (!StringUtils.isEmpty(curHistoryPhoto.divisionId)) {
                    insertOrReplaceStatement.bindString(8, curHistoryPhoto.divisionId);
                }
                if (curHistoryPhoto.header != null) {
                    // The header is stored as JSON text, and a null header leaves the column NULL.
                    insertOrReplaceStatement.bindString(9, JsonUtils.encode(curHistoryPhoto.header));
                }
                // The source is derived from the record; it is the value that readSources lists
                // and that readHistoryPhotos filters on.
                insertOrReplaceStatement.bindString(10, HistoryPhotoUtils.getSourceByHistoryPhoto(curHistoryPhoto));
                if (curHistoryPhoto.updated != null) {
                    // Stored as milliseconds since the epoch, the same unit that readHistoryPhotos
                    // and deleteHistoryPhotosOlderThanDate compare with.
                    insertOrReplaceStatement.bindLong(11, curHistoryPhoto.updated.getTime());
                }
                insertOrReplaceStatement.execute();
            }
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * An empty salesPointId, empty sources or a null date each drops that filter. The userid
     * filter depends only on isUserId, not on whether userId has a value.
     */
    public List<HistoryPhoto> readHistoryPhotos(String salesPointId, List<String> sources, Date updatedFrom, Date updatedTo, int offset, int limit, String userId, boolean isUserId) {
        final List<String> args = new ArrayList<String>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM historyphoto ");
        // Tracks whether a WHERE clause was already started.
        boolean startAnd = false;
        // Example: salesPointId S1, updatedFrom set, no sources, no updatedTo, isUserId false,
        // limit 20 and offset 0 produce SELECT * FROM historyphoto WHERE salespointid = ? AND
        // updated >= ? ORDER BY updated DESC LIMIT 20 OFFSET 0, with args [S1, the millis].
        if (!StringUtils.isEmpty(salesPointId)) {
            query.append("WHERE ");
            startAnd = true;
            query.append("salespointid = ? ");
            args.add(salesPointId);
        }
        if (!CollectionUtils.isEmpty(sources)) {
            if (!startAnd) {
                query.append("WHERE ");
                startAnd = true;
            } else {
                query.append("AND ");
            }
            // The sources are written into the text rather than bound, so they add nothing to
            // args, and the placeholder order stays as appended.
            query.append("source IN (" + DataBaseUtils.prepareListForInQuery(sources) + ") ");
        }
        if (updatedFrom != null) {
            if (startAnd) {
                query.append("AND ");
            } else {
                query.append("WHERE ");
                startAnd = true;
            }
            query.append("updated >= ? ");
            // The milliseconds are bound as their decimal string, so 1000 becomes "1000".
            args.add(updatedFrom.getTime() + "");
        }
        if (updatedTo != null) {
            if (startAnd) {
                query.append("AND ");
            } else {
                query.append("WHERE ");
                startAnd = true;
            }
            query.append("updated <= ? ");
            args.add(updatedTo.getTime() + "");
        }
        if (isUserId) {
            if (startAnd) {
                query.append("AND ");
            } else {
                query.append("WHERE ");
            }
            query.append("userid = ? ");
            args.add(userId);
        }
        query.append("ORDER BY updated DESC ");
        // A limit of 0 or less means no limit. OFFSET is added whenever offset is 0 or more.
        // Example: limit 20 with offset 40 returns rows 41 to 60.
        if (limit > 0) {
            query.append("LIMIT ").append(limit).append(" ");
        } else if (offset >= 0) {
            // SQLite accepts OFFSET only after a LIMIT, and LIMIT -1 means no upper bound. So
            // limit 0 with offset 10 gives LIMIT -1 OFFSET 10, and limit 0 with a negative offset
            // adds neither clause.
            query.append("LIMIT -1 ");
        }
        if (offset >= 0) {
            query.append("OFFSET ").append(offset).append(" ");
        }
        final String resultQuery = query.toString();
        MLog.d(this, resultQuery);
        // Each argument was added to args in the same order as its placeholder was appended, which
        // keeps each ? matched to its value.
        final Cursor cursor = dbr.rawQuery(resultQuery, args.toArray(new String[args.size()]));
        return readHistoryPhotosFromCursor(cursor);
    }

    /**
     * An empty cursor yields an empty list. Otherwise rows are read in cursor order, which keeps
     * the ORDER BY of the query, and the wrapper is closed in finally.
     */
    private List<HistoryPhoto> readHistoryPhotosFromCursor(Cursor cursor) {
        final HistoryPhotoCursorWrapper result = new HistoryPhotoCursorWrapper(cursor);
        try {
            if (result.moveToFirst()) {
                List<HistoryPhoto> historyPhotos = new ArrayList<HistoryPhoto>(result.getCount());
                while (true) {
                    HistoryPhoto curHistoryPhoto = result.getHistoryPhoto();
                    historyPhotos.add(curHistoryPhoto);
                    if (!result.moveToNext()) {
                        break;
                    }
                }
                return historyPhotos;
            } else {
                return new ArrayList<HistoryPhoto>(0);
            }
        } finally {
            result.close();
        }
    }

    /**
     * Lists each distinct source once, either for one sales point when salesPointId is given or
     * across the whole table when it is empty.
     */
    public List<String> readSources(String salesPointId) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT DISTINCT source FROM historyphoto ");
        List<String> args = new ArrayList<String>();
        if (!StringUtils.isEmpty(salesPointId)) {
            queryBuilder.append("WHERE salespointid = ? ");
            args.add(salesPointId);
        }
        final String query = queryBuilder.toString();
        final Cursor cursor = dbr.rawQuery(query, args.toArray(new String[args.size()]));
        final CustomCursorWrapper result = new HistoryPhotoCursorWrapper(cursor);
        try {
            return result.getList(0);
        } finally {
            result.close();
        }
    }

    public void deleteHistoryPhotos(Collection<String> historyPhotoIds) {
        if (CollectionUtils.isEmpty(historyPhotoIds)) {
            return;
        }
        // The ids are written into the IN-list text by prepareListForInQuery, so the statement
        // takes no arguments.
        final String queryIds = DataBaseUtils.prepareListForInQuery(historyPhotoIds);
        final String query = "DELETE FROM historyphoto WHERE historyphotoid IN (" + queryIds + ") ";
        dbw.execSQL(query);
    }

    public void deleteHistoryPhotosOlderThanDate(Date date) {
        // Only strictly older rows are removed, so a row whose updated equals date stays. A null
        // date throws NullPointerException before any SQL runs.
        final String query = "DELETE FROM historyphoto WHERE updated < ? ";
        dbw.execSQL(query, new String[] { date.getTime() + "" });
    }
}
