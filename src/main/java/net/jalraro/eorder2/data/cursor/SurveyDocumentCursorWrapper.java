/*
 * Reads survey-document rows from a Cursor, where the form, the answers and the location are
 * stored as JSON text. Plain getters return the ids, creation date, state and error message.
 * getForm, getFieldResults and getLocation parse their columns with the shared object mapper.
 * Parse failures are handled differently by getter: getForm and getFieldResults report the error
 * and rethrow it as a RuntimeException, while getLocation reports it and returns null.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.data.dao.tables.SurveyDocumentTable;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.survey.FieldResultSerializer;
import net.jalraro.eorder2.util.Utils;

public class SurveyDocumentCursorWrapper extends CustomCursorWrapper implements SurveyDocumentTable{

  private final int iDocumentId;
  private final int iSalesPointId;
  private final int iForm;
  private final int iAnswers;
  private final int iState;
  private final int iDivisionId;
  private final int iLocation;
  private final int iCreated;
  private final int iVisitId;
  private final int iErrorMessage;

  /**
   * Created on first use for each wrapper instance, not shared statically, and reused by every
   * later getFieldResults call on this wrapper.
   */
  private TypeReference<List<FieldResultSerializer>> formFieldResultTypeReference;

  public SurveyDocumentCursorWrapper(Cursor cursor) {
    super(cursor);

    iDocumentId = cursor.getColumnIndex("document_id");
    iSalesPointId = cursor.getColumnIndex("salespoint_id");
    iForm = cursor.getColumnIndex("form");
    iAnswers = cursor.getColumnIndex("answers");
    iState = cursor.getColumnIndex("document_state");
    iDivisionId = cursor.getColumnIndex("divisionid");
    iLocation = cursor.getColumnIndex("location");
    iCreated = cursor.getColumnIndex("created");
    iVisitId = cursor.getColumnIndex("visitid");
    iErrorMessage = cursor.getColumnIndex("errormessage");
  }

  public String getVisitId(){
    return getString(iVisitId);
  }

  public Date getCreated(){
    return getDateFromLong(iCreated);
  }

  public String getDocumentId() {
    return getString(iDocumentId);
  }

  public String getSalesPointId() {
    return getString(iSalesPointId);
  }

  public String getDivisionId(){
    return getString(iDivisionId);
  }

  /**
   * Parses the form column on every call. An IOException is reported, printed and rethrown
   * unchecked, so a bad row stops the caller instead of yielding null.
   */
  public Form getForm(){
    try {
      return Utils.getObjectMapper().readValue(getString(iForm), Form.class);
    } catch (IOException e) {
      CrashReporter.sendException(e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Works in two steps. First the answers JSON is read as a list of FieldResultSerializer; then
   * generateFieldResultsFromSerializers turns that list into a map keyed by Integer. Parse errors
   * are reported and rethrown unchecked, the same way as in getForm.
   */
  public Map<Integer, FieldResult> getFieldResults(){
    try {
      return FieldResultSerializer.generateFieldResultsFromSerializers(
          (List<FieldResultSerializer>)Utils.getObjectMapper().readValue(getString(iAnswers), getFormFieldResultTypeReference()));
    } catch (IOException e) {
      CrashReporter.sendException(e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * There is no null check here. A NULL state column makes Enum.valueOf throw
   * NullPointerException, and text that matches no Order.State constant throws
   * IllegalArgumentException.
   */
  public Order.State getState(){
    return Order.State.valueOf(getString(iState));
  }

  /**
   * Text that Utils.isStringEmpty reports as empty means no location and returns null before any
   * parsing. Malformed JSON is reported and also returns null, so callers must handle null in both
   * cases.
   */
  public SmartLocation getLocation(){
    String location = getString(iLocation);
    if(Utils.isStringEmpty(location))return null;
    try {
      return Utils.getObjectMapper().readValue(location, SmartLocation.class);
    } catch (IOException e) {
      CrashReporter.sendException(e);
      return null;
    }
  }

  public String getErrorMessage() {
    return getString(iErrorMessage);
  }

  private TypeReference<List<FieldResultSerializer>> getFormFieldResultTypeReference(){
    if(formFieldResultTypeReference == null){
      formFieldResultTypeReference = new TypeReference<List<FieldResultSerializer>>() { };
    }

    return formFieldResultTypeReference;
  }
}
