/*
 * Reads the task id, the sales point id and the JSON user column from a cursor, and reports
 * whether that user is marked as a special task creator.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.io.IOException;

import net.jalraro.eorder2.data.dao.tables.TaskTable;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

public class TaskSpecialUserSalePointCursorWrapper extends CustomCursorWrapper implements TaskTable {

    private final int iTaskId, iSalesPointId, iUser;

    public TaskSpecialUserSalePointCursorWrapper(Cursor cursor) {
        super(cursor);

        iTaskId = cursor.getColumnIndex("taskid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iUser = cursor.getColumnIndex("user");
    }

    public String getTaskId() {
        return getString(iTaskId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    /**
     * Parses the whole user JSON only to read isSpecialTaskCreator. An empty column and a parse
     * failure, which is reported to CrashReporter, both count as false, so a false result does not
     * tell these cases apart.
     */
    public boolean isSpecialTask() {
        String s = getString(iUser);
        if (Utils.isStringEmpty(s))
            return false;
        try {
            return Utils.getObjectMapper().readValue(s, User.class).isSpecialTaskCreator;
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return false;
        }
    }

}
