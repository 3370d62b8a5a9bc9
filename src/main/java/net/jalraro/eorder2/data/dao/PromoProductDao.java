/*
 * Writes product conditions of promotions into promo_products and deletes them by promotion. Each
 * PromoProduct becomes one row keyed by the id passed in first, with product or category id,
 * minimum quantity and sum, discount and fixed prices as optional columns. One compiled insert
 * statement is reused for every row and no transaction is opened here.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.PromoProductTable;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoProductDao extends BaseDao implements PromoProductTable {

    private final SQLiteStatement insertStatement;
    private static final String DELETE_BY_PROMOTION_IDS_QUERY_FORMAT
            = "DELETE FROM promo_products WHERE promotion_id IN (%s)";

    public PromoProductDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promo_products", COLUMNS);
    }

    /**
     * Создание записей продуктов акции
     */
    public void createPromoProductsForPromotionIds(String documentId, List<PromoProduct> promoProducts) {
        // A null id or a null or empty list writes nothing.
        if (documentId == null || promoProducts == null || promoProducts.size() == 0) {
            return;
        }

        for (PromoProduct promoProduct : promoProducts) {
            // Columns 2 to 8 are bound only when non-null; clearing first makes each skipped
            // column NULL instead of carrying the last product's value, so a row may hold only a
            // product id or only a category id.
            insertStatement.clearBindings();

            insertStatement.bindString(1, documentId);

            if (promoProduct.getProductId() != null) {
                insertStatement.bindString(2, promoProduct.getProductId());
            }
            if (promoProduct.getCategoryId() != null) {
                insertStatement.bindString(3, promoProduct.getCategoryId());
            }
            if (promoProduct.getMinQuantity() != null) {
                // Numeric values are bound as their toString text, not as numbers.
                insertStatement.bindString(4, promoProduct.getMinQuantity().toString());
            }
            if (promoProduct.getMinSum() != null) {
                insertStatement.bindString(5, promoProduct.getMinSum().toString());
            }
            if (promoProduct.getDiscount() != null) {
                insertStatement.bindString(6, promoProduct.getDiscount().toString());
            }
            if (promoProduct.getFixedPrice() != null) {
                insertStatement.bindString(7, promoProduct.getFixedPrice().toString());
            }
            if (promoProduct.getFixedShopPrice() != null) {
                insertStatement.bindString(8, promoProduct.getFixedShopPrice().toString());
            }

            insertStatement.execute();
        }
    }

    public void deletePromoProductsForPromotionIds(final List<String> promotionIds) {
        // A null or empty list is a no-op; otherwise one DELETE ... IN removes every row for those
        // promotions.
        if (Utils.isCollectionEmpty(promotionIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PROMOTION_IDS_QUERY_FORMAT, DataBaseUtils.prepareListForInQuery(promotionIds));
        dbw.execSQL(query);
    }
}
