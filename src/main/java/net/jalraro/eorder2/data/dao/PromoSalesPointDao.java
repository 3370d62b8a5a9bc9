/*
 * Stores and deletes promotion-to-sales-point links in promo_sales_points. It reuses one insert
 * statement compiled in the constructor, and deletes by a batch of promotion ids through an IN
 * list.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.PromoSalesPointsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoSalesPointDao extends BaseDao implements PromoSalesPointsTable {
    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY =
            "DELETE FROM promo_sales_points WHERE promotion_id IN (%s)";
    private final SQLiteStatement insertStatement;

    public PromoSalesPointDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promo_sales_points", COLUMNS);
    }

    public void createPromoSalesPointsForPromotionId(String promotionId, List<String> salesPointsIds) {
        // A null id, a null list or an empty list inserts nothing. Otherwise each sales point id
        // becomes one row, with the promotion bound at position 1 and the sales point at position
        // 2.
        if (promotionId != null && salesPointsIds != null && salesPointsIds.size() != 0) {
            for (String salesPointId : salesPointsIds) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, promotionId);
                insertStatement.bindString(2, salesPointId);
                insertStatement.execute();
            }
        }
    }

    public void deletePromoSalesPointsForPromotionIds(List<String> promotionIds) {
        // Null or empty input returns early, so no query with an empty IN list is run.
        if (Utils.isCollectionEmpty(promotionIds))
            return;
        final String idsInParams = DataBaseUtils.prepareListForInQuery(promotionIds);
        dbw.execSQL(String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, idsInParams));
    }
}
