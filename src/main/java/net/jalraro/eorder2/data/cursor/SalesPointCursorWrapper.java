/*
 * Turns sales-point rows from a Cursor into field getters and a SalesPoint entity. Besides plain
 * string columns, it decodes the visits JSON through the VisitsManager singleton, builds a
 * SmartLocation from the latitude and longitude columns, and exposes six task and reminder flags.
 * getSalesPoint gathers the id, address, contact, chain, level and location fields of the current
 * row. Visits and the flags are read only through their own getters. Column indexes are looked up
 * once, by name, in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.List;

import net.jalraro.eorder2.data.dao.tables.SalesPointTable;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Visits;
import net.jalraro.eorder2.util.VisitsManager;

public class SalesPointCursorWrapper extends CustomCursorWrapper implements SalesPointTable {

  /**
   * Positions are found once per wrapper. A name the query did not select gives -1, as
   * getColumnIndex reports.
   */
  private final int iSalesPointId;
  private final int iClientId;
  private final int iRegion;
  private final int iCity;
  private final int iAddress;
  private final int iContactPerson;
  private final int iPhone;
  private final int iVisits;
  private final int iShopChain;
  private final int iEmail;
  private final int iShopLevel;
  private final int iLatitude;
  private final int iLongitude;
  private final int iHasReminders;
  private final int iHasTasks;
  private final int iHasTaskResults;
  private final int iHasPublicTasks;
  private final int iHasSpecialTasks;
  private final int iHasExpiringTasks;

  public SalesPointCursorWrapper(Cursor cursor) {
    super(cursor);

    iSalesPointId = cursor.getColumnIndex("salespoint_id");
    iClientId = cursor.getColumnIndex("client_id");
    iRegion = cursor.getColumnIndex("region");
    iCity = cursor.getColumnIndex("city");
    iAddress = cursor.getColumnIndex("address");
    iContactPerson = cursor.getColumnIndex("contactperson");
    iPhone = cursor.getColumnIndex("phone");
    // The visits column holds JSON text. getVisitsJson reads it raw and getVisits decodes it.
    iVisits = cursor.getColumnIndex("visits_json");
    iShopChain = cursor.getColumnIndex("shopchain");
    iEmail = cursor.getColumnIndex("email");
    iShopLevel = cursor.getColumnIndex("shoplevel");
    iLatitude = cursor.getColumnIndex("latitude");
    iLongitude = cursor.getColumnIndex("longitude");
    // The flag column names are lower case with no underscores, unlike salespoint_id or
    // visits_json above. Each string must match the query's column name exactly.
    iHasReminders = cursor.getColumnIndex("hasreminders");
    iHasTasks = cursor.getColumnIndex("hastasks");
    iHasTaskResults = cursor.getColumnIndex("hastaskresults");
    iHasPublicTasks = cursor.getColumnIndex("haspublictasks");
    iHasSpecialTasks = cursor.getColumnIndex("hasspecialtasks");
    iHasExpiringTasks = cursor.getColumnIndex("hasexpiringtasks");
  }

  /**
   * Each has-getter returns the base wrapper's getBoolean for its column. None of these flags is
   * copied by getSalesPoint.
   */
  public boolean hasExpiringTasks(){
    return getBoolean(iHasExpiringTasks);
  }

  public boolean hasSpecialTasks(){
    return getBoolean(iHasSpecialTasks);
  }

  public boolean hasPublicTasks(){
    return getBoolean(iHasPublicTasks);
  }

  public boolean hasReminders(){
    return getBoolean(iHasReminders);
  }

  public boolean hasTasks(){
    return getBoolean(iHasTasks);
  }

  public boolean hasTaskResults(){
    return getBoolean(iHasTaskResults);
  }

  public String getSalesPointId(){
    return getString(iSalesPointId);
  }

  public String getClientId(){
    return getString(iClientId);
  }

  public String getRegion(){
    return getString(iRegion);
  }

  public String getCity(){
    return getString(iCity);
  }

  public String getAddress(){
    return getString(iAddress);
  }

  public String getContactPerson(){
    return getString(iContactPerson);
  }

  public String getPhone(){
    return getString(iPhone);
  }

  public String getVisitsJson()
  {
    return getString(iVisits);
  }

  /**
   * Decodes on every call by handing the raw column text to
   * VisitsManager.makeVizitsFromJsonObject. If the list is needed more than once for the same row,
   * keep the result instead of calling again.
   */
  public List<Visits> getVisits()
  {
    return VisitsManager.getInstance().makeVizitsFromJsonObject(getString(iVisits));
  }

  public String getShopChain(){
    return getString(iShopChain);
  }

  public String getEmail(){
    return getString(iEmail);
  }

  public String getShopLevel(){
    return getString(iShopLevel);
  }

  public double getLongitude(){
    return getDouble(iLongitude);
  }

  public double getLatitude(){
    return getDouble(iLatitude);
  }

  /**
   * A location exists unless both coordinates are exactly zero. For example, lat 0.0 with lon 0.0
   * returns null, while lat 0.0 with lon 30.5 still returns a SmartLocation.
   */
  public SmartLocation getLocation(){
    double lat = getLatitude();
    double lon = getLongitude();
    if(lat == 0 && lon == 0)return null;

    return new SmartLocation(lat, lon);
  }

  /**
   * Returns a new SalesPoint from the current row. Visits and the task flags are left out, so a
   * caller that needs them must read them from this wrapper before moving the cursor.
   */
  public SalesPoint getSalesPoint()
  {
    SalesPoint salesPoint = new SalesPoint();
    salesPoint.setSalesPointId(getSalesPointId());
    salesPoint.setClientId(getClientId());
    salesPoint.setRegion(getRegion());
    salesPoint.setCity(getCity());
    salesPoint.setAddress(getAddress());
    salesPoint.setContactPerson(getContactPerson());
    salesPoint.setPhone(getPhone());
    salesPoint.setShopChain(getShopChain());
    salesPoint.setEmail(getEmail());
    salesPoint.setShopLevel(getShopLevel());
    salesPoint.setLocation(getLocation());
    return salesPoint;
  }
}
