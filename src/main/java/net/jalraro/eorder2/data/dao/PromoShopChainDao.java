/*
 * Stores and deletes promotion-to-shop-chain links in promo_shop_chain, in the same shape as the
 * sales point links. One insert statement is compiled per DAO and reused for each row, and a batch
 * delete is keyed on promotion ids.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.PromoShopChainsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoShopChainDao extends BaseDao implements PromoShopChainsTable{
    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY =
            "DELETE FROM promo_shop_chain WHERE promotion_id IN (%s)";

    private final SQLiteStatement insertStatement;

    public PromoShopChainDao(DbHelper dbHelper){
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promo_shop_chain", COLUMNS);
    }

    public void createPromoShopChainsForPromotionId(String promotionId, List<String> shopChainIds) {
        if (promotionId != null && shopChainIds != null && shopChainIds.size() != 0) {
            for (String shopChainId : shopChainIds) {
                // Drops the previous row's values before rebinding, because the same compiled
                // statement serves every shop chain id in the loop.
                insertStatement.clearBindings();
                insertStatement.bindString(1, promotionId);
                insertStatement.bindString(2, shopChainId);
                insertStatement.execute();
            }
        }
    }

    public void deletePromoShopChainsForPromotionIds(List<String> promotionIds) {
        // Null or empty input returns before the IN list is built, so nothing is deleted.
        if (Utils.isCollectionEmpty(promotionIds))
            return;
        final String idsInParams = DataBaseUtils.prepareListForInQuery(promotionIds);
        dbw.execSQL(String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, idsInParams));
    }
}
