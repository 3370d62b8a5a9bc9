/*
 * Turns history photo rows from a Cursor into HistoryPhoto objects. The constructor resolves
 * column indexes once. getHistoryPhoto then reads the fields of the current row through the
 * single-column getters, decoding the JSON header and converting the updated value with the
 * inherited getDateFromLong helper. Each call builds a new object, so the cursor is moved between
 * calls to map many rows.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.HistoryPhotoTable;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class HistoryPhotoCursorWrapper extends CustomCursorWrapper implements HistoryPhotoTable {
    private final int iHistoryPhotoId;

    private final int iObjectId;

    private final int iKind;

    private final int iPosition;

    private final int iPhotoUrl;

    private final int iUserId;

    private final int iSalesPointId;

    private final int iDivisionId;

    private final int iHeader;

    private final int iUpdated;

    public HistoryPhotoCursorWrapper(Cursor cursor) {
        super(cursor);
        iHistoryPhotoId = cursor.getColumnIndex("historyphotoid");
        iObjectId = cursor.getColumnIndex("objectid");
        iKind = cursor.getColumnIndex("kind");
        iPosition = cursor.getColumnIndex("position");
        iPhotoUrl = cursor.getColumnIndex("photourl");
        iUserId = cursor.getColumnIndex("userid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iHeader = cursor.getColumnIndex("header");
        iUpdated = cursor.getColumnIndex("updated");
    }

    public String getHistoryPhotoId() {
        return getString(iHistoryPhotoId);
    }

    public String getObjectId() {
        return getString(iObjectId);
    }

    public String getKind() {
        return getString(iKind);
    }

    /**
     * Overrides Cursor.getPosition, so callers, getHistoryPhoto included, get the position column
     * value rather than the cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }

    public String getPhotoUrl() {
        return getString(iPhotoUrl);
    }

    public String getUserId() {
        return getString(iUserId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    /**
     * Returns null when the header text is empty; otherwise it decodes the JSON text into a
     * HistoryPhoto.Header.
     */
    public HistoryPhoto.Header getHeader() {
        String s = getString(iHeader);

        if (StringUtils.isEmpty(s))
            return null;

        return JsonUtils.decode(s, HistoryPhoto.Header.class);
    }

    public Date getUpdated() {
        return getDateFromLong(iUpdated);
    }

    /**
     * Copies nine columns into a fresh HistoryPhoto. The history photo id column has its own
     * getter and is not set here.
     */
    public HistoryPhoto getHistoryPhoto() {
        HistoryPhoto historyPhoto = new HistoryPhoto();
        historyPhoto.objectId = getObjectId();
        historyPhoto.kind = getKind();
        historyPhoto.position = getPosition();
        historyPhoto.photoUrl = getPhotoUrl();
        historyPhoto.userId = getUserId();
        historyPhoto.salesPointId = getSalesPointId();
        historyPhoto.divisionId = getDivisionId();
        historyPhoto.header = getHeader();
        historyPhoto.updated = getUpdated();

        return historyPhoto;
    }
}
