/*
 * Reads price rows: ids as text, and sell quantity and price as BigDecimal. getPriceObject copies
 * all five columns of the current row into a Price entity. Indexes are looked up once when the
 * wrapper is built.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.PriceTable;
import net.jalraro.eorder2.entity.data.Price;

public class PriceCursorWrapper extends CustomCursorWrapper implements PriceTable {

    private final int iPriceId;
    private final int iProductId;
    private final int iPriceListId;
    private final int iSellQuantity;
    private final int iPrice;


    public PriceCursorWrapper(Cursor cursor) {
        super(cursor);

        iPriceId = cursor.getColumnIndex("price_id");
        iProductId = cursor.getColumnIndex("product_id");
        iPriceListId = cursor.getColumnIndex("pricelist_id");
        iSellQuantity = cursor.getColumnIndex("sell_quantity");
        iPrice = cursor.getColumnIndex("price");
    }

    public String getPriceId() {
        return getString(iPriceId);
    }

    public String getProductId() {
        return getString(iProductId);
    }

    public String getPriceListId() {
        return getString(iPriceListId);
    }

    public BigDecimal getSellQuantity() {
        return getBigDecimal(iSellQuantity);
    }

    public BigDecimal getPrice() {
        return getBigDecimal(iPrice);
    }


    /**
     * Builds a new Price from the row the cursor is on now, so move the cursor first; the price_id
     * column goes into setId. A column added to the table needs an index field, a lookup in the
     * constructor, a getter and a setter call here, or the entity leaves it unset.
     */
    public Price getPriceObject(){
        Price price = new Price();
        price.setId(getPriceId());
        price.setProductId(getProductId());
        price.setPriceListId(getPriceListId());
        price.setSellQuantity(getSellQuantity());
        price.setPrice(getPrice());
        return price;
    }
}
