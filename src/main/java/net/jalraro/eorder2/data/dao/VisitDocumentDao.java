/*
 * Stores visit documents in the visitdocument table, each as a JSON encoding of the whole
 * VisitDocument next to visitid, salespointid and a finish time in epoch milliseconds that stays
 * NULL while the visit is unfinished. Lookups filter by visit id or by sales point, with an
 * optional finished state where null means any, and return what VisitDocumentCursorWrapper reads
 * from the selected column. updateVisitLocation reads a document by id, changes its location and
 * writes it back through insertOrReplace inside one outer transaction.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.VisitDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.VisitDocumentTable;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class VisitDocumentDao extends BaseDao implements VisitDocumentTable {
    private static final String LOG_TAG = VisitDocumentDao.class.getSimpleName();

    /**
     * Reused for every row of every call; bind indexes 1 to 4 follow this column order.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "visitdocument", new String[]{
            "visitid",
            "salespointid",
            "visit",
            "finish"
    });

    public VisitDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public void insertOrReplace(List<VisitDocument> visitDocuments) {
        if(Utils.isCollectionEmpty(visitDocuments)) return;
        dbw.beginTransactionNonExclusive();
        try {
            for (VisitDocument vd : visitDocuments) {
                // Clearing matters for finish: when it is null nothing is bound at index 4, so the
                // column is NULL, which the "finish IS NULL" filters treat as unfinished. visitId
                // and salesPointId must be non-null, because bindString throws on null.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, vd.visitId);
                insertOrReplaceStatement.bindString(2, vd.salesPointId);
                // The whole entity, location included, is serialized into the visit column, and
                // the document lookups read their result from this JSON column.
                insertOrReplaceStatement.bindString(3, JsonUtils.encode(vd));
                if(vd.finish!=null) insertOrReplaceStatement.bindLong(4, vd.finish.getTime());
                insertOrReplaceStatement.execute();
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void insertOrReplace(VisitDocument visitDocument) {
        // Wraps the entity in a one-element list so it takes the same transactional path.
        insertOrReplace(CollectionUtils.getList(new VisitDocument[]{visitDocument}));
    }

    public VisitDocument getVisitDocument(String salesPointId, Boolean isFinished) {
        String query = "SELECT visit FROM visitdocument WHERE salespointid = ? ";
        // A null isFinished adds no filter; true keeps rows with a finish time, false keeps rows
        // without one.
        if(isFinished != null) {
            if(isFinished) query += "AND finish IS NOT NULL ";
            else query += "AND finish IS NULL ";
        }
        // Without ORDER BY, the query does not define which row LIMIT 1 returns when several
        // match.
        query += "LIMIT 1 ";
        final Cursor cursor = dbr.rawQuery(query, new String[]{salesPointId});
        final VisitDocumentCursorWrapper wrapper = new VisitDocumentCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                return wrapper.getVisitDocument();
            }
        } finally {
            wrapper.close();
        }
        return null;
    }

    public VisitDocument getVisitDocument(String visitId) {
        String query = "SELECT visit FROM visitdocument WHERE visitid = ? ";
        final Cursor cursor = dbr.rawQuery(query, new String[]{visitId});
        final VisitDocumentCursorWrapper wrapper = new VisitDocumentCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                return wrapper.getVisitDocument();
            }
        } finally {
            wrapper.close();
        }
        return null;
    }

    public String getVisitDocumentId(String salesPointId, Boolean isFinished) {
        String query = "SELECT visitid FROM visitdocument WHERE salespointid = ? ";
        if(isFinished != null) {
            if(isFinished) query += "AND finish IS NOT NULL ";
            else query += "AND finish IS NULL ";
        }
        query += "LIMIT 1 ";
        final Cursor cursor = dbr.rawQuery(query, new String[]{salesPointId});
        final VisitDocumentCursorWrapper wrapper = new VisitDocumentCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                return wrapper.getVisitId();
            }
        } finally {
            wrapper.close();
        }
        return null;
    }

    public VisitDocument getVisitDocumentExcludeSalesPoint(String excludeSpId, Boolean isFinished) {
        // "!=" never matches rows whose salespointid is NULL, so such rows are never returned
        // here.
        String query = "SELECT visit FROM visitdocument WHERE salespointid != ? ";
        if(isFinished != null) {
            if(isFinished) query += "AND finish IS NOT NULL ";
            else query += "AND finish IS NULL ";
        }
        query += "LIMIT 1 ";
        final Cursor cursor = dbr.rawQuery(query, new String[]{excludeSpId});
        final VisitDocumentCursorWrapper wrapper = new VisitDocumentCursorWrapper(cursor);
        try {
            if(wrapper.moveToFirst()) {
                return wrapper.getVisitDocument();
            }
        } finally {
            wrapper.close();
        }
        return null;
    }

    public void updateVisitLocation(String visitId, SmartLocation location) {
        // The outer transaction makes the read and the rewrite one unit; insertOrReplace's own
        // transaction nests inside it and commits only when this one ends successfully. An unknown
        // visitId ends successfully with nothing written.
        dbw.beginTransaction();
        try {
            VisitDocument visitDocument = getVisitDocument(visitId);
            if(visitDocument != null) {
                visitDocument.location = location;
                insertOrReplace(visitDocument);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
