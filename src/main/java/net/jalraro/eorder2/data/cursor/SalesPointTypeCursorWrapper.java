/*
 * Reads sales-point type rows from a Cursor through three string getters: type id, type name and
 * price list id. Column indexes are found by name once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.SalesPointTypeTable;

public class SalesPointTypeCursorWrapper extends CustomCursorWrapper implements SalesPointTypeTable {

  private final int iTypeId;
  private final int iTypeName;
  private final int iPriceListId;

  public SalesPointTypeCursorWrapper(Cursor cursor) {
    super(cursor);

    // These column names are single lower-case words without underscores. They must match the
    // query exactly, or the index is -1.
    iTypeId = cursor.getColumnIndex("typeid");
    iTypeName = cursor.getColumnIndex("typename");
    iPriceListId = cursor.getColumnIndex("pricelistid");
  }

  public String getTypeId(){
    return getString(iTypeId);
  }

  public String getTypeName(){
    return getString(iTypeName);
  }

  public String getPriceListId(){
    return getString(iPriceListId);
  }
}
