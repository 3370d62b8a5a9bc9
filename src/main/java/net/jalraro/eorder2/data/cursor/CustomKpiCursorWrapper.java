/*
 * Reads KPI rows by looking up each column position by name once, when the cursor is wrapped. Each
 * getter then converts the value in the cursor's current row through the base class readers, so
 * callers move the cursor before calling them.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.CustomKpiTable;

public class CustomKpiCursorWrapper extends CustomCursorWrapper implements CustomKpiTable {

    private final int iDivisionId;
    private final int iSalesPointId;
    private final int iKpiType;
    private final int iPeriodType;
    private final int iPeriodStart;
    private final int iValue;
    private final int iTextValue;

    public CustomKpiCursorWrapper(Cursor cursor) {
        super(cursor);
        // A column absent from the query yields -1 here, so the matching getter is usable only
        // when the query selects that column.
        iDivisionId = cursor.getColumnIndex("divisionid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iKpiType = cursor.getColumnIndex("kpitype");
        iPeriodType = cursor.getColumnIndex("periodtype");
        iPeriodStart = cursor.getColumnIndex("periodstart");
        iValue = cursor.getColumnIndex("value");
        iTextValue = cursor.getColumnIndex("textvalue");
    }

    public String getTextValue() {
        return getString(iTextValue);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public String getKpiType() {
        return getString(iKpiType);
    }

    public int getPeriodType() {
        return getInt(iPeriodType);
    }

    public Date getPeriodStart() {
        // Stored as epoch milliseconds; NULL gives null.
        return getDateFromLong(iPeriodStart);
    }

    public BigDecimal getValue() {
        // Parsed from the column's text; NULL or empty text gives null.
        return getBigDecimal(iValue);
    }
}
