/*
 * Reads and writes rows of the document_details SQLite table through the dbr and dbw handles it
 * gets from BaseDao. Rows are written with one precompiled INSERT OR REPLACE statement, and the
 * matching readers map rows back to DocumentDetails or to lighter head and reminder objects
 * through DocumentDetailsCursorWrapper. Each write stores a state priority next to the state, and
 * most list queries sort on that priority first and then on newest modification. Some queries join
 * revaluationsupervisors to find revaluations by supervisor email, and one method writes the
 * hasreminders flag in sales_points from the pinned rows here.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.DocumentDetailsCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.DocumentDetailsTable;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.ImageReminder;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.RevaluationHead;
import net.jalraro.eorder2.entity.data.TaskResultHead;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

/**
 * Holds one compiled statement for the lifetime of the instance, so every insert shares it and
 * must rebind all of its parameters for each row.
 */
public class DocumentDetailsDao extends BaseDao implements DocumentDetailsTable {

    private static final String LOG_TAG = DocumentDetailsDao.class.getSimpleName();

    /**
     * The order of these names fixes the bind indexes used in insertOrReplace: document_id is 1,
     * userid 2, and so on up to source at 27. Adding or moving a column means shifting every index
     * after it.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = {"document_id", "userid", "salespoint_id", "document_type",
            "document_state", "document_state_priority", "last_modified_date", "sp_address", "client_name", "delivery_date", "sku", "total_sum",
            "comment", "tags", "divisionid", "img_locations", "pinned", "title", "closed", "listed", "taskuserid", "description", "value", "requesteruser",
            "completeruser", "supervisors", "source"};

    /**
     * Built once in the constructor from COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT and reused for
     * every row that insertOrReplace writes.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public DocumentDetailsDao(DbHelper dbHelper) {
        super(dbHelper);
        // dbw comes from BaseDao, so the superclass constructor has to run before the statement
        // can be compiled against the writable database.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "document_details", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);
    }

    /**
     * Counts rows for one sales point whose state is any of the given states. Each state becomes
     * its toString() text in a literal IN list, while the sales point id is bound as a parameter.
     */
    public int getCountOfDocumentsWithStates(final String salesPointId, final Order.State... states) {
        List<String> stateList = new ArrayList<String>(states.length);
        for (Order.State state : states) {
            stateList.add(state.toString());
        }

        final String query = "SELECT COUNT(rowid) FROM document_details WHERE " +
                "salespoint_id = ? AND document_state IN (" +
                DataBaseUtils.prepareListForInQuery(stateList) + ")";
        // COUNT with no GROUP BY always yields one row, so the result is 0 when nothing matches,
        // and the moveToFirst fallback is only a guard.
        Cursor cursor = dbr.rawQuery(query, new String[]{salesPointId});

        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns open task results that have no sales point, newest first. The method returns null
     * when the table has no such rows, but an empty list when rows exist and none pass the user
     * filter.
     */
    public List<DocumentDetails> getTaskResultDocuments(int userId, boolean isAdmin) {
        // DocumentType.TASK_RESULT is written into the SQL as a quoted literal through its
        // toString(), and closed = 0 leaves out rows already closed by closeTaskResultDetails.
        String query = "SELECT * FROM document_details" +
                " WHERE document_type = '" + DocumentType.TASK_RESULT + "' " +
                " AND closed = 0" +
                " AND salespoint_id IS NULL";
        query += " ORDER BY last_modified_date DESC";

        MLog.d(LOG_TAG, query);

        Cursor cursor = dbr.rawQuery(query, null);
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return null;
            }

            List<DocumentDetails> documentDetails = new ArrayList<DocumentDetails>();
            do {
                DocumentDetails details = getDocumentDetailsFromCursor(cursorWrapper);
                // Admins get every row. Other users keep a row only when they are its completer or
                // its requester; the completer may be null, so it is checked before its id is
                // read.
                if (!isAdmin) {
                    if ((details.getCompleterUser() != null && details.getCompleterUser().getUserId() == userId) ||
                            details.getRequesterUser().getUserId() == userId) {
                        documentDetails.add(details);
                    }
                } else {
                    documentDetails.add(details);
                }

            } while (cursorWrapper.moveToNext());
            return documentDetails;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every row for any of the given sales points, in one statement. A null or empty list
     * returns before building SQL, so no IN () clause is ever produced.
     */
    public void deleteDocumentDetailsBySalesPointIds(List<String> salesPointIds) {
        if (Utils.isCollectionEmpty(salesPointIds)) {
            return;
        }

        final String query = "DELETE FROM document_details"
                + " WHERE salespoint_id IN ("
                + DataBaseUtils.prepareListForInQuery(salesPointIds) + ")";

        MLog.d(LOG_TAG, query);
        dbw.execSQL(query);
    }

    /**
     * Sets one column of the row with the given document id. The column name is joined into the
     * SQL text, so it must be a real column of document_details. The value is bound as text, which
     * SQLite converts according to the column's type.
     */
    public void updateColumnValue(String taskId, String columnName, String value) {
        final String query = "UPDATE document_details" +
                " SET " + columnName + " = ?" +
                " WHERE document_id = ?";

        MLog.d(LOG_TAG, query);
        dbw.execSQL(query, new String[]{value, taskId});
    }

    /**
     * Marks a task result closed by storing 1. The closed = 0 filters in getTaskResultDocuments
     * and readTaskResultHeads then leave it out.
     */
    public void closeTaskResultDetails(String taskId) {
        updateColumnValue(taskId, "closed", "1");
    }

    /**
     * Writes the state and its derived priority together, so the document_state_priority sort
     * order stays consistent with the state. For example, a SENT state stores priority 2.
     */
    public void updateDocumentState(String id, Order.State state) {
        dbw.execSQL("UPDATE document_details"
                        + " SET document_state = ?, document_state_priority = ? WHERE "
                        + "document_id = ?",
                new String[]{state.toString(), String.valueOf(getDocumentStatePriority(state)), id});
    }

    /**
     * Wraps the single id in a list and uses the bulk delete.
     */
    public void deleteDocumentDetails(String documentId) {
        deleteDocumentDetails(CollectionUtils.getList(new String[]{documentId}));
    }

    /**
     * Deletes all rows whose document_id is in the collection. An empty or null collection returns
     * early, so no empty IN list reaches SQLite.
     */
    public void deleteDocumentDetails(Collection<String> ids) {
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }

        final String query = "DELETE FROM document_details WHERE document_id" +
                " IN (" + DataBaseUtils.prepareListForInQuery(ids) + ")";

        MLog.d(LOG_TAG, query);
        dbw.execSQL(query);
    }

    public void insertOrReplace(IDocumentDetails documentDetails) {
        insertOrReplace(documentDetails, false);
    }

    /**
     * A null document throws NullPointerException at once, before the shared statement is touched.
     * Otherwise the document goes through the list overload as a one-element list.
     */
    public void insertOrReplace(IDocumentDetails documentDetails, boolean setRemoteTime) {
        if (documentDetails == null) {
            throw new NullPointerException("Cant insert or replace into db " + IDocumentDetails.class.getSimpleName());
        }
        List<IDocumentDetails> documentDetailList = new ArrayList<IDocumentDetails>(1);
        documentDetailList.add(documentDetails);
        insertOrReplace(documentDetailList, setRemoteTime);
    }

    /**
     * Writes each document in turn through the shared statement. INSERT OR REPLACE overwrites any
     * existing row that conflicts on a unique key. setRemoteTime chooses between keeping the
     * document's own modification time and stamping the current time.
     */
    public void insertOrReplace(List<IDocumentDetails> documentDetails, boolean setRemoteTime) {
        for (IDocumentDetails document : documentDetails) {
            // Clears the previous row's values first. Every optional column below is bound only
            // when present, so without this step an absent value would inherit the last document's
            // value instead of becoming NULL.
            insertOrReplaceStatement.clearBindings();

            insertOrReplaceStatement.bindString(1, document.getDocumentId());
            // A document without its own user id is stored under the current user from BaseDao's
            // getUserId.
            String userId = Utils.isStringEmpty(document.getUserId()) ? getUserId() : document.getUserId();
            insertOrReplaceStatement.bindString(2, userId);

            // Empty strings are not bound, so they are stored as NULL, not as empty text; the same
            // rule holds for the other optional text columns below.
            if (!Utils.isStringEmpty(document.getSalesPointId())) {
                insertOrReplaceStatement.bindString(3, document.getSalesPointId());
            }
            insertOrReplaceStatement.bindString(4, document.getDocumentType().toString());
            insertOrReplaceStatement.bindString(5, document.getDocumentState().name());
            // Stores 2 for SENT and 1 for every other state; see getDocumentStatePriority.
            insertOrReplaceStatement.bindLong(6, getDocumentStatePriority(document.getDocumentState()));

            // With setRemoteTime the document's own date is used, so it must not be null.
            // Otherwise the row is stamped with the current time in epoch milliseconds.
            if (setRemoteTime) {
                insertOrReplaceStatement.bindLong(7, document.getLastModifiedDate().getTime());
            } else {
                insertOrReplaceStatement.bindLong(7, (new Date()).getTime());
            }

            if (!Utils.isStringEmpty(document.getSalesPointAddress())) {
                insertOrReplaceStatement.bindString(8, document.getSalesPointAddress());
            }

            if (!Utils.isStringEmpty(document.getClientName())) {
                insertOrReplaceStatement.bindString(9, document.getClientName());
            }

            if (document.getDeliveryDate() != null) {
                insertOrReplaceStatement.bindLong(10, document.getDeliveryDate().getTime());
            }

            // A SKU count of 0 is not bound and so is stored as NULL.
            if (document.getSku() != 0) {
                insertOrReplaceStatement.bindLong(11, document.getSku());
            }

            if (document.getTotalSum() != null) {
                insertOrReplaceStatement.bindString(12, document.getTotalSum().toString());
            }

            if (!Utils.isStringEmpty(document.getComment())) {
                insertOrReplaceStatement.bindString(13, document.getComment());
            }

            if (!Utils.isCollectionEmpty(document.getTags())) {
                // Tags are stored as one string joined with ":,:". For example, tags a and b
                // become "a:,:b".
                insertOrReplaceStatement.bindString(14, TextUtils.join(":,:", document.getTags()));
            }

            if (!Utils.isStringEmpty(document.getDivisionId())) {
                insertOrReplaceStatement.bindString(15, document.getDivisionId());
            }

            List<ImageLocation> imgLocations = document.getImageLocations();
            if (!Utils.isCollectionEmpty(imgLocations)) {
                // Image locations are stored as a JSON array. If serialization fails, the
                // exception is reported and the column stays NULL, but the row is still written.
                try {
                    String serialized = Utils.getObjectMapper().writeValueAsString(imgLocations);
                    insertOrReplaceStatement.bindString(16, serialized);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }

            // Booleans are stored as 0 or 1 so that queries can test pinned = 1, closed = 0 and so
            // on.
            insertOrReplaceStatement.bindLong(17, ObjectConverter.booleanToLong(document.isPinned()));

            if (!Utils.isStringEmpty(document.getTitle())) {
                insertOrReplaceStatement.bindString(18, document.getTitle());
            }
            insertOrReplaceStatement.bindLong(19, ObjectConverter.booleanToInt(document.isClosed()));
            insertOrReplaceStatement.bindLong(20, ObjectConverter.booleanToInt(document.isListed()));

            // taskuserid is always bound, so an unset id is stored as whatever number the document
            // returns, never as NULL.
            insertOrReplaceStatement.bindLong(21, document.getTaskUserId());

            if (!Utils.isStringEmpty(document.getDescription())) {
                insertOrReplaceStatement.bindString(22, document.getDescription());
            }

            if (!Utils.isStringEmpty(document.getValue())) {
                insertOrReplaceStatement.bindString(23, document.getValue());
            }

            // The requester and completer users and the supervisors are each stored as JSON. A
            // serialization failure is reported and leaves only that column NULL.
            if (document.getRequesterUser() != null) {
                try {
                    String serialized = Utils.getObjectMapper().writeValueAsString(document.getRequesterUser());
                    insertOrReplaceStatement.bindString(24, serialized);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }

            if (document.getCompleterUser() != null) {
                try {
                    String serialized = Utils.getObjectMapper().writeValueAsString(document.getCompleterUser());
                    insertOrReplaceStatement.bindString(25, serialized);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }

            if (!Utils.isCollectionEmpty(document.getSupervisors())){
                try {
                    String serialized = Utils.getObjectMapper().writeValueAsString(document.getSupervisors());
                    insertOrReplaceStatement.bindString(26, serialized);
                } catch (JsonProcessingException e) {
                    CrashReporter.sendException(e);
                }
            }

            if (!Utils.isStringEmpty(document.getSource())){
                insertOrReplaceStatement.bindString(27, document.getSource());
            }

            // Runs once per document, so a list is written as separate statements. The method
            // opens no transaction of its own.
            insertOrReplaceStatement.execute();
        }
    }

    /**
     * Returns the row with this document id as a full DocumentDetails, or null when there is none.
     */
    public DocumentDetails readDocumentDetail(String documentId) {
        String query = "SELECT * FROM document_details WHERE document_id = ?";
        MLog.d(LOG_TAG, query);
        Cursor cursor = dbr.rawQuery(query, new String[]{documentId});
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return null;
            }
            return getDocumentDetailsFromCursor(cursorWrapper);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Lists revaluations the user must act on, with paging by limit and offset. These are the ones
     * supervised by userEmail that are pending or waiting for approval, plus the user's own
     * rejected ones and the user's own pending ones.
     */
    public List<DocumentDetails> readImportantRevaluationDetails(final String userId, final String userEmail,
                                                                 final int limit, final int offset, boolean onlyCurrentUser) {
        EnumSet<Order.State> sendingErrorWarningSending =
                EnumSet.of(Order.State.SENDING_ERROR, Order.State.WARNING, Order.State.SENDING);
        String sendingErrorWarningSendingList = DataBaseUtils.prepareListForInQuery(
                CollectionUtils.getListOfStrings(sendingErrorWarningSending));

        EnumSet<Order.State> sendingErrorWarningSendingApproval = EnumSet.of(
                Order.State.SENDING_ERROR, Order.State.WARNING, Order.State.SENDING,
                Order.State.WAITING_FOR_APPROVAL);
        String sendingErrorWarningSendingApprovalList = DataBaseUtils.prepareListForInQuery(
                CollectionUtils.getListOfStrings(sendingErrorWarningSendingApproval));

        // LEFT JOIN keeps revaluations that have no supervisor row, so the user's own documents
        // still match. DISTINCT collapses the duplicates produced when a revaluation has several
        // supervisor rows.
        String query = "SELECT DISTINCT d.* FROM document_details d" +
                " LEFT JOIN revaluationsupervisors rs ON (d.document_id = rs.revaluationid)" +
                " WHERE d.document_type = '" + DocumentType.REVALUATING.name() + "'" +
                " AND (" +
                "(d.document_state IN (" + sendingErrorWarningSendingApprovalList + ") AND rs.email = ? )" +
                " OR (d.document_state = '" + Order.State.REJECTED.name() + "' AND d.userid = ? )" +
                " OR (d.document_state IN (" + sendingErrorWarningSendingList + ") AND d.userid = ? )) ";


        // Arguments follow the placeholder order: the email for rs.email, then the user id for the
        // REJECTED branch and the user id for the pending branch.
        final List<String> args = new ArrayList<String>();
        args.add(userEmail);
        args.add(userId);
        args.add(userId);
        // Further limits results to rows created by this user. Supervised rows owned by others are
        // then dropped.
        if (onlyCurrentUser) {
            query += " AND userid = ? ";
            args.add(userId);
        }
        // Lower priority comes first, so unsent rows (1) appear before SENT rows (2), newest first
        // within each. For example, limit 20 and offset 40 return the third page of twenty.
        query += " ORDER BY document_state_priority, last_modified_date DESC LIMIT " + limit + " OFFSET " + offset;
        MLog.d(LOG_TAG, query);
        Cursor cursor = dbr.rawQuery(query, args.toArray(new String[args.size()]));
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        try {
            // An empty result gives an empty list, not null, unlike readDocumentDetail.
            if (!cursorWrapper.moveToFirst()) {
                return new ArrayList<DocumentDetails>(0);
            }

            List<DocumentDetails> documentDetails = new ArrayList<DocumentDetails>(cursorWrapper.getCount());
            do {
                DocumentDetails details = getDocumentDetailsFromCursor(cursorWrapper);
                documentDetails.add(details);
            } while (cursorWrapper.moveToNext());
            return documentDetails;
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Builds a filtered, paged query from the optional arguments. Each non-empty argument adds a
     * condition, and each ? it adds is appended to args in the same order so that the placeholders
     * line up.
     */
    public List<DocumentDetails> readDocumentDetails(String salesPointId, String userId, int offset, int limit,
                                                     Collection<DocumentType> types, Collection<Order.State> states, String userEmail, boolean onlyCurrentUser) {
        final boolean hasUserId = !Utils.isStringEmpty(userId);
        final boolean hasSalesPointId = !Utils.isStringEmpty(salesPointId);
        List<String> args = new ArrayList<String>();

        // Keeps only rows whose division appears in division or in pricelists, or rows with no
        // division at all.
        StringBuilder query = new StringBuilder("SELECT * FROM document_details WHERE ("
                + "divisionid IN (SELECT divisionid FROM division" +
                " UNION SELECT divisionid FROM pricelists) OR divisionid IS NULL ) ");

        if (hasSalesPointId) {
            if(hasUserId) {
                // For a sales point, rows with priority 1, meaning any state other than SENT, are
                // shown only when they belong to this user, while SENT rows from all users are
                // shown. For example, with user 7 a WARNING row of user 9 is hidden, but a SENT
                // row of user 9 is listed.
                query.append(" AND ((document_state_priority != 1) OR (userid = ? AND document_state_priority == 1)) ");
                args.add(userId);
            }
            if (hasSalesPointId) {
                query.append(" AND salespoint_id = ? ");
                args.add(salesPointId);
            }
        }
        else {
            // Without a sales point, the user sees their own rows. When an email is given, they
            // also see revaluations on which that email is a supervisor.
            if (hasUserId) {
                if (Utils.isStringEmpty(userEmail)) {
                    query.append(" AND userid = ? ");
                    args.add(userId);
                }
                else {
                    query.append(" AND (userid = ? OR document_id IN (SELECT revaluationid"
                            + " FROM revaluationsupervisors WHERE email = ? )) ");
                    args.add(userId);
                    args.add(userEmail);
                }
            }

            if (hasSalesPointId) {
                query.append(" AND salespoint_id = ? ");
                args.add(salesPointId);
            }
        }

        // Type and state filters go into the SQL as literal IN lists built from each value's
        // string form, not as bound parameters.
        if (!Utils.isCollectionEmpty(types)) {
            query.append(" AND document_type IN (" + DataBaseUtils.prepareListForInQuery(CollectionUtils.getListOfStrings(types)) + ") ");
        }

        if (!Utils.isCollectionEmpty(states)) {
            query.append(" AND document_state IN (" + DataBaseUtils.prepareListForInQuery(CollectionUtils.getListOfStrings(states)) + ") ");
        }

        // Adds two more placeholders, both bound to userId, so a row matches when the user either
        // owns it or is its task user.
        if (onlyCurrentUser) {
            query.append(" AND (userid = ? OR taskuserid = ? ) ");
            args.add(userId);
            args.add(userId);
        }

        // Same ordering as in readImportantRevaluationDetails: unsent rows before SENT, newest
        // first within each, then the page window given by limit and offset.
        query.append(" ORDER BY document_state_priority, last_modified_date DESC LIMIT " + limit + " OFFSET " + offset);

        MLog.d(LOG_TAG, query.toString());
        Cursor cursor = dbr.rawQuery(query.toString(), args.toArray(new String[args.size()]));

        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return new ArrayList<DocumentDetails>(0);
            }

            List<DocumentDetails> documentDetails = new ArrayList<DocumentDetails>(cursorWrapper.getCount());
            do {
                DocumentDetails details = getDocumentDetailsFromCursor(cursorWrapper);
                documentDetails.add(details);
            } while (cursorWrapper.moveToNext());
            return documentDetails;
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Copies every field the wrapper exposes into a new DocumentDetails. It assumes the cursor is
     * on a valid row from a SELECT of all columns, so it suits only the queries here that use * or
     * d.*.
     */
    private DocumentDetails getDocumentDetailsFromCursor(DocumentDetailsCursorWrapper cursorWrapper) {
        DocumentDetails documentDetails = new DocumentDetails();

        documentDetails.setDocumentId(cursorWrapper.getDocumentId());
        documentDetails.setDivisionId(cursorWrapper.getDivisionId());
        documentDetails.setDocumentType(cursorWrapper.getDocumentType());
        documentDetails.setDocumentState(cursorWrapper.getDocumentState());
        documentDetails.setLastModifiedDate(cursorWrapper.getLastModifiedDate());
        documentDetails.setSalesPointAddress(cursorWrapper.getSalesPointAddress());
        documentDetails.setClientName(cursorWrapper.getClientName());
        documentDetails.setDeliveryDate(cursorWrapper.getDeliveryDate());
        documentDetails.setSku(cursorWrapper.getSku());
        documentDetails.setTotalSum(cursorWrapper.getTotalSum());
        documentDetails.setComment(cursorWrapper.getComment());
        documentDetails.setTags(cursorWrapper.getTags());
        documentDetails.setImageLocations(cursorWrapper.getImageLocations());
        documentDetails.setPinned(cursorWrapper.isPinned());
        documentDetails.setSalespointId(cursorWrapper.getSalesPointId());
        documentDetails.setTitle(cursorWrapper.getTitle());
        documentDetails.setClosed(cursorWrapper.isClosed());
        documentDetails.setListed(cursorWrapper.isListed());
        documentDetails.setTaskUserId(cursorWrapper.getTaskUserId());
        documentDetails.setDescription(cursorWrapper.getDescription());
        documentDetails.setValue(cursorWrapper.getValue());
        documentDetails.setCompleterUser(cursorWrapper.getCompleterUser());
        documentDetails.setRequesterUser(cursorWrapper.getRequesterUser());
        documentDetails.setUserId(cursorWrapper.getUserId());
        documentDetails.setSupervisors(cursorWrapper.getSupervisors());
        documentDetails.setSource(cursorWrapper.getSource());

        return documentDetails;
    }

    /**
     * Finds the earliest last_modified_date, filtered by user, by sales point, by both, or across
     * the whole table when both are empty. WHERE and AND are added only when a condition follows
     * them.
     */
    public Date getOldestUpdateDate(final String userId, final String salesPointId) {
        final boolean hasUserId = !Utils.isStringEmpty(userId);
        final boolean hasSalesPointId = !Utils.isStringEmpty(salesPointId);
        List<String> args = new ArrayList<String>();
        StringBuilder query = new StringBuilder("SELECT MIN(last_modified_date) FROM document_details ");
        if (hasUserId || hasSalesPointId) {
            query.append("WHERE ");
        }
        if (hasUserId) {
            query.append("userid = ? ");
            args.add(userId);
        }
        if (hasSalesPointId) {
            if (hasUserId) {
                query.append("AND ");
            }
            query.append("salespoint_id = ?");
            args.add(salesPointId);
        }
        MLog.d(LOG_TAG, query.toString());
        Cursor cursor = dbr.rawQuery(query.toString(), args.toArray(new String[args.size()]));
        CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(cursor);
        try {
            // MIN always yields one row, so this branch is only a guard. When no rows match, that
            // row holds NULL in column 0.
            if (!cursorWrapper.moveToFirst()) {
                return null;
            }
            return cursorWrapper.getDateFromLong(0);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Maps a state to its sort key: SENT gives 2 and every other state gives 1. Sorting ascending
     * therefore lists documents still needing attention before sent ones.
     */
    private static int getDocumentStatePriority(Order.State state) {
        switch (state) {
            case SENT:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Returns the pinned client photo rows of one sales point as reminders, newest first. The list
     * is empty when there are none.
     */
    public List<ImageReminder> readReminders(String salesPointId) {
        // Selects only the columns the reminder needs; the wrapper getters used below must stay
        // limited to these columns.
        String query = "SELECT comment,  tags, document_id, img_locations, last_modified_date" +
                " FROM document_details" +
                " WHERE pinned = 1" +
                " AND document_type = '" + DocumentType.CLIENT_PHOTO.name() + "'" +
                " AND salespoint_id = ? " +
                " ORDER BY last_modified_date DESC ";
        Cursor cursor = dbr.rawQuery(query, new String[]{salesPointId});
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        List<ImageReminder> reminders = new ArrayList<ImageReminder>(0);
        try {
            if (cursorWrapper.moveToFirst()) {
                List<ImageReminder> list = new ArrayList<ImageReminder>(cursorWrapper.getCount());

                do {
                    ImageReminder imageReminder = new ImageReminder();
                    imageReminder.id = cursorWrapper.getDocumentId();
                    imageReminder.comment = cursorWrapper.getComment();
                    imageReminder.tags = cursorWrapper.getTags();
                    imageReminder.lastUpdated = cursorWrapper.getLastModifiedDate();
                    List<ImageLocation> locations = cursorWrapper.getImageLocations();
                    if (!Utils.isCollectionEmpty(locations)) {
                        // Only the first stored image location is used for the reminder; a row
                        // without locations leaves imgLocation unset.
                        imageReminder.imgLocation = locations.get(0);
                    }
                    list.add(imageReminder);
                } while (cursorWrapper.moveToNext());
                reminders = list;
            }
        } finally {
            cursorWrapper.close();
        }
        return reminders;
    }

    public DocumentDetails getLastDocument(String salesPointId, String divisionId, DocumentType documentType) {
        return getLastDocument(salesPointId, divisionId, documentType, null);
    }

    /**
     * Returns the newest document for this sales point, division and type, optionally also
     * matching a state, or null when none exists. The two-argument-shorter overload passes a null
     * state, which skips the state condition.
     */
    public DocumentDetails getLastDocument(String salesPointId, String divisionId, DocumentType documentType, Order.State state) {
        List<String> args = new ArrayList<String>();
        StringBuilder query = new StringBuilder("SELECT * FROM document_details" +
                " WHERE salespoint_id = ? " +
                "AND divisionid = ? " +
                "AND document_type = ? ");
        args.add(salesPointId);
        args.add(divisionId);
        args.add(documentType.name());
        if (state != null) {
            query.append("AND document_state = ? ");
            args.add(state.name());
        }
        // Sorting newest first with LIMIT 1 keeps only the most recently modified match.
        query.append("ORDER BY last_modified_date DESC LIMIT 1 ");

        Cursor cursor = dbr.rawQuery(query.toString(), args.toArray(new String[args.size()]));
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        try {
            if (!cursorWrapper.moveToFirst()) {
                return null;
            }

            return getDocumentDetailsFromCursor(cursorWrapper);
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Lists open task results of one sales point as light heads, newest first. Without
     * adminPrivileges only rows whose taskuserid equals taskUserId are included.
     */
    public List<TaskResultHead> readTaskResultHeads(String salesPointId, int taskUserId, boolean adminPrivileges) {
        String[] columnsToRead = {
                "value",
                "client_name",
                "document_id",
                "img_locations",
                "last_modified_date",
                "sp_address",
                "tags"
        };

        List<String> args = new ArrayList<String>();
        args.add(salesPointId);
        StringBuilder query = new StringBuilder("SELECT " + TextUtils.join(", ", columnsToRead) + " FROM document_details" +
                " WHERE salespoint_id = ? " +
                "AND closed = 0 " +
                "AND document_type = " + "'" +  DocumentType.TASK_RESULT.name() + "' ");
        if (!adminPrivileges) {
            // The int id is turned into text because rawQuery binds only strings; SQLite compares
            // it against the numeric column through type affinity.
            args.add(taskUserId + "");
            query.append(" AND taskuserid = ? ");
        }
        query.append(" ORDER BY last_modified_date DESC ");

        Cursor cursor = dbr.rawQuery(query.toString(), args.toArray(new String[args.size()]));
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);
        List<TaskResultHead> taskResultHeads = new ArrayList<TaskResultHead>(0);
        try {
            if (cursorWrapper.moveToFirst()) {
                List<TaskResultHead> list = new ArrayList<TaskResultHead>(cursorWrapper.getCount());
                do {
                    TaskResultHead head = new TaskResultHead();
                    head.taskResultId = cursorWrapper.getDocumentId();
                    head.lastModifiedDate = cursorWrapper.getLastModifiedDate();
                    head.value = cursorWrapper.getValue();
                    head.tags = cursorWrapper.getTags();
                    List<ImageLocation> locations = cursorWrapper.getImageLocations();
                    if (!Utils.isCollectionEmpty(locations)) {
                        // The head gets the first image location after it passes through
                        // ImageLocationUtils.mergeImageLocation, not the raw stored value.
                        head.imgLocation = ImageLocationUtils.mergeImageLocation(locations.get(0));
                    }

                    list.add(head);
                } while (cursorWrapper.moveToNext());

                taskResultHeads = list;
            }
        } finally {
            cursorWrapper.close();
        }
        return taskResultHeads;
    }

    /**
     * Lists revaluations at this sales point that are waiting for approval and have userEmail as a
     * supervisor. If either argument is empty, the method returns an empty list without querying.
     */
    public List<RevaluationHead> getRevaluationsThatCanBeApproved(String salesPointId, String userEmail) {

        if (Utils.isStringEmpty(userEmail) || Utils.isStringEmpty(salesPointId)) {
            return new ArrayList<RevaluationHead>(0);
        }

        // INNER JOIN keeps only revaluations that have a supervisor row for the email. A
        // revaluation listing the same email twice would appear twice.
        final String query = "SELECT * FROM document_details d" +
                " INNER JOIN revaluationsupervisors rs ON (d.document_id = rs.revaluationid)" +
                " WHERE d.document_type = ? AND d.salespoint_id = ? AND rs.email = ? AND d.document_state = ? ";


        Cursor cursor = dbr.rawQuery(query, new String[]{DocumentType.REVALUATING.name(), salesPointId,
                userEmail, Order.State.WAITING_FOR_APPROVAL.name()});
        DocumentDetailsCursorWrapper cursorWrapper = new DocumentDetailsCursorWrapper(cursor);

        try {
            if (!cursorWrapper.moveToFirst()) {
                return new ArrayList<RevaluationHead>(0);
            }

            List<RevaluationHead> heads = new ArrayList<RevaluationHead>(cursorWrapper.getCount());
            do {
                RevaluationHead head = new RevaluationHead();
                head.revaluationId = cursorWrapper.getDocumentId();
                head.sku = cursorWrapper.getSku();
                head.updated = cursorWrapper.getLastModifiedDate();
                head.total = cursorWrapper.getTotalSum();
                heads.add(head);
            } while (cursorWrapper.moveToNext());
            return heads;
        } finally {
            cursorWrapper.close();
        }

    }

    /**
     * Counts distinct revaluation ids under the same three conditions as
     * readImportantRevaluationDetails, but with no onlyCurrentUser option and no paging. Any
     * change to one query must be mirrored in the other.
     */
    public int getImportantRevaluationDocumentsCount(String userId, String userEmail) {
        // same conditions as in readImportantRevaluationDetails

        EnumSet<Order.State> sendingErrorWarningSending =
                EnumSet.of(Order.State.SENDING_ERROR, Order.State.WARNING, Order.State.SENDING);
        String sendingErrorWarningSendingList = DataBaseUtils.prepareListForInQuery(
                CollectionUtils.getListOfStrings(sendingErrorWarningSending));

        EnumSet<Order.State> sendingErrorWarningSendingApproval = EnumSet.of(
                Order.State.SENDING_ERROR, Order.State.WARNING, Order.State.SENDING,
                Order.State.WAITING_FOR_APPROVAL);
        String sendingErrorWarningSendingApprovalList = DataBaseUtils.prepareListForInQuery(
                CollectionUtils.getListOfStrings(sendingErrorWarningSendingApproval));

        String query = "SELECT COUNT(DISTINCT d.document_id) FROM document_details d" +
                " LEFT JOIN revaluationsupervisors rs ON (d.document_id = rs.revaluationid)" +
                " WHERE d.document_type = '" + DocumentType.REVALUATING.name() + "'" +
                " AND (" +
                "(d.document_state IN (" + sendingErrorWarningSendingApprovalList + ") AND rs.email = ? )" +
                " OR (d.document_state = '" + Order.State.REJECTED.name() + "' AND d.userid = ? )" +
                " OR (d.document_state IN (" + sendingErrorWarningSendingList + ") AND d.userid = ? )) ";

        // Bound in placeholder order: the email for the supervisor branch, then the user id twice.
        String[] where = new String[]{userEmail, userId, userId};

        return DataBaseUtils.readIntValue(dbr, query, where);


    }

    /**
     * With no id list, every sales point's hasreminders flag is recomputed.
     */
    public void findAndSetSalesPointsWithReminders() {
        findAndSetSalesPointsWithReminders(null);
    }

    /**
     * Recomputes sales_points.hasreminders from pinned document rows, for the given sales points
     * or for all of them when the list is null or empty. The clearing and setting run in one
     * transaction so readers never see a half-updated state.
     */
    public void findAndSetSalesPointsWithReminders(List<String> idsOfSalesPointsToCheck) {
        final boolean useIds = !Utils.isCollectionEmpty(idsOfSalesPointsToCheck);
        final String preparedIds = DataBaseUtils.prepareListForInQuery(idsOfSalesPointsToCheck);
        dbw.beginTransactionNonExclusive();
        try {
            // All flags in scope are first reset to 0, so sales points whose pinned documents are
            // gone lose the flag.
            StringBuilder clear = new StringBuilder("UPDATE sales_points SET hasreminders = 0 ");
            if (useIds) {
                clear.append("WHERE salespoint_id IN (" + preparedIds + ") ");
            }
            dbw.execSQL(clear.toString());

            StringBuilder found = new StringBuilder("SELECT salespoint_id FROM document_details WHERE pinned = 1 ");
            if (useIds) {
                found.append("AND salespoint_id IN (" + preparedIds + ") ");
            }

            // Then any sales point that has at least one pinned row is set to 1. GROUP BY reduces
            // the subquery to one entry per sales point.
            String query = "UPDATE sales_points" +
                    " SET hasreminders = 1" +
                    " WHERE salespoint_id IN (" +
                    found.append("GROUP BY salespoint_id ").toString() +
                    ")";

            dbw.execSQL(query);
            // Without this call, endTransaction rolls back both updates, so an exception in either
            // statement leaves the flags unchanged.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
