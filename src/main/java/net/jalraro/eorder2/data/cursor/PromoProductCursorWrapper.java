/*
 * Reads one promo-product row from an Android Cursor and turns it into a PromoProduct entity. The
 * constructor looks up each column's index once, by name, so the getters read by position.
 * getPromoProduct calls every getter on the row the cursor points at when it is called, so the
 * caller must move the cursor onto a row first and call it again after each move.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.PromoProductTable;
import net.jalraro.eorder2.entity.data.PromoProduct;

public class PromoProductCursorWrapper extends CustomCursorWrapper implements PromoProductTable {

  /**
   * Column positions are found in the constructor. An index is -1 when the query's result has no
   * column of that name, as getColumnIndex reports.
   */
  private final int iPromoProductId;
  private final int iPromotionId;
  private final int iProductId;
  private final int iCategoryId;
  private final int iMinQuantity;
  private final int iMinSum;
  private final int iDiscount;
  private final int iFixedPrice;
  private final int iFixedShopPrice;

  public PromoProductCursorWrapper(Cursor cursor) {
    super(cursor);

    iPromoProductId = cursor.getColumnIndex("promo_product_id");
    iPromotionId = cursor.getColumnIndex("promotion_id");
    iProductId = cursor.getColumnIndex("product_id");
    iCategoryId = cursor.getColumnIndex("category_id");
    iMinQuantity = cursor.getColumnIndex("min_quantity");
    iMinSum = cursor.getColumnIndex("min_sum");
    iDiscount = cursor.getColumnIndex("discount");
    iFixedPrice = cursor.getColumnIndex("fixed_price");
    iFixedShopPrice = cursor.getColumnIndex("fixed_shop_price");

  }

  /**
   * The row's own key is read as a long. The promotion, product and category references below are
   * read as strings.
   */
  public long getPromoProductId(){
    return getLong(iPromoProductId);
  }

  public String getPromotionId(){
    return getString(iPromotionId);
  }

  public String getProductId(){
    return getString(iProductId);
  }

  public String getCategoryId(){
    return getString(iCategoryId);
  }

  public BigDecimal getMinQuantity(){
    return getBigDecimal(iMinQuantity);
  }

  public BigDecimal getMinSum(){
    return getBigDecimal(iMinSum);
  }

  public BigDecimal getDiscount(){
    return getBigDecimal(iDiscount);
  }

  public BigDecimal getFixedPrice(){
    return getBigDecimal(iFixedPrice);
  }

  public BigDecimal getFixedShopPrice(){
    return getBigDecimal(iFixedShopPrice);
  }

  /**
   * Builds a new PromoProduct from the current row on every call. The entity only receives copied
   * values, so it keeps them after the cursor moves on to another row.
   */
  public PromoProduct getPromoProduct(){
    PromoProduct promoProduct = new PromoProduct();
    promoProduct.setPromoProductId(getPromoProductId());
    promoProduct.setPromotionId(getPromotionId());
    promoProduct.setProductId(getProductId());
    promoProduct.setCategoryId(getCategoryId());
    promoProduct.setMinQuantity(getMinQuantity());
    promoProduct.setMinSum(getMinSum());
    promoProduct.setDiscount(getDiscount());
    promoProduct.setFixedPrice(getFixedPrice());
    promoProduct.setFixedShopPrice(getFixedShopPrice());

    return promoProduct;
  }
}
