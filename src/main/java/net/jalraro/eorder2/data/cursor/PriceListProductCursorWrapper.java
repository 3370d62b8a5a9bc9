/*
 * Reads one price list product row and can assemble it into a PriceListProduct entity. Scalar
 * columns come through inherited typed getters: text, long, BigDecimal, boolean, and a Date from a
 * stored long. Pack sizes are kept as JSON text and parsed through
 * PriceListProduct.makePackSizesFromJson. getPriceListProduct calls every getter on the current
 * row, so the cursor must be positioned on a row before it is called.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PriceListProductTable;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.PriceListProduct;

public class PriceListProductCursorWrapper extends CustomCursorWrapper implements PriceListProductTable {

    private final int iPriceListProductId;
    private final int iProductId;
    private final int iPriceListId;
    private final int iCheckStock;
    private final int iBottomPrice;
    private final int iPackSizesJson;
    private final int iProfitable;
    private final int iNewTill;
    private final int iMinOrderQuantity;
    private final int iSubPriceListCode;
    private final int iWarehouseId;
    private final int iComment;
    private final int iOfferAfterPurchaseDays;

    public PriceListProductCursorWrapper(Cursor cursor) {
        super(cursor);

        iPriceListProductId = cursor.getColumnIndex("pricelistproductid");
        iProductId = cursor.getColumnIndex("product_id");
        iPriceListId = cursor.getColumnIndex("pricelist_id");
        iCheckStock = cursor.getColumnIndex("checkstock");
        iBottomPrice = cursor.getColumnIndex("bottomprice");
        // The packsizes column holds JSON text; getPackSizesJson reads it raw and getPackSizes
        // parses it.
        iPackSizesJson = cursor.getColumnIndex("packsizes");
        iProfitable = cursor.getColumnIndex("profitable");
        iNewTill = cursor.getColumnIndex("newtill");
        iMinOrderQuantity = cursor.getColumnIndex("min_order_quantity");
        iSubPriceListCode = cursor.getColumnIndex("subpricelistcode");
        iWarehouseId = cursor.getColumnIndex("warehouseid");
        iComment = cursor.getColumnIndex("comment");
        iOfferAfterPurchaseDays = cursor.getColumnIndex("offerafterpurchasedays");
    }


    public int getOfferAfterPurchaseDays() {
        return getInt(iOfferAfterPurchaseDays);
    }

    public String getComment() {
        return getString(iComment);
    }

    public String getWarehouseId() {
        return getString(iWarehouseId);
    }

    public String getSubPriceListCode() {
        return getString(iSubPriceListCode);
    }

    /**
     * This id is read as a long, while the product and price list ids are read as text.
     */
    public long getPriceListProductId() {
        return getLong(iPriceListProductId);
    }

    public String getProductId() {
        return getString(iProductId);
    }

    public String getPriceListId() {
        return getString(iPriceListId);
    }

    public boolean isCheckStock() {
        return getBoolean(iCheckStock);
    }

    public BigDecimal getBottomPrice() {
        return getBigDecimal(iBottomPrice);
    }

    public String getPackSizesJson() {
        return getString(iPackSizesJson);
    }

    /**
     * Null and empty text both map to null rather than to an empty list, so callers and the entity
     * must handle a null pack size list. Any other text is handed to the parser unchanged.
     */
    public List<PackSize> getPackSizes() {
        String json = getPackSizesJson();
        if(json == null || json.length() == 0)
            return null;
        return PriceListProduct.makePackSizesFromJson(json);
    }

    public boolean isProfitable() {
        return getBoolean(iProfitable);
    }

    /**
     * The column stores a long that the inherited helper converts to a Date.
     */
    public Date getNewTill() {
        return getDateFromLong(iNewTill);
    }

    public BigDecimal getMinOrderQuantity() {
        return getBigDecimal(iMinOrderQuantity);
    }

    /**
     * Builds a fresh entity on every call from the row the cursor is on. All thirteen columns
     * looked up in the constructor are copied, including pack sizes parsed from JSON, which may be
     * null. A new column needs an index field, a constructor lookup, a getter and a setter call
     * here, or it stays unset on the entity.
     */
    public PriceListProduct getPriceListProduct(){
        PriceListProduct priceListProduct = new PriceListProduct();
        priceListProduct.setPriceListProductId(getPriceListProductId());
        priceListProduct.setProductId(getProductId());
        priceListProduct.setPriceListId(getPriceListId());
        priceListProduct.setCheckStock(isCheckStock());
        priceListProduct.setBottomPrice(getBottomPrice());
        priceListProduct.setPackSizes(getPackSizes());
        priceListProduct.setProfitable(isProfitable());
        priceListProduct.setNewTill(getNewTill());
        priceListProduct.setMinOrderQuantity(getMinOrderQuantity());
        priceListProduct.setSubPriceListCode(getSubPriceListCode());
        priceListProduct.setWarehouseId(getWarehouseId());
        priceListProduct.setComment(getComment());
        priceListProduct.setOfferAfterPurchaseDays(getOfferAfterPurchaseDays());
        return priceListProduct;
    }
}
