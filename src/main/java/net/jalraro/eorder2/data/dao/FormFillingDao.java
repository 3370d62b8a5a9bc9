/*
 * Stores form fillings, each as a JSON copy of the whole object plus a few columns for lookups,
 * and coordinates related tables on write and delete. insertOrReplace is the base write and also
 * syncs list-item links through FormFillingFormListItemDao. insertOrReplaceFullFormFilling and
 * deleteFullFormFilling wrap a write or delete in one transaction with BaseDocumentDao's document
 * bookkeeping and the DocumentDetails row. Reads rebuild the object from the formfilling column
 * through FormFillingCursorWrapper, so updateFormFillingLocation works by reading, modifying and
 * rewriting that JSON.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.cursor.FormFillingCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.FormFillingTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.FormFillingValueUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class FormFillingDao extends BaseDocumentDao implements FormFillingTable{

    /**
     * Bind indices follow this order. Column 6 holds the JSON of the whole filling; the others
     * copy single fields out of it.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            dbw, "formfilling", new String[]{
                    "formfillingid",
                    "formid",
                    "salespointid",
                    "state",
                    "visitid",
                    "formfilling"
            });

    private final FormFillingFormListItemDao formFillingFormListItemDao;

    public FormFillingDao(DbHelper dbHelper) {
        super(dbHelper);

        formFillingFormListItemDao = dbHelper.getFormFillingFormListItemDao();
    }

    /**
     * Writes each filling and replaces its list-item links in one transaction. When called from
     * the full-filling methods, it nests inside their transaction.
     */
    public void insertOrReplace(List<FormFilling> formFillings) {
        if (CollectionUtils.isEmpty(formFillings)) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {

            for (FormFilling item : formFillings) {
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, item.getFormFillingId());
                insertOrReplaceStatement.bindString(2, item.getFormId());
                insertOrReplaceStatement.bindString(3, item.getSalesPointId());
                // A filling must have a state: name() on a null state throws, which ends the
                // transaction without committing.
                insertOrReplaceStatement.bindString(4, item.getState().name());
                // An empty visit id is left unbound, and since bindings were just cleared, the
                // column becomes NULL.
                if(!StringUtils.isEmpty(item.getVisitId())) {
                    insertOrReplaceStatement.bindString(5, item.getVisitId());
                }
                // The whole filling, including values and location, goes into this column. This is
                // what getFormFilling returns later.
                insertOrReplaceStatement.bindString(6, JsonUtils.encode(item));
                insertOrReplaceStatement.execute();

                // An empty list of list item ids from the values clears all links for this
                // filling. Otherwise only the differences are written.
                formFillingFormListItemDao.replaceFormListItemIds(
                        item.getFormFillingId(),
                        FormFillingValueUtils.getFormListItemIds(item.getValues()));
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Checks for a row by formfillingid through DataBaseUtils.isRowExists, using a one-entry
     * column-to-value map.
     */
    public boolean isFormFillingExists(String formFillingId) {
        Map<String, String> map = new HashMap<>(1);
        map.put("formfillingid", formFillingId);
        return DataBaseUtils.isRowExists(dbr, "formfilling", map);
    }

    /**
     * The filling is read before deleting because the sales point id needed for documentDeleted is
     * only available from the stored filling. Links and document details are removed in the same
     * transaction.
     */
    public void deleteFullFormFilling(String formFillingId) {
        dbw.beginTransactionNonExclusive();

        try {

            FormFilling formFilling = getFormFilling(formFillingId);
            // An unknown id deletes nothing and leaves without marking the transaction successful.
            if (formFilling == null) {
                return;
            }
            deleteFormFilling(formFillingId);
            // Reports the deletion to the base class with the current time as the moment of
            // deletion.
            documentDeleted(formFilling.getSalesPointId(), new Date());
            formFillingFormListItemDao.deleteFormFillingFormListItems(
                    CollectionUtils.getList(formFillingId));
            dbHelper.getDocumentDetailsDao().deleteDocumentDetails(formFillingId);

            dbw.setTransactionSuccessful();

        } finally {
            dbw.endTransaction();
        }
    }

    protected void deleteFormFilling(String formFillingId) {
        String SQL = "DELETE FROM formfilling WHERE formfillingid = ? ";
        dbw.execSQL(SQL, new String[]{ formFillingId });
    }

    /**
     * Writes the filling first, then builds its DocumentDetails. Because the insert nests in this
     * transaction, a missing sales point or client throws and rolls back the filling row as well.
     */
    public void insertOrReplaceFullFormFilling(FormFilling formFilling) {

        dbw.beginTransactionNonExclusive();

        try {
            insertOrReplace(CollectionUtils.getList(formFilling));
            documentCreated(formFilling.getSalesPointId());

            // May be null when the form is not stored. makeDocumentDetails then leaves title,
            // comment and division unset.
            Form form = dbHelper.getFormDao().readForm(formFilling.getFormId());

            SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(formFilling.getSalesPointId());
            if (salesPoint == null) {
                throw new IllegalStateException("salespoint with id " + formFilling.getSalesPointId() + " no longer exists");
            }
            Client client = dbHelper.getClientDao().readClientBySalesPointId(formFilling.getSalesPointId());
            if (client == null) {
                throw new IllegalStateException("client for salespoint with id " + formFilling.getSalesPointId() + " no longer exists");
            }

            DocumentDetails dd = makeDocumentDetails(form, formFilling, salesPoint, client, getUserId());

            dbHelper.getDocumentDetailsDao().insertOrReplace(dd);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the filling rebuilt from its JSON column, or null when the id has no row.
     */
    public FormFilling getFormFilling(String formFillingId) {
        final Cursor cursor = dbr.rawQuery(
                "SELECT formfilling FROM formfilling WHERE formfillingid = ? ",
                new String[]{ formFillingId });

        FormFillingCursorWrapper cursorWrapper = new FormFillingCursorWrapper(cursor);
        try{
            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getFormFilling();
            }
        } finally {
            cursorWrapper.close();
        }

        return null;
    }

    /**
     * Finds a filling for a form and sales point. A null state drops the state condition, and the
     * args list grows with each placeholder so both stay aligned.
     */
    public FormFilling getLastFormFilling(String formId,
                                          String salespointId,
                                          Order.State state) {
        List<String> args = new ArrayList<>();

        args.add(formId);
        args.add(salespointId);

        String sql = "SELECT formfilling FROM formfilling WHERE formid = ? AND salespointid = ? ";

        if(state != null) {
            sql += "AND state = ? ";
            args.add(state.name());
        }

        // Only one row is read even if several fillings match.
        sql += "LIMIT 1 ";

        final Cursor cursor = dbr.rawQuery(
                sql,
                args.toArray(new String[args.size()]));

        FormFillingCursorWrapper cursorWrapper = new FormFillingCursorWrapper(cursor);
        try {
            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getFormFilling();
            }
        } finally {
            cursorWrapper.close();
        }

        return null;
    }

    /**
     * Builds the document summary row: client name and sales point address come from the loaded
     * entities, and the form name serves as both title and comment. The modified date is set to
     * the current time.
     */
    private static DocumentDetails makeDocumentDetails(Form form, FormFilling ff, SalesPoint sp, Client client, String userId) {
        DocumentDetails dd = new DocumentDetails();

        dd.setClientName(client.getName());
        dd.setDocumentId(ff.getFormFillingId());
        dd.setDocumentState(ff.getState());
        dd.setDocumentType(DocumentType.SURVEY);
        dd.setLastModifiedDate(new Date());
        dd.setSalesPointAddress(sp.getAddress());
        dd.setSalespointId(ff.getSalesPointId());
        dd.setUserId(userId);
        dd.setListed(true);

        if(form != null) {
            dd.setComment(form.getName());
            dd.setTitle(form.getName());
            dd.setDivisionId(form.getDivisionId());
        }

        return dd;
    }

    /**
     * Read-modify-write of the JSON copy. The location has no column of its own, so rewriting the
     * whole filling is how it is stored. An unknown id changes nothing.
     */
    public void updateFormFillingLocation(String formFillingId, SmartLocation location) {
        dbw.beginTransactionNonExclusive();

        try {

            FormFilling formFilling = getFormFilling(formFillingId);
            if(formFilling == null) {
                return;
            }
            formFilling.setLocation(location);

            insertOrReplace(CollectionUtils.getList(formFilling));

            dbw.setTransactionSuccessful();

        } finally {
            dbw.endTransaction();
        }
    }
}
