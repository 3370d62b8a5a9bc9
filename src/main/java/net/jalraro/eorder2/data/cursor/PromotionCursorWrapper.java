/*
 * Maps one promotion row of a Cursor onto typed getters and onto a Promotion entity. Column
 * indexes are found by name once in the constructor and reused by each getter, which reads
 * whatever row the cursor is on at the time of the call. getPromotion copies the id, description,
 * type, dates, limits, priority, prices, goodact value and sub-price-list code into a new
 * Promotion. The four filter flags are available only through their own is-getters.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.PromotionTable;
import net.jalraro.eorder2.entity.data.Promotion;

public class PromotionCursorWrapper extends CustomCursorWrapper implements PromotionTable{

  /**
   * Positions are found once per wrapper. A name that is absent from the query gives -1.
   */
  private final int iPromotionId;
  private final int iDescription;
  private final int iPromotionType;
  private final int iDateFrom;
  private final int iDateTo;
  private final int iPromotionLimit;
  private final int iLimitSum;
  private final int iLimitQuantity;
  private final int iDiscount;
  private final int iShopPrice;
  private final int iGoodAct;
  private final int iSubPriceListCode;
  private final int iFilterSalesPoints;
  private final int iFilterRegions;
  private final int iFilterShopChains;
  private final int iFilterClients;
  private final int iPriority;

  public PromotionCursorWrapper(Cursor cursor) {
    super(cursor);

    iPromotionId = cursor.getColumnIndex("promotion_id");
    iDescription = cursor.getColumnIndex("description");
    iPromotionType = cursor.getColumnIndex("promotion_type");
    iDateFrom = cursor.getColumnIndex("date_from");
    iDateTo = cursor.getColumnIndex("date_to");
    iPromotionLimit = cursor.getColumnIndex("promotion_limit");
    iLimitSum = cursor.getColumnIndex("limit_sum");
    iLimitQuantity = cursor.getColumnIndex("limit_quantity");
    iDiscount = cursor.getColumnIndex("discount");
    iShopPrice = cursor.getColumnIndex("shop_price");
    // These two column names have no underscores, unlike most of the others. Each string must
    // match the query's column name exactly.
    iGoodAct = cursor.getColumnIndex("goodact");
    iSubPriceListCode = cursor.getColumnIndex("subpricelistcode");
    iFilterSalesPoints = cursor.getColumnIndex("filter_sales_points");
    iFilterRegions = cursor.getColumnIndex("filter_regions");
    iFilterShopChains = cursor.getColumnIndex("filter_shop_chains");
    iFilterClients = cursor.getColumnIndex("filter_clients");
    iPriority = cursor.getColumnIndex("priority");

  }

  public String getPromotionId(){
    return getString(iPromotionId);
  }

  public String getDescription(){
    return getString(iDescription);
  }

  /**
   * Integer columns go through getInt. Under Android's Cursor contract, the result for a NULL
   * value is implementation-defined, so this is not a marker for absence.
   */
  public int getPromotionType(){
    return getInt(iPromotionType);
  }

  public Date getDateFrom(){
    return getDateFromLong(iDateFrom);
  }

  public Date getDateTo(){
    return getDateFromLong(iDateTo);
  }

  public int getPromotionLimit(){
    return getInt(iPromotionLimit);
  }

  public BigDecimal getLimitSum(){
    return getBigDecimal(iLimitSum);
  }

  public BigDecimal getLimitQuantity(){
    return getBigDecimal(iLimitQuantity);
  }

  public int getPriority(){
    return getInt(iPriority);
  }

  public BigDecimal getDiscount(){
    return getBigDecimal(iDiscount);
  }

  public BigDecimal getShopPrice(){
    return getBigDecimal(iShopPrice);
  }

  public int getGoodAct(){
    return getInt(iGoodAct);
  }

  public String getSubPriceListCode(){
    return getString(iSubPriceListCode);
  }

  /**
   * The flags are read through the base wrapper's getBoolean. getPromotion does not copy them, so
   * a caller that needs them must read them here while the cursor is still on the row.
   */
  public boolean isFilterSalesPoints(){
    return getBoolean(iFilterSalesPoints);
  }

  public boolean isFilterRegions(){
    return getBoolean(iFilterRegions);
  }

  public boolean isFilterShopChains(){
    return getBoolean(iFilterShopChains);
  }

  public boolean isFilterClients(){
    return getBoolean(iFilterClients);
  }

  /**
   * Reads each mapped column of the current row and returns a new Promotion. Call it after
   * moveToNext or moveToPosition; before the first move, the cursor sits ahead of the first row
   * and reading fails.
   */
  public Promotion getPromotion(){
    Promotion promotion = new Promotion();
    promotion.setPromotionId(getPromotionId());
    promotion.setDescription(getDescription());
    promotion.setPromotionType(getPromotionType());
    promotion.setDateFrom(getDateFrom());
    promotion.setDateTo(getDateTo());
    promotion.setPromotionLimit(getPromotionLimit());
    promotion.setPriority(getPriority());
    promotion.setLimitSum(getLimitSum());
    promotion.setLimitQuantity(getLimitQuantity());
    promotion.setDiscount(getDiscount());
    promotion.setShopPrice(getShopPrice());
    // The entity setter is spelled setGoodact and the getter here is getGoodAct. Both carry the
    // int from the goodact column.
    promotion.setGoodact(getGoodAct());
    promotion.setSubPriceListCode(getSubPriceListCode());
    return promotion;
  }

}
