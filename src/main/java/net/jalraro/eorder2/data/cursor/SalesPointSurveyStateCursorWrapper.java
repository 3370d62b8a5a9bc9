/*
 * Reads one column of JSON text that maps survey ids to integer counts and returns it as a Map.
 * Parsing uses the shared object mapper and a lazily built TypeReference.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.data.dao.tables.SalesPointSurveysStateTable;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class SalesPointSurveyStateCursorWrapper extends CustomCursorWrapper implements SalesPointSurveysStateTable {

  private final int iSurveyIdsWithCounts;

  /**
   * This field is static and created on first use, so one TypeReference is shared by every
   * instance of this wrapper.
   */
  private static TypeReference<HashMap<String, Integer>> typeReference;

  public SalesPointSurveyStateCursorWrapper(Cursor cursor) {
    super(cursor);

    iSurveyIdsWithCounts = cursor.getColumnIndex("survey_ids_with_counts");
  }

  /**
   * Both a NULL column and an IOException from parsing give an empty map, so callers never receive
   * null; the exception is reported and printed first. For example, the text {"s1":2} yields a map
   * with key s1 and value 2.
   */
  public Map<String, Integer> getSurveyIds(){
    if(isNull(iSurveyIdsWithCounts))return new HashMap<>(0);
    try {
      return Utils.getObjectMapper().readValue(getString(iSurveyIdsWithCounts), getTypeReference());
    } catch (IOException e) {
      CrashReporter.sendException(e);
      e.printStackTrace();
      return new HashMap<>(0);
    }
  }

  /**
   * Creates the anonymous TypeReference subclass on first use. The subclass keeps the generic
   * HashMap<String, Integer> type that Jackson needs in order to build Integer values.
   */
  private static TypeReference<HashMap<String, Integer>> getTypeReference(){
    if(typeReference == null){
      typeReference = new TypeReference<HashMap<String, Integer>>() { };
    }

    return typeReference;
  }

}
