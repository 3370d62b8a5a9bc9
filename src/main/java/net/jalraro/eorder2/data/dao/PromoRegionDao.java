/*
 * Maintains promo_regions, the links between a promotion id and region ids, with one row per
 * region written through a single reused insert statement and removal by a batch DELETE ... IN
 * query.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.PromoRegionsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoRegionDao extends BaseDao implements PromoRegionsTable {

    private final SQLiteStatement insertStatement;

    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY
            = "DELETE FROM promo_regions WHERE promotion_id IN (%s)";

    public PromoRegionDao(DbHelper dbHelper) {
        super(dbHelper);

        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promo_regions", COLUMNS);
    }

    /**
     * Создание связи "акция-регионы"
     *
     * @param promotionId идентификатор акции
     * @param regions     идентификаторы регионов
     */
    public void createPromoRegionForPromotionId(String promotionId, List<String> regions) {

        // A null promotion id or a null or empty region list writes nothing; no transaction is
        // opened, so the caller decides whether the rows commit together.
        if (promotionId == null || regions == null || regions.size() == 0) {
            return;
        }


        for (String region : regions) {
            // Each region string becomes its own row paired with the same promotion id.
            insertStatement.clearBindings();

            insertStatement.bindString(1, promotionId);
            insertStatement.bindString(2, region);

            insertStatement.execute();
        }
    }


    public void deletePromoRegionsForPromotionIds(final List<String> promotionIds) {
        // A null or empty list is a no-op; otherwise one statement removes the regions of all
        // given promotions.
        if (Utils.isCollectionEmpty(promotionIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, DataBaseUtils.prepareListForInQuery(promotionIds));
        dbw.execSQL(query);
    }
}
