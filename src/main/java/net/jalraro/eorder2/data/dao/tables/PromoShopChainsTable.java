/*
 * Names the promo_shop_chain table, which pairs promotion_id with shop_chain. COLUMNS lists both
 * in that order.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PromoShopChainsTable {
    String TABLE_PROMOTION_SHOP_CHAINS = "promo_shop_chain";
    String COLUMN_PROMOTION_ID = "promotion_id";
    String COLUMN_SHOP_CHAIN = "shop_chain";

    String[] COLUMNS = {COLUMN_PROMOTION_ID, COLUMN_SHOP_CHAIN};
}
