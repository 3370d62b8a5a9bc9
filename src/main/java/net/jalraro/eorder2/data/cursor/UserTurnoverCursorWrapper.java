/*
 * Reads turnover rows from a cursor. The division and channel ids come back as strings, the date
 * and update time as Dates built from stored long values, and both turnover amounts, with and
 * without VAT, as BigDecimal through the inherited getBigDecimal. Column indices are resolved once
 * in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.UserTurnoverTable;

public class UserTurnoverCursorWrapper extends CustomCursorWrapper implements UserTurnoverTable {

    private final int iDivisionId,
            iChannelId,
            iDate,
            iTurnover,
            iTurnoverWithoutVat,
            iUpdated;

    public UserTurnoverCursorWrapper(Cursor cursor) {
        super(cursor);
        iDivisionId = cursor.getColumnIndex("divisionid");
        iChannelId = cursor.getColumnIndex("channelid");
        iDate = cursor.getColumnIndex("date");
        iTurnover = cursor.getColumnIndex("turnover");
        iTurnoverWithoutVat = cursor.getColumnIndex("turnoverwithoutvat");
        iUpdated = cursor.getColumnIndex("updated");
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public String getChannelId() {
        return getString(iChannelId);
    }

    public Date getDate() {
        return getDateFromLong(iDate);
    }

    public Date getUpdated() {
        return getDateFromLong(iUpdated);
    }

    /**
     * The amount is a BigDecimal, so two values that differ only in scale, such as 1.0 and 1.00,
     * are unequal under equals but equal under compareTo.
     */
    public BigDecimal getTurnover() {
        return getBigDecimal(iTurnover);
    }

    public BigDecimal getTurnoverWithoutVat() {
        return getBigDecimal(iTurnoverWithoutVat);
    }

}
