/*
 * Maps division-client rows by storing column indices by name at construction and converting the
 * current row's values on each call. Credit amounts come back as BigDecimal or null, and the
 * blocked and delayed flags are true only for stored values above zero.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.DivisionClientTable;

public class DivisionClientCursorWrapper extends CustomCursorWrapper implements DivisionClientTable {

    private final int iClientChannelId;
    private final int iClientId;
    private final int iDivisionId;
    private final int iCreditLimit;
    private final int iAvailableCredit;
    private final int iBlocked;
    private final int iDelayed;

    public DivisionClientCursorWrapper(Cursor cursor) {
        super(cursor);
        iClientChannelId = cursor.getColumnIndex("clientchannel_id");
        iClientId = cursor.getColumnIndex("client_id");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iCreditLimit = cursor.getColumnIndex("credit_limit");
        iAvailableCredit = cursor.getColumnIndex("availablecredit");
        iBlocked = cursor.getColumnIndex("blocked");
        iDelayed = cursor.getColumnIndex("delayed");
    }

    public long getClientChannelId() {
        return getLong(iClientChannelId);
    }

    public String getClientId() {
        return getString(iClientId);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public BigDecimal getCreditLimit() {
        // Empty or NULL credit text gives null rather than zero, so callers must check before
        // doing arithmetic.
        return getBigDecimal(iCreditLimit);
    }

    public BigDecimal getAvailableCredit() {
        // Uses the same BigDecimal parsing as the credit limit: the column text is parsed, and
        // empty text or NULL gives null.
        return getBigDecimal(iAvailableCredit);
    }

    public boolean isBlocked() {
        return getBoolean(iBlocked);
    }

    public boolean isDelayed() {
        return getBoolean(iDelayed);
    }
}
