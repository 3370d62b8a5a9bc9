/*
 * Exposes the columns of a return-document row as typed getters over an Android Cursor, with
 * indexes found by name once at construction. There is no entity builder, so callers read each
 * field from the current row themselves and must finish before the cursor moves.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.ReturnDocumentTable;

public class ReturnDocumentCursorWrapper extends CustomCursorWrapper implements ReturnDocumentTable {

  private final int iDocumentId;
  private final int iSalesPointId;
  private final int iPriceListId;
  private final int iLastModifiedDate;
  private final int iProductsCount;

  public ReturnDocumentCursorWrapper(Cursor cursor) {
    super(cursor);

    iDocumentId = cursor.getColumnIndex("document_id");
    iSalesPointId = cursor.getColumnIndex("salespoint_id");
    iPriceListId = cursor.getColumnIndex("pricelist_id");
    // The column is named last_modified, and it feeds getLastModifiedDate through the base
    // wrapper's getDateFromLong.
    iLastModifiedDate = cursor.getColumnIndex("last_modified");
    iProductsCount = cursor.getColumnIndex("products_count");
  }

  public String getDocumentId(){
    return getString(iDocumentId);
  }

  public String getSalesPointId(){
    return getString(iSalesPointId);
  }

  public String getPriceListId(){
    return getString(iPriceListId);
  }

  public Date getLastModifiedDate(){
    return getDateFromLong(iLastModifiedDate);
  }

  public int getProductsCount(){
    return getInt(iProductsCount);
  }
}
