/*
 * Reads document rows of several kinds into typed values: the constructor stores the index of each
 * named column, and each getter converts the current row's value. Plain fields use the base class
 * readers and enum columns go through valueOf. The tag column is split on a multi-character
 * separator. The user, supervisor and image-location columns hold JSON parsed with the shared
 * object mapper. JSON parse failures go to CrashReporter and become null instead of an exception
 * reaching the caller.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.dao.tables.DocumentDetailsTable;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

public class DocumentDetailsCursorWrapper extends CustomCursorWrapper implements DocumentDetailsTable {

    private final int iDocumentId;
    private final int iUserId;
    private final int iSalesPointId;
    private final int iDocumentType;
    private final int iDocumentState;
    private final int iLastModifiedDate;
    private final int iSalesPointAddress;
    private final int iClientName;
    private final int iDeliveryDate;
    private final int iSku;
    private final int iTotalSum;
    private final int iComment;
    private final int iTags;
    private final int iDivisionId;
    private final int iImgLocations;
    private final int iPinned;
    private final int iTitle;
    private final int iClosed;
    private final int iListed;
    private final int iTaskUserId;
    private final int iDescription;
    private final int iValue;
    private final int iRequesterUser;
    private final int iCompleterUser;
    private final int iSupervisors;
    private final int iSource;

    public DocumentDetailsCursorWrapper(Cursor cursor) {
        super(cursor);
        // Columns missing from the query get index -1 from getColumnIndex, so call only the
        // getters whose columns the query selected.
        iDocumentId = cursor.getColumnIndex("document_id");
        iUserId = cursor.getColumnIndex("userid");
        iSalesPointId = cursor.getColumnIndex("salespoint_id");
        iDocumentType = cursor.getColumnIndex("document_type");
        iDocumentState = cursor.getColumnIndex("document_state");
        iLastModifiedDate = cursor.getColumnIndex("last_modified_date");
        iSalesPointAddress = cursor.getColumnIndex("sp_address");
        iClientName = cursor.getColumnIndex("client_name");
        iDeliveryDate = cursor.getColumnIndex("delivery_date");
        iSku = cursor.getColumnIndex("sku");
        iTotalSum = cursor.getColumnIndex("total_sum");
        iComment = cursor.getColumnIndex("comment");
        iTags = cursor.getColumnIndex("tags");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iImgLocations = cursor.getColumnIndex("img_locations");
        iPinned = cursor.getColumnIndex("pinned");
        iTitle = cursor.getColumnIndex("title");
        iClosed = cursor.getColumnIndex("closed");
        iListed = cursor.getColumnIndex("listed");
        iTaskUserId = cursor.getColumnIndex("taskuserid");
        iDescription = cursor.getColumnIndex("description");
        iValue = cursor.getColumnIndex("value");
        iRequesterUser = cursor.getColumnIndex("requesteruser");
        iCompleterUser = cursor.getColumnIndex("completeruser");
        iSupervisors = cursor.getColumnIndex("supervisors");
        iSource = cursor.getColumnIndex("source");
    }

    public User getRequesterUser(){
        String requesterUserString = getString(iRequesterUser);
        // Text that Utils.isStringEmpty rejects yields null without calling the mapper.
        if(Utils.isStringEmpty(requesterUserString)){
            return null;
        }
        User requesterUser = null;
        try {
            requesterUser = Utils.getObjectMapper().readValue(requesterUserString, User.class);
        } catch (IOException e) {
            // Malformed user JSON is reported, and the method then returns the variable, which is
            // still null.
            CrashReporter.sendException(e);
        }
        return requesterUser;
    }

    public User getCompleterUser(){
        // Applies the same empty check and JSON parsing to the completer column as
        // getRequesterUser applies to the requester column.
        String completerUserString = getString(iCompleterUser);
        if(Utils.isStringEmpty(completerUserString)){
            return null;
        }
        User completerUser = null;
        try {
            completerUser = Utils.getObjectMapper().readValue(completerUserString, User.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
        return completerUser;
    }

    public String getDescription() {
        return getString(iDescription);
    }

    public String getValue() {
        return getString(iValue);
    }

    public String getDocumentId() {
        return getString(iDocumentId);
    }

    public String getUserId() {
        return getString(iUserId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public DocumentType getDocumentType() {
        if (!isNull(iDocumentType)) {
            // valueOf needs the exact enum constant name, so any other text, including empty text,
            // throws IllegalArgumentException; only SQL NULL returns null.
            return DocumentType.valueOf(getString(iDocumentType));
        } else {
            return null;
        }
    }

    public Order.State getDocumentState() {
        if (!isNull(iDocumentState)) {
            // Same rule as the document type: NULL gives null, and unknown text throws
            // IllegalArgumentException.
            return Order.State.valueOf(getString(iDocumentState));
        } else {
            return null;
        }
    }

    public Date getLastModifiedDate() {
        // The base reader converts epoch milliseconds; NULL gives null.
        return getDateFromLong(iLastModifiedDate);
    }

    public String getSalesPointAddress() {
        return getString(iSalesPointAddress);
    }

    public String getClientName() {
        return getString(iClientName);
    }

    public Date getDeliveryDate() {
        return getDateFromLong(iDeliveryDate);
    }

    public int getSku() {
        return getInt(iSku);
    }

    public BigDecimal getTotalSum() {
        // NULL or empty text gives null, not zero.
        return getBigDecimal(iTotalSum);
    }

    public String getComment() {
        return getString(iComment);
    }

    public List<String> getTags() {
        // Tags are stored as one string joined by :,: rather than by a comma, so a plain comma
        // inside a tag is kept: a:,:b, c gives [a, b, c] as two tags, a and "b, c". A NULL column
        // gives an empty list.
        return getListFromArrayColumn(iTags, ":,:");
    }

    public List<ImageLocation> getImageLocations() {
        String s = getString(iImgLocations);
        // Only SQL NULL returns early here. An empty string still reaches the mapper, which throws
        // an IOException that is reported, and the result is null.
        if(s == null){
            return null;
        }
        List<ImageLocation> imageLocations = null;
        try {
            imageLocations = Utils.getObjectMapper().readValue(s, imageLocationsRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
        return imageLocations;
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public boolean isPinned() {
        return getBoolean(iPinned);
    }

    /**
     * Overrides Cursor.isClosed, so on this wrapper it reports the closed column of the current
     * row, not whether the cursor itself has been closed.
     */
    @Override
    public boolean isClosed() {
        return getBoolean(iClosed);
    }

    public boolean isListed() {
        return getBoolean(iListed);
    }

    public String getTitle() {
        return getString(iTitle);
    }

    public int getTaskUserId() {
        return getInt(iTaskUserId);
    }

    public List<String> getSupervisors() {
        String supervisorsString = getString(iSupervisors);
        // The column is parsed as a JSON array of strings through stringRef; empty text gives
        // null, and parse failures are reported and also give null.
        if(Utils.isStringEmpty(supervisorsString)){
            return null;
        }
        List<String> supervisors = null;
        try {
            supervisors = Utils.getObjectMapper().readValue(supervisorsString, stringRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
        return supervisors;
    }

    public String getSource() {
        return getString(iSource);
    }

    /**
     * The type references are built once per class and reused; the anonymous subclass is what
     * keeps the generic element type that Jackson needs for the list.
     */
    private static final TypeReference<ArrayList<ImageLocation>> imageLocationsRef = new TypeReference<ArrayList<ImageLocation>>() {};
    private static final TypeReference<ArrayList<String>> stringRef = new TypeReference<ArrayList<String>>() {};
}
