/*
 * Reads per-sales-point daily counters from a Cursor: a sales point id, a day of the year and a
 * count of documents created. Column indexes are found once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.SalesPointStatesTable;

public class SalesPointStatesCursorWrapper extends CustomCursorWrapper implements SalesPointStatesTable {

  private final int iSalesPointId;
  private final int iDayOfYear;
  private final int iDocumentsCreated;

  public SalesPointStatesCursorWrapper(Cursor cursor) {
    super(cursor);

    // This table spells the id column salespointid, without the underscore that the other wrappers
    // use in salespoint_id.
    iSalesPointId = cursor.getColumnIndex("salespointid");
    iDayOfYear = cursor.getColumnIndex("day_of_year");
    iDocumentsCreated = cursor.getColumnIndex("documents_created");
  }

  public String getSalesPointId(){
    return getString(iSalesPointId);
  }

  public int getDayOfYear(){
    return getInt(iDayOfYear);
  }

  public int getDocumentsCreated(){
    return getInt(iDocumentsCreated);
  }

}
