/*
 * Stores revaluation documents in revaluation_documents, one row per document id, holding the
 * whole document as JSON next to columns copied out of it for queries: state, sales point, product
 * count, client name, address and flags. createRevaluationDocument inserts a new row and its
 * DocumentDetails entry. The replace methods rewrite the full row through a shared precompiled
 * insert-or-replace statement and refresh the supervisor rows kept by RevaluationSupervisorDao.
 * updateRevaluationsByHistories applies server history headers to documents already stored, and
 * reads go back through the JSON column. deleteDocument removes the row, its DocumentDetails entry
 * and any signature file, with multi-step writes run inside non-exclusive transactions on dbw.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.RevaluationDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.RevaluationDocumentTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.HistoryUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.RevaluationDocumentUtils;
import net.jalraro.eorder2.util.RevaluationProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Переоценка
 *
 * Таблица хранения документов переоценки.
 * Документ переоценки привязан к торговой точке.
 */
@SuppressWarnings("unused")
public class RevaluationDocumentDao extends BaseDocumentDao implements RevaluationDocumentTable {

    private static final String LOG_TAG = RevaluationDocumentDao.class.getSimpleName();

    /**
     * The order of these names fixes the 1-based bind indexes used in replaceRevaluationDocument:
     * document_id is 1, json_revaluation_document is 7 and visitid is 16. Adding or reordering a
     * column means shifting every bind index after it.
     */
    private static final String[] COLUMNS = {"document_id", "state", "last_modified", "salespoint_id",
            "pricelist_id", "products_count", "json_revaluation_document", "client_name", "sp_address", "errormessage",
            "rejectreason", "idempotencykey", "senttoapi", "supervisors", "updatefromapi", "visitid" };

    private final DocumentDetailsDao documentDetailsDao;
    private final RevaluationSupervisorDao revaluationSupervisorDao;

    /*Statements*/

    private final SQLiteStatement insertOrReplaceStatement;

    /**
     * Both DAOs are taken from the DbHelper, so it must already be able to supply them when this
     * constructor runs. The insert-or-replace statement is compiled once here and reused by every
     * replace call.
     */
    public RevaluationDocumentDao(DbHelper dbh) {
        super(dbh);
        documentDetailsDao = dbh.getDocumentDetailsDao();
        revaluationSupervisorDao = dbh.getRevaluationSupervisorDao();
        // compile statements
        this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "revaluation_documents",
                COLUMNS);
    }

    /*Update document data by histories*/

    public void updateRevaluationsByHistories(Collection<History> histories) {
        if (Utils.isCollectionEmpty(histories)) return;

        // Ids are resolved before the transaction opens. Supervisor rows are written for every
        // history, but only histories whose document is already stored get that document
        // rewritten.
        List<String> revaluationIds = HistoryUtils.getObjectIds(histories);
        List<String> revaluationIdsInDb = getExistingRevaluationDocumentIds(revaluationIds);

        dbw.beginTransactionNonExclusive();
        try {
            // Supervisors of all listed revaluations are cleared first, so each history's list
            // replaces the stored one rather than adding to it, even for revaluations that have no
            // document row.
            revaluationSupervisorDao.deleteRevaluationsSupervisors(revaluationIds);
            for (History history : histories) {
                revaluationSupervisorDao.insertOrReplace(history.objectId, history.header.supervisors);
                if (!revaluationIdsInDb.contains(history.objectId)) continue;
                // selectRevaluationDocument can still return null for an id that exists, when the
                // JSON column yields no document. Such a case is reported and skipped rather than
                // aborting the whole batch.
                RevaluationDocument revaluationDocument = selectRevaluationDocument(history.objectId);
                if (revaluationDocument == null) {
                    CrashReporter.sendException(new NullPointerException("Revaluation document was not selected"));
                    continue;
                }
                // The server document status is mapped to a local state. Both flags are set to
                // true, marking the document as already sent and as refreshed from the server.
                revaluationDocument.setDocumentState(RevaluationDocumentUtils.getStateFromDocumentStatus(history.header.documentStatus));
                revaluationDocument.setRejectReason(history.header.rejectReason);
                revaluationDocument.setSupervisors(history.header.supervisors);
                revaluationDocument.setNote(history.header.comment);
                revaluationDocument.setSentToApi(true);
                revaluationDocument.setUpdateFromApi(true);
                // The pure variant keeps the document's own last-modified date and leaves
                // DocumentDetails untouched, so a server refresh does not look like a local edit.
                replacePureRevaluationDocument(revaluationDocument);
            }
            // If any step throws, endTransaction runs without this mark, and the supervisor
            // deletes and document rewrites are rolled back together. Transactions opened inside
            // RevaluationSupervisorDao are nested in this outer one and commit or roll back with
            // it.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Выбирает идентификаторы переоценок, которые есть в списке и в базе
     */
    public List<String> getExistingRevaluationDocumentIds(Collection<String> revaluationIds) {
        // Returns early for null or empty input, so no query with an empty IN list is ever built.
        if (Utils.isCollectionEmpty(revaluationIds)) {
            return new ArrayList<>(0);
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder str = new StringBuilder();
        str.append("SELECT ").append("document_id").append(" FROM ").append("revaluation_documents");
        // The ids are inlined into the SQL text by prepareListForInQuery rather than bound as
        // arguments. Example: asking for a, b and c when only a and c are stored returns a list
        // with a and c.
        str.append(" WHERE document_id IN (" + DataBaseUtils.prepareListForInQuery(revaluationIds) + ") ");
        String query = str.toString();

        CustomCursorWrapper wrapper = new CustomCursorWrapper(dbr.rawQuery(query, null));
        try {
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }

    public boolean isDocumentExists(String documentId) {
        Map<String, String> selectionArgs = new HashMap<>(1);
        selectionArgs.put("document_id", documentId);
        return DataBaseUtils.isRowExists(dbr, "revaluation_documents", selectionArgs);
    }

    /**
     * Возвращает флаг updatefromapi документа переоценки.
     */
    public boolean isDocumentNeedsToBeUpdated(String documentID) {
        String query = "SELECT updatefromapi FROM revaluation_documents WHERE document_id = ? ";
        return DataBaseUtils.readBooleanValue(dbr, query, new String[]{documentID});
    }

    /**
     * Метод создаёт переоценку в локальной базе.
     *
     * @throws DataBaseDataLoadingException - класс для обнаружения ошибок загрузки данных
     *                                      (клиента или торговой точки).
     */
    public void createRevaluationDocument(RevaluationDocument revaluationDocument)
            throws DataBaseDataLoadingException {
        // A null document is ignored silently. A document without an id fails with
        // IllegalArgumentException before anything is written.
        if (revaluationDocument == null) return;

        // Обязательное условие - сущность должна содержать документ и он должен иметь ненулевой
        // идентификатор.
        if ((revaluationDocument.getDocumentId() == null) ||
                (revaluationDocument.getDocumentId().isEmpty()))
            throw new IllegalArgumentException("Revaluation document must contain unique id");

        // Only these nine columns are written on creation. products_count, error text, reject
        // reason, idempotency key, both flags and supervisors are not set here and stay as the
        // table leaves them until the first replace.
        final String[] columnsToInsert = {"document_id", "state", "last_modified", "salespoint_id", "pricelist_id",
                "json_revaluation_document", "client_name", "sp_address", "visitid" };

        // This statement is compiled on each call rather than cached, and it is closed in the
        // finally block together with the end of the transaction.
        SQLiteStatement insertStatement = DataBaseUtils.makeInsertStatement(dbw, "revaluation_documents", columnsToInsert);
        dbw.beginTransactionNonExclusive();
        try {

            // Идентификатор документа (иначе мы его не вставим).
            insertStatement.bindString(1, revaluationDocument.getDocumentId());

            // Состояние текущего документа.
            insertStatement.bindString(2, revaluationDocument.getDocumentState().toString());

            // Время последней модификации документа (при создании записи совпадает со временем создания).
            insertStatement.bindLong(3, revaluationDocument.getLastModifiedDate().getTime());

            // Идентификатор торговой точки, с которой был создан документ.
            insertStatement.bindString(4, revaluationDocument.getRelationsLinksHolder().salesPointId);

            // Parameters that are never bound are NULL in SQLite. An empty price list id, client
            // name, address or visit id therefore leaves that column NULL.
            if (!Utils.isStringEmpty(revaluationDocument.getRelationsLinksHolder().priceListId)) {
                insertStatement.bindString(5, revaluationDocument.getRelationsLinksHolder().priceListId);
            }

            try {
                // Any serialization failure becomes an unchecked IllegalStateException. The
                // transaction then ends without being marked successful.
                insertStatement.bindString(6, Utils.getObjectMapper().writeValueAsString(revaluationDocument));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            // There are three outcomes. Null means the client could not be loaded, and
            // DataBaseDataLoadingException is thrown before the row is executed. An empty string
            // is accepted but not stored, and any other value is stored and reused for
            // DocumentDetails.
            String clientName = dbHelper.getClientDao()
                    .readClientColumnBySalesPointId(revaluationDocument.getRelationsLinksHolder().salesPointId, "name");

            // The transaction is marked successful before throwing, so the endTransaction in
            // finally commits whatever earlier calls wrote inside it. The insert for this document
            // has not been executed at this point.
            if (clientName == null) {
                // Коммитим ту часть данных, что уже была записана в таблицу.
                dbw.setTransactionSuccessful();
                // Если наименование (а следовательно, и переменная "clientName") равно null,
                // значит клиента не удалось загрузить.
                throw new DataBaseDataLoadingException
                        (DataBaseDataLoadingException.DataLoadingType.CLIENT);
            } else if (!Utils.isStringEmpty(clientName)) {
                // Наименование клиента: записываем в том случае, если строка не пустая.
                insertStatement.bindString(7, clientName);
            }

            // Адрес торговой точки.
            String salesPointAddress = dbHelper.getSalesPointDao().readSalesPointColumn(revaluationDocument.getRelationsLinksHolder().salesPointId, "address");

            // Uses the same three-way handling as the client name, reporting the SALES_POINT
            // loading type instead.
            if (salesPointAddress == null) {
                // Коммитим ту часть данных, что уже была записана в таблицу.
                dbw.setTransactionSuccessful();
                // Если адрес (а следовательно, и переменная "salesPointAddress") равен null,
                // значит торговая точка не была загружена.
                throw new DataBaseDataLoadingException
                        (DataBaseDataLoadingException.DataLoadingType.SALES_POINT);
            } else if (!Utils.isStringEmpty(salesPointAddress)) {
                // Адрес торговой точки: записываем в том случае, если строка не пустая.
                insertStatement.bindString(8, salesPointAddress);
            }

            if (!StringUtils.isEmpty(revaluationDocument.getVisitId())) {
                insertStatement.bindString(9, revaluationDocument.getVisitId());
            }

            // Вставляем запись в таблицу.
            insertStatement.execute();

            // Сведения о документе для общего списка документов.
            DocumentDetails documentDetails = new DocumentDetails();
            documentDetails.setUserId(revaluationDocument.getUserId());
            documentDetails.setDocumentId(revaluationDocument.getDocumentId());
            // sku counts only products not marked deleted. Example: five products with two of them
            // deleted give 3.
            documentDetails.setSku(RevaluationProductUtils.getCountByDeletedState(revaluationDocument.getProducts(), false));
            documentDetails.setSalespointId(revaluationDocument.getRelationsLinksHolder().salesPointId);
            documentDetails.setSalesPointAddress(salesPointAddress);
            documentDetails.setClientName(clientName);
            documentDetails.setDocumentType(DocumentType.REVALUATING);
            documentDetails.setDocumentState(revaluationDocument.getDocumentState());
            documentDetails.setDivisionId(revaluationDocument.getRelationsLinksHolder().divisionId);
            // The DocumentDetails row is written inside the same transaction, so a failure before
            // setTransactionSuccessful rolls it back together with the document row.
            documentDetailsDao.insertOrReplace(documentDetails);
            // The inherited hook receives the sales point id only after both the row and its
            // details have been written.
            documentCreated(revaluationDocument.getRelationsLinksHolder().salesPointId);

            dbw.setTransactionSuccessful();
        } finally {
            insertStatement.close();
            dbw.endTransaction();
        }
    }

    /**
     * Метод замены объекта переоценки в локальной базе.
     */
    public void replaceRevaluationDocument(RevaluationDocument revaluationDocument) {
        // The public replace stamps the current time as last modified and also refreshes the
        // DocumentDetails entry.
        replaceRevaluationDocument(revaluationDocument, false);
    }

    /**
     * Used by updateRevaluationsByHistories to store server-side changes without touching the
     * modification date or DocumentDetails.
     */
    public void replacePureRevaluationDocument(RevaluationDocument revaluationDocument) {
        replaceRevaluationDocument(revaluationDocument, true);
    }

    /**
     * Записывает документ с заменой. При pureDocument сохраняется исходная дата изменения
     * и не обновляются сведения DocumentDetails.
     */
    private void replaceRevaluationDocument(RevaluationDocument currentRevaluationDocument, boolean pureDocument) {

        // Очищаем статемент для повторного использования.
        insertOrReplaceStatement.clearBindings();

        // Идентификатор документа (иначе мы его не вставим).
        insertOrReplaceStatement.bindString(1, currentRevaluationDocument.getDocumentId());

        // Состояние текущего документа.
        insertOrReplaceStatement.bindString(2, currentRevaluationDocument.getDocumentState().toString());

        // Время последней модификации документа.
        Date lastModified = pureDocument ? currentRevaluationDocument.getLastModifiedDate() : new Date();
        // Non-pure writes use the current time, so an edit moves the document's date forward. Pure
        // writes reuse the document's own date unchanged.
        insertOrReplaceStatement.bindLong(3, lastModified.getTime());

        // Идентификатор торговой точки, с которой был создан документ.
        insertOrReplaceStatement.bindString(4, currentRevaluationDocument.getRelationsLinksHolder().salesPointId);

        // The shared statement's bindings are cleared at the start of each call. Optional columns
        // skipped here are therefore NULL, not values left over from the previously written
        // document.
        if (!Utils.isStringEmpty(currentRevaluationDocument.getRelationsLinksHolder().priceListId)) {
            insertOrReplaceStatement.bindString(5, currentRevaluationDocument.getRelationsLinksHolder().priceListId);
        }

        // Количество продуктов со статусом "не удалён".
        insertOrReplaceStatement.bindLong(6, RevaluationProductUtils.getCountByDeletedState(currentRevaluationDocument.getProducts(), false));
        try {
            insertOrReplaceStatement.bindString(7,
                    Utils.getObjectMapper().writeValueAsString(currentRevaluationDocument));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Наименование клиента.
        if (!Utils.isStringEmpty(currentRevaluationDocument.getClient().getName())) {
            // Client and sales point are read straight from the document object, so both must be
            // non-null here. selectRevaluationDocument fills them from the database for editable
            // documents.
            insertOrReplaceStatement.bindString(8, currentRevaluationDocument.getClient().getName());
        }

        // Адрес торговой точки.
        if (!Utils.isStringEmpty(currentRevaluationDocument.getSalesPoint().getAddress())) {
            insertOrReplaceStatement.bindString(9, currentRevaluationDocument.getSalesPoint().getAddress());
        }

        // Полный текст ошибки при её получении в ответ.
        if (!Utils.isStringEmpty(currentRevaluationDocument.getErrorMessage())) {
            insertOrReplaceStatement.bindString(10, currentRevaluationDocument.getErrorMessage());
        }

        // Причина отклонения.
        if (!Utils.isStringEmpty(currentRevaluationDocument.getRejectReason())) {
            insertOrReplaceStatement.bindString(11, currentRevaluationDocument.getRejectReason());
        }

        if (!Utils.isStringEmpty(currentRevaluationDocument.getIdempotencyKey())) {
            insertOrReplaceStatement.bindString(12, currentRevaluationDocument.getIdempotencyKey());
        }

        // Both boolean flags are always bound, converted to numbers by ObjectConverter, unlike the
        // optional text columns.
        insertOrReplaceStatement.bindLong(13, ObjectConverter.booleanToLong(currentRevaluationDocument.isSentToApi()));

        if (!Utils.isCollectionEmpty(currentRevaluationDocument.getSupervisors())) {
            try {
                // Supervisors are stored as a JSON array string. If serialization fails, the error
                // is reported, the column is left NULL and the row is still written.
                insertOrReplaceStatement.bindString(14, Utils.getObjectMapper().writeValueAsString(currentRevaluationDocument.getSupervisors()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        insertOrReplaceStatement.bindLong(15, ObjectConverter.booleanToLong(currentRevaluationDocument.isUpdateFromApi()));

        if (!StringUtils.isEmpty(currentRevaluationDocument.getVisitId())) {
            insertOrReplaceStatement.bindString(16, currentRevaluationDocument.getVisitId());
        }

        // Вставляем (с заменой) запись об изменении документа в таблицу.
        insertOrReplaceStatement.execute();

        // This document's supervisor rows are deleted, then reinserted from its list; with an
        // empty list insertOrReplace returns early, leaving no supervisor rows. These steps and
        // the row write open no transaction here, so they are atomic only inside a caller's
        // transaction, as in updateRevaluationsByHistories.
        revaluationSupervisorDao.deleteRevaluationsSupervisors(CollectionUtils.getList(new String[]{currentRevaluationDocument.getDocumentId()}));
        revaluationSupervisorDao.insertOrReplace(currentRevaluationDocument.getDocumentId(), currentRevaluationDocument.getSupervisors());

        if (!pureDocument) {
            // The document's own user id is preferred; the inherited getUserId() is used only when
            // that id is empty.
            String userId = !Utils.isStringEmpty(currentRevaluationDocument.getUserId()) ? currentRevaluationDocument.getUserId() : getUserId();
            documentDetailsDao.insertOrReplace(RevaluationDocumentUtils.makeDocumentDetails(currentRevaluationDocument, userId));
        }
    }

    /**
     * Метод извлечения объекта переоценки, соответствующего заданному идентификатору.
     *
     * @param documentId - идентификатор документа переоценки.
     * @return объект переоценки
     * или
     * null, если документа не существует (либо не удалось выполнить выборку).
     */
    public RevaluationDocument selectRevaluationDocument(String documentId) {
        // A null or empty id returns null without running a query.
        if (documentId == null || documentId.isEmpty()) {
            return null;
        }

        final String query = "SELECT json_revaluation_document FROM revaluation_documents WHERE document_id = ?";

        Cursor cursor = dbw.rawQuery(query, new String[]{documentId});
        RevaluationDocumentCursorWrapper wrapper = new RevaluationDocumentCursorWrapper(cursor);

        RevaluationDocument revaluationDocument;
        try {
            // Only the first matching row is used. When there is no row, the result is null.
            if (wrapper.moveToFirst()) {
                revaluationDocument = wrapper.getRevaluationDocumentFromJson();
            } else revaluationDocument = null;
        } finally {
            wrapper.close();
        }

        if (revaluationDocument == null) return null;

        // Для редактируемого документа подтягиваем торговую точку и клиента из базы.
        if (revaluationDocument.isDocumentEditable()) {
            // For editable documents, the sales point and client are read fresh by sales point id,
            // replacing the copies deserialized from JSON. Non-editable documents keep the stored
            // copies.
            SalesPoint sp = dbHelper.getSalesPointDao().readSalesPoint(revaluationDocument.getRelationsLinksHolder().salesPointId);
            Client cl = dbHelper.getClientDao().readClientBySalesPointId(revaluationDocument.getRelationsLinksHolder().salesPointId);
            revaluationDocument.setSalesPoint(sp);
            revaluationDocument.setClient(cl);
        }

        return revaluationDocument;
    }

    /**
     * Метод чтения значения столбца документа переоценки, соответствующего заданному идентификатору.
     *
     * @param documentId - идентификатор документа переоценки.
     * @param columnKey  - имя столбца.
     * @return значение столбца
     * или
     * null, если документа не существует.
     */
    public String readRevaluationDocumentColumn(String documentId, String columnKey) {
        // columnKey is concatenated into the SQL, so it must be a column name of
        // revaluation_documents. The value is read as a string from column 0, and the result is
        // null for an empty id or a missing row.
        if (Utils.isStringEmpty(documentId)) return null;

        final String query = "SELECT " + columnKey + " FROM revaluation_documents WHERE document_id = ?";

        Cursor cursor = dbw.rawQuery(query, new String[]{documentId});

        try (RevaluationDocumentCursorWrapper wrapper = new RevaluationDocumentCursorWrapper(cursor)) {
            if (!wrapper.moveToFirst()) return null;
            return wrapper.getString(0);
        }
    }

    /**
     * Метод чтения даты последнего изменения документа переоценки, соответствующего заданному идентификатору.
     *
     * @param documentId - идентификатор документа переоценки.
     * @return дата последнего изменения
     * или
     * null, если документа не существует.
     */
    public Date readRevaluationDocumentLastModifiedDate(String documentId) {
        // An empty id or a missing row gives null. Otherwise the stored value is converted to a
        // Date by the cursor wrapper.
        if (Utils.isStringEmpty(documentId)) return null;

        final String query = "SELECT last_modified FROM revaluation_documents WHERE document_id = ?";

        Cursor cursor = dbw.rawQuery(query, new String[]{documentId});

        try (RevaluationDocumentCursorWrapper wrapper = new RevaluationDocumentCursorWrapper(cursor)) {
            if (!wrapper.moveToFirst()) return null;
            return wrapper.getLastModifiedDate();
        }
    }

    /**
     * Метод проверки "пустоты" документа переоценки, соответствующего заданному идентификатору.
     *
     * @param documentId - идентификатор документа переоценки.
     * @return "пуст" или нет.
     */
    public boolean isDocumentEmpty(String documentId) {
        // Only a stored products_count of 0 yields true. A missing row yields false, so an unknown
        // document is reported as not empty.
        final String query = "SELECT products_count FROM revaluation_documents WHERE document_id = ?";
        MLog.d(LOG_TAG, query);

        Cursor cursor = dbr.rawQuery(query, new String[]{documentId});

        try (RevaluationDocumentCursorWrapper wrapper = new RevaluationDocumentCursorWrapper(cursor)) {
            if (wrapper.moveToFirst()) {
                return (wrapper.getProductsCount() == 0);
            } else return false;
        }
    }

    /**
     * Метод удаления документа переоценки, соответствующего заданному идентификатору.
     *
     * @param documentId - идентификатор документа переоценки.
     */
    public void deleteDocument(String documentId) {
        // Everything needed afterwards is read before the DELETE, because the JSON, sales point id
        // and last-modified date are gone once the row is removed.
        dbw.beginTransactionNonExclusive();
        try {
            RevaluationDocument revaluationDocument = selectRevaluationDocument(documentId);
            if (revaluationDocument != null && !Utils.isStringEmpty(revaluationDocument.getSignatureLocation())) {
                // The signature file is removed outside the database transaction. A later rollback
                // restores the rows but not the file.
                FileUtils.removeFile(revaluationDocument.getSignatureLocation());
            }

            final String salesPointId = readRevaluationDocumentColumn(documentId, "salespoint_id");
            final Date lastModifiedDate = readRevaluationDocumentLastModifiedDate(documentId);

            final String query = "DELETE FROM revaluation_documents WHERE document_id = ?";
            dbw.execSQL(query, new String[]{documentId});

            // Удаляем строку из DocumentDetails.
            documentDetailsDao.deleteDocumentDetails(documentId);

            // The values read before the delete go to the inherited documentDeleted hook. Both may
            // be null when no row existed, in which case the DELETE removes nothing.
            documentDeleted(salesPointId, lastModifiedDate);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }
}
