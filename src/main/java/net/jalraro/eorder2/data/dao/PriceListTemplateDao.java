/*
 * Stores price list templates in the pricelisttemplate table and reads them back by price list.
 * Writes go through one precompiled statement held for the life of the DAO. insertOrReplace first
 * deletes the rows for the batch's template ids, then inserts only the templates not flagged
 * deleted, all inside one transaction, so an exception from any statement leaves the table as it
 * was. Reads map each matching row through a cursor wrapper into a new template object.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.PriceListTemplateCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PriceListTemplateTable;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.PriceListTemplateUtils;
import net.jalraro.eorder2.util.Utils;

public class PriceListTemplateDao
        extends BaseDao
        implements PriceListTemplateTable, InsertOrReplaceItems<PriceListTemplate> {

    /**
     * Compiled once in the constructor and reused for every row; each use starts with
     * clearBindings so values from the previous template never carry over.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public PriceListTemplateDao(DbHelper dbHelper) {
        super(dbHelper);

        // insertOrReplace binds positions 1 to 6 in the same order as this column list, so the two
        // must change together.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw, "pricelisttemplate",
                new String[]{"templateid", "pricelistid", "private", "markedcategories", "title", "userid"}
        );
    }

    public void insertOrReplace(List<PriceListTemplate> templates) {

        if (Utils.isCollectionEmpty(templates)) {
            return;
        }

        // The rows for these ids are removed first. A template flagged deleted is then skipped in
        // the loop, so if its id is among these it ends up with no row.
        List<String> ids = PriceListTemplateUtils.getIds(templates);

        dbw.beginTransactionNonExclusive();

        try {
            // Runs inside the transaction begun above, so the delete is rolled back together with
            // the inserts if any insert throws.
            deleteTemplates(ids);

            for (PriceListTemplate template : templates) {
                if (template.deleted) {
                    continue;
                }

                // Columns 2, 4 and 5 are bound only when a value is present; clearing here makes a
                // skipped column NULL instead of holding the last template's value.
                insertOrReplaceStatement.clearBindings();

                // id
                insertOrReplaceStatement.bindString(1, template.templateId);

                // pricelistid
                if (!Utils.isStringEmpty(template.priceListId)) {
                    insertOrReplaceStatement.bindString(2, template.priceListId);
                }

                // private
                insertOrReplaceStatement.bindLong(3, ObjectConverter.booleanToLong(template.isPrivate));

                // categories
                if (!Utils.isCollectionEmpty(template.categories)) {
                    try {
                        // Categories are stored as a JSON string; if serialization fails, the
                        // error is reported, column 4 stays NULL and the row is still written.
                        final String markedCategories = Utils.getObjectMapper().writeValueAsString(template.categories);
                        insertOrReplaceStatement.bindString(4, markedCategories);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                // title
                if (!Utils.isStringEmpty(template.title)) {
                    insertOrReplaceStatement.bindString(5, template.title);
                }

                insertOrReplaceStatement.bindLong(6, template.userId);

                insertOrReplaceStatement.execute();
            }

            // Without this call endTransaction rolls back, so an exception from any execute undoes
            // the whole batch, the delete included.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }


    /**
     * Returns an empty list, never null, when no row has this price list id; the cursor is closed
     * in finally on both paths.
     */
    public List<PriceListTemplate> readPriceListTemplates(String priceListId) {
        final String query = "SELECT * FROM pricelisttemplate WHERE pricelistid = ? ";
        final PriceListTemplateCursorWrapper cursor = new PriceListTemplateCursorWrapper(
                dbw.rawQuery(query, new String[]{priceListId})
        );
        try {
            if (cursor.moveToFirst()) {
                final List<PriceListTemplate> result = new ArrayList<>(cursor.getCount());

                do {
                    final PriceListTemplate template = new PriceListTemplate();
                    template.templateId = cursor.getTemplateId();
                    template.title = cursor.getTitle();
                    template.priceListId = cursor.getPriceListId();
                    template.isPrivate = cursor.isPrivate();
                    template.categories = cursor.getCategories();
                    template.userId = cursor.getUserId();
                    result.add(template);
                } while (cursor.moveToNext());

                return result;

            } else {
                return new ArrayList<>(0);
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Removes every row whose templateid is in ids with one DELETE ... IN statement; a null or
     * empty collection returns without touching the database. It opens no transaction of its own,
     * so inside insertOrReplace it shares that transaction.
     */
    public void deleteTemplates(final Collection<String> ids) {
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }

        final String query = "DELETE FROM pricelisttemplate WHERE templateid"
                + " IN (" + DataBaseUtils.prepareListForInQuery(ids) + ") ";

        dbw.execSQL(query);
    }
}
