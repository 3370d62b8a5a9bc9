/*
 * Stores links between a promotion and price list ids in promopricelists and reads a promotion's
 * price list ids back. Inserts reuse one compiled statement, one row per price list id, without
 * opening a transaction; bulk removal builds a single DELETE ... IN query.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PromoPriceListTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoPriceListDao extends BaseDao implements PromoPriceListTable {

    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY
            = "DELETE FROM promopricelists WHERE promotion_id IN (%s)";

    private final SQLiteStatement insertStatement;

    public PromoPriceListDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promopricelists", COLUMNS);
    }

    /**
     * Создание связей "акция-прайсы"
     *
     * @param promotionId идентификатор акции
     * @param pricelist   идентификаторы прайсов
     */
    public void createPromoPriceListsForPromotionId(String promotionId, List<String> pricelist) {

        // A null promotion id or a null or empty list writes nothing; clearing bindings before
        // each row keeps the statement from reusing the previous id.
        if (promotionId == null || pricelist == null || pricelist.size() == 0) {
            return;
        }

        for (String prices : pricelist) {
            insertStatement.clearBindings();

            insertStatement.bindString(1, promotionId);
            insertStatement.bindString(2, prices);

            insertStatement.execute();
        }
    }


    public void deletePromoPriceListsForPromotionIds(final List<String> promotionIds) {
        // A null or empty list is a no-op; otherwise all links of the given promotions are deleted
        // at once.
        if (Utils.isCollectionEmpty(promotionIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, DataBaseUtils.prepareListForInQuery(promotionIds));
        dbw.execSQL(query);
    }


    public List<String> readPriceListIds(String promotionId) {
        final String query = "SELECT pricelist_id FROM promopricelists WHERE promotion_id = ? ";
        final Cursor cursor = dbr.rawQuery(query, new String[]{promotionId});
        final CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
        try {
            // Column 0 is pricelist_id, the only selected column; the wrapper is closed after the
            // list is built, even if building throws.
            return wrapper.getList(0);
        } finally {
            wrapper.close();
        }
    }
}
