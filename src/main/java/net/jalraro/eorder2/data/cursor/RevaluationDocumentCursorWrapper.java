/*
 * Reads revaluation-document rows from a Cursor, where the document body is stored as JSON text in
 * one column. The small getters return the id, modification date, state and product count from
 * their own columns. getRevaluationDocumentFromJson parses the JSON column into a
 * RevaluationDocument with the shared object mapper. A failed parse is reported and turned into
 * null rather than passed on as an exception.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.RevaluationDocumentTable;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class RevaluationDocumentCursorWrapper extends CustomCursorWrapper implements
    RevaluationDocumentTable
{

  /**
   * These fields are package-private, unlike the private indexes in the sibling wrappers, so other
   * code in this package can read them.
   */
  final int iDocumentId;
  final int iLastModifiedDate;
  final int iDocumentState;
  final int iJsonDocument;
  final int iProductsCount;

  public RevaluationDocumentCursorWrapper(Cursor cursor) {
    super(cursor);

    iDocumentId = cursor.getColumnIndex("document_id");
    iLastModifiedDate = cursor.getColumnIndex("last_modified");
    iDocumentState = cursor.getColumnIndex("state");
    iJsonDocument = cursor.getColumnIndex("json_revaluation_document");
    iProductsCount = cursor.getColumnIndex("products_count");
  }

  public String getDocumentId(){
    return getString(iDocumentId);
  }

  public Date getLastModifiedDate(){
    return getDateFromLong(iLastModifiedDate);
  }

  /**
   * A NULL state column returns null. Any other text must match an Order.State constant name
   * exactly, including case, or valueOf throws IllegalArgumentException.
   */
  public Order.State getDocumentState(){
    if(isNull(iDocumentState))return null;
    return Order.State.valueOf(getString(iDocumentState));
  }

  public String getJsonDocument(){
    return getString(iJsonDocument);
  }

  public int getProductsCount(){
    return getInt(iProductsCount);
  }

  /**
   * Every exception is caught, not only a JSON error. The report carries a new
   * JSONParsingException that names this class instead of the original exception. The caller gets
   * null and has to check for it.
   */
  public RevaluationDocument getRevaluationDocumentFromJson(){
    try {
      return Utils.getObjectMapper().readValue(getJsonDocument(), RevaluationDocument.class);
    } catch (Exception e) {
      CrashReporter.sendException(new JSONParsingException("Not Able getRevaluationDocumentFromJson in "
          + this.getClass().getSimpleName()));
      return null;
    }
  }
}
