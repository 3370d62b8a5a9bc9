/*
 * Reads stock rows from a Cursor, pairing a product id string with a stock quantity that the base
 * wrapper returns as a BigDecimal. Column indexes are found once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.StockTable;

public class StockCursorWrapper extends CustomCursorWrapper implements StockTable{

  private final int iProductId;
  private final int iStock;

  public StockCursorWrapper(Cursor cursor) {
    super(cursor);

    iProductId = cursor.getColumnIndex("product_id");
    iStock = cursor.getColumnIndex("stock");
  }

  public String getProductId(){
    return getString(iProductId);
  }

  public BigDecimal getStock(){
    return getBigDecimal(iStock);
  }
}
