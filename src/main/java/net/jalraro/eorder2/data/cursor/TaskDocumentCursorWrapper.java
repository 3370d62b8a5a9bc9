/*
 * Reads stored task documents from a cursor, with column indices resolved once in the constructor
 * and each getter reading the current row. The task column holds a JSON TaskModel, state holds the
 * name of an Order.State constant, and imglocations holds a JSON list of ImageLocation. All three
 * are converted on every call, and JSON parse errors are sent to CrashReporter instead of being
 * thrown.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.TaskDocumentTable;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class TaskDocumentCursorWrapper extends CustomCursorWrapper implements TaskDocumentTable {

    /**
     * This type token decodes the imglocations JSON into a List<ImageLocation>. It is
     * package-private and built for each wrapper instance.
     */
    TypeReference<List<ImageLocation>> imgRef = new TypeReference<List<ImageLocation>>() {
    };
    private final int iTaskId, iTask, iState, imgLocations, iLastModifiedDate, iSalesPointId, iErrorMessage;

    public TaskDocumentCursorWrapper(Cursor cursor) {
        super(cursor);

        iTaskId = cursor.getColumnIndex("taskid");
        iTask = cursor.getColumnIndex("task");
        iState = cursor.getColumnIndex("state");
        imgLocations = cursor.getColumnIndex("imglocations");
        iLastModifiedDate = cursor.getColumnIndex("lastmodifieddate");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iErrorMessage = cursor.getColumnIndex("errormessage");
    }

    public String getTaskId() {
        return getString(iTaskId);
    }

    /**
     * Any IOException from parsing is reported and null is returned, so callers must handle a null
     * TaskModel.
     */
    public TaskModel getTaskModel() {
        String task = getString(iTask);
        try {
            return Utils.getObjectMapper().readValue(task, TaskModel.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * An empty column gives null. Otherwise the text must match an Order.State constant name
     * exactly, because valueOf throws IllegalArgumentException for any other name.
     */
    public Order.State getState() {
        String s = getString(iState);
        if (Utils.isStringEmpty(s))
            return null;
        return Order.State.valueOf(s);
    }

    /**
     * Both an empty column and unreadable JSON end as a new empty list, and an unreadable value is
     * reported first.
     */
    public List<ImageLocation> getImageLocations() {
        String s = getString(imgLocations);
        if (Utils.isStringEmpty(s))
            return new ArrayList<>(0);
        try {
            return Utils.getObjectMapper().readValue(s, imgRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public Date getLastModifiedDate() {
        return getDateFromLong(iLastModifiedDate);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public String getErrorMessage() {
        return getString(iErrorMessage);
    }

}
