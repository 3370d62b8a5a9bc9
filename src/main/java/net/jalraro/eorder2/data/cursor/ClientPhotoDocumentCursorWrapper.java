/*
 * Gives typed access to the stored rows of client photo documents, such as their state, sending
 * progress, error text and creation time. Each column index is resolved once in the constructor.
 * Every getter reads the row the cursor currently points at, so the caller must position the
 * cursor first.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.Date;

import net.jalraro.eorder2.data.dao.tables.ClientPhotoDocumentTable;
import net.jalraro.eorder2.entity.data.Order;

public class ClientPhotoDocumentCursorWrapper extends CustomCursorWrapper implements ClientPhotoDocumentTable {

    private final int iDocumentId;
    private final int iSalesPointId;
    private final int iPhotoMetaDataId;
    private final int iDocumentState;
    private final int iPhotoSent;
    private final int iPriceListId;
    private final int iLastSentImagePosition;
    private final int iErrorMessage;
    private final int iCreated;
    private final int iVisitId;


    public ClientPhotoDocumentCursorWrapper(Cursor cursor) {
        super(cursor);

        iDocumentId = cursor.getColumnIndex("document_id");
        iSalesPointId = cursor.getColumnIndex("salespoint_id");
        iPhotoMetaDataId = cursor.getColumnIndex("photo_metadata_id");
        iDocumentState = cursor.getColumnIndex("document_state");
        iPhotoSent = cursor.getColumnIndex("is_photo_sent");
        // This index reads the divisionid column, and getPriceListId returns that value.
        iPriceListId = cursor.getColumnIndex("divisionid");
        iLastSentImagePosition = cursor.getColumnIndex("last_sent_img_position");
        iErrorMessage = cursor.getColumnIndex("errormessage");
        iCreated = cursor.getColumnIndex("created");
        iVisitId = cursor.getColumnIndex("visitid");
    }

    public String getVisitId() {
        return getString(iVisitId);
    }

    public Date getCreated() {
        return getDateFromLong(iCreated);
    }

    public String getDocumentId() {
        return getString(iDocumentId);
    }
    public String getSalesPointId() {
        return getString(iSalesPointId);
    }
    public long getPhotoMetaDataId() {
        return getLong(iPhotoMetaDataId);
    }
    /**
     * A SQL NULL state gives null. Otherwise the text must be an exact Order.State constant name,
     * or valueOf throws IllegalArgumentException.
     */
    public Order.State getDocumentState() {
        if(!isNull(iDocumentState)) {
            return Order.State.valueOf(getString(iDocumentState));
        }
        else {
            return null;
        }
    }
    public boolean isPhotoSent() {
        return getBoolean(iPhotoSent);
    }
    public String getPriceListId() {
        return getString(iPriceListId);
    }
    public int getLastSentImagePosition() {
        return getInt(iLastSentImagePosition);
    }
    public String getErrorMessage() {
        return getString(iErrorMessage);
    }
}
