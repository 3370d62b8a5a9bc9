/*
 * Reads tag rows from a Cursor through getters for the id, name, group, division, code, hidden
 * flag and color. Column indexes are looked up once by name in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.TagsTable;

public class TagsCursorWrapper extends CustomCursorWrapper implements TagsTable {

  /**
   * A shared separator string, exposed as a public constant for use by other classes.
   */
  public static final String LIST_DELIMITER = ":,:";

  private final int iTagId;
  private final int iName;
  private final int iGroup;
  private final int iDivisionId;
  private final int iCode;
  private final int iHidden;
  private final int iColor;

  public TagsCursorWrapper(Cursor cursor) {
    super(cursor);

    iTagId = cursor.getColumnIndex("tag_id");
    iName = cursor.getColumnIndex("name");
    // The column is group_name, and getGroup reads it.
    iGroup = cursor.getColumnIndex("group_name");
    iDivisionId = cursor.getColumnIndex("divisionid");
    iCode = cursor.getColumnIndex("code");
    iHidden = cursor.getColumnIndex("hidden");
    iColor = cursor.getColumnIndex("color");
  }

  public String getTagId(){
    return getString(iTagId);
  }

  public String getName(){
    return getString(iName);
  }

  public String getGroup(){
    return getString(iGroup);
  }

  public String getDivisionId(){
    return getString(iDivisionId);
  }

  public String getCode(){
    return getString(iCode);
  }

  /**
   * Despite the get prefix, this returns a boolean, decoded from the hidden column by the base
   * wrapper's getBoolean.
   */
  public boolean getHidden() {
    return getBoolean(iHidden);
  }

  public String getColor(){
    return getString(iColor);
  }
}
