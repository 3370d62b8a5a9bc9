/*
 * Reads stored task result documents from a cursor. Each row carries a serialized TaskResult, its
 * sales point, an Order.State name, a last-modified time, a JSON SmartLocation and a JSON list of
 * image locations. Indices are found once in the constructor, and getters read the current row,
 * parsing JSON columns with the shared object mapper on every call and reporting parse failures to
 * CrashReporter.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.TaskResultDocumentTable;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class TaskResultDocumentCursorWrapper extends CustomCursorWrapper implements TaskResultDocumentTable {


    /**
     * This type token decodes the imagelocations column and is built once for each wrapper.
     */
    private final TypeReference<List<ImageLocation>> imgLocRef = new TypeReference<List<ImageLocation>>() {
    };
    private final int iTaskResultId, iTaskResult, iSalesPointId, iState, iLastModified, iLocation, iImageLocations, iErrorMessage;

    public TaskResultDocumentCursorWrapper(Cursor cursor) {
        super(cursor);

        iTaskResultId = cursor.getColumnIndex("taskresultid");
        iTaskResult = cursor.getColumnIndex("taskresult");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iState = cursor.getColumnIndex("state");
        iLastModified = cursor.getColumnIndex("lastmodified");
        iLocation = cursor.getColumnIndex("location");
        iImageLocations = cursor.getColumnIndex("imagelocations");
        iErrorMessage = cursor.getColumnIndex("errormessage");
    }

    public String getTaskResultId() {
        return getString(iTaskResultId);
    }

    /**
     * An empty column gives null, and so does an IOException while parsing, which is reported
     * first.
     */
    public TaskResult getTaskResult() {
        String s = getString(iTaskResult);
        if (Utils.isStringEmpty(s))
            return null;
        try {
            return Utils.getObjectMapper().readValue(s, TaskResult.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    /**
     * No empty check precedes valueOf, so the column must hold an exact Order.State name. A null
     * string makes valueOf throw NullPointerException, and an unknown name makes it throw
     * IllegalArgumentException.
     */
    public Order.State getState() {
        return Order.State.valueOf(getString(iState));
    }

    public Date getLastModified() {
        return getDateFromLong(iLastModified);
    }

    /**
     * Follows the same rule as getTaskResult: an empty or unreadable location JSON gives null.
     */
    public SmartLocation getLocation() {
        String s = getString(iLocation);
        if (Utils.isStringEmpty(s))
            return null;
        try {
            return Utils.getObjectMapper().readValue(s, SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * Empty or unreadable image-location JSON gives a new empty list rather than null.
     */
    public List<ImageLocation> getImageLocations() {
        String imageLocations = getString(iImageLocations);
        if (Utils.isStringEmpty(imageLocations))
            return new ArrayList<>(0);
        try {
            return Utils.getObjectMapper().readValue(imageLocations, imgLocRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public String getErrorMessage() {
        return getString(iErrorMessage);
    }

}
