/*
 * Reads the team id, name and description as strings from the current cursor row. Column indices
 * are looked up once at construction, and a column missing from the query leaves its index at -1.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.TeamsTable;

public class TeamsCursorWrapper extends CustomCursorWrapper implements TeamsTable {

    private final int iTeamId, iName, iDescription;

    public TeamsCursorWrapper(Cursor cursor) {
        super(cursor);
        iTeamId = cursor.getColumnIndex("team_id");
        iName = cursor.getColumnIndex("name");
        iDescription = cursor.getColumnIndex("description");
    }

    public String getTeamId() {
        return getString(iTeamId);
    }

    public String getName() {
        return getString(iName);
    }

    public String getDescription() {
        return getString(iDescription);
    }

}
