/*
 * Reads KPI heading rows, storing each column position by name in the constructor and converting
 * the current row's values on each getter call. The flag columns go through the base class integer
 * test, where only values above zero count as true.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.CustomKpiHeadTable;

public class CustomKpiHeadCursorWrapper extends CustomCursorWrapper implements CustomKpiHeadTable {

    private final int iKpiType;
    private final int iName;
    private final int iFunction;
    private final int iTolerancePercent;
    private final int iForDashboard;
    private final int iForSalesPoint;
    private final int iIsBold;
    private final int iIsInversed;
    private final int iPosition;
    private final int iColor;
    private final int iUseTextValue;

    public CustomKpiHeadCursorWrapper(Cursor cursor) {
        super(cursor);
        iKpiType = cursor.getColumnIndex("kpitype");
        iName = cursor.getColumnIndex("name");
        iFunction = cursor.getColumnIndex("function");
        iTolerancePercent = cursor.getColumnIndex("tolerancepercent");
        iForDashboard = cursor.getColumnIndex("fordashboard");
        iForSalesPoint = cursor.getColumnIndex("forsalespoint");
        iIsBold = cursor.getColumnIndex("isbold");
        iIsInversed = cursor.getColumnIndex("isinversed");
        iPosition = cursor.getColumnIndex("position");
        iColor = cursor.getColumnIndex("color");
        iUseTextValue = cursor.getColumnIndex("usetextvalue");
    }

    public String getColor() {
        return getString(iColor);
    }

    public boolean isUseTextValue() {
        // getBoolean returns a boxed Boolean that is unboxed here; it is built from a comparison,
        // so it is never null.
        return getBoolean(iUseTextValue);
    }

    public String getKpiType() {
        return getString(iKpiType);
    }

    public String getName() {
        return getString(iName);
    }

    public String getFunction() {
        return getString(iFunction);
    }

    public int getTolerancePercent() {
        return getInt(iTolerancePercent);
    }

    public boolean isForDashboard() {
        return getBoolean(iForDashboard);
    }

    public boolean isForSalesPoint() {
        return getBoolean(iForSalesPoint);
    }

    public boolean isBold() {
        return getBoolean(iIsBold);
    }

    public boolean isInversed() {
        return getBoolean(iIsInversed);
    }

    /**
     * Overrides Cursor.getPosition, so on this wrapper it returns the position column of the
     * current row instead of the cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }
}
