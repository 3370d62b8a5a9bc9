/*
 * Reads task result rows from a cursor. Column positions are looked up once by name in the
 * constructor, and each getter reads the cursor's current row. The user, tags, image URL and
 * value-item columns hold JSON: the user becomes a User, tags and image URLs become string lists
 * through the per-instance stringRef token, and value items are decoded with JsonUtils into
 * TaskResultValue objects. An empty JSON column gives null for the user and an empty list for each
 * collection.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.TaskResultTable;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskResultCursorWrapper extends CustomCursorWrapper implements TaskResultTable {

    /**
     * This type token keeps List<TaskResult.TaskResultValue> at runtime so the valueitems column
     * can be decoded.
     */
    public static final TypeReference<List<TaskResult.TaskResultValue>> TYPE_REF_LIST_OF_TASK_RESULT_VALUES = new TypeReference<List<TaskResult.TaskResultValue>>() {
    };
    /**
     * iValues points at the column named valueitems. The column named value is separate and is
     * read as a plain string through iValue by getValue.
     */
    private final int iTaskResultId,
            iTaskId,
            iUserId,
            iSalesPointId,
            iTags,
            iComment,
            iImageUrls,
            iValue,
            iClosed,
            iUpdated,
            iUser,
            iCreated,
            iVisitId,
            iValues;
    /**
     * getTags and getImageUrls share this token to parse JSON string arrays. As an instance field,
     * it is built once for each wrapper.
     */
    private final TypeReference<List<String>> stringRef = new TypeReference<List<String>>() {
    };

    public TaskResultCursorWrapper(Cursor cursor) {
        super(cursor);
        iTaskResultId = cursor.getColumnIndex("taskresultid");
        iTaskId = cursor.getColumnIndex("taskid");
        iUserId = cursor.getColumnIndex("userid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iTags = cursor.getColumnIndex("tags");
        iComment = cursor.getColumnIndex("comment");
        iImageUrls = cursor.getColumnIndex("imgurls");
        iValue = cursor.getColumnIndex("value");
        iClosed = cursor.getColumnIndex("closed");
        iUpdated = cursor.getColumnIndex("updated");
        iUser = cursor.getColumnIndex("user");
        iCreated = cursor.getColumnIndex("created");
        iVisitId = cursor.getColumnIndex("visitid");
        iValues = cursor.getColumnIndex("valueitems");
    }

    public String getVisitId() {
        return getString(iVisitId);
    }

    public Date getCreated() {
        return getDateFromLong(iCreated);
    }

    /**
     * An empty column gives null without parsing. An unreadable value is reported to CrashReporter
     * and also gives null.
     */
    public User getUser() {
        String s = getString(iUser);
        if (Utils.isStringEmpty(s))
            return null;
        try {
            return Utils.getObjectMapper().readValue(s, User.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * An empty column short-circuits to an empty list. Otherwise the decode result is returned as
     * is, with no null check after it.
     */
    public List<TaskResult.TaskResultValue> getValues() {
        String s = getString(iValues);
        if (Utils.isStringEmpty(s))
            return new ArrayList<>(0);
        return JsonUtils.decode(s, TYPE_REF_LIST_OF_TASK_RESULT_VALUES);
    }

    public String getTaskResultId() {
        return getString(iTaskResultId);
    }

    public String getTaskId() {
        return getString(iTaskId);
    }

    public int getUserId() {
        return getInt(iUserId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    /**
     * Both an empty column and an unparseable one end as a new empty list, and the parse error is
     * reported first. getImageUrls follows the same pattern.
     */
    public List<String> getTags() {
        String tags = getString(iTags);
        if (Utils.isStringEmpty(tags))
            return new ArrayList<>(0);
        try {
            return Utils.getObjectMapper().readValue(tags, stringRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public String getComment() {
        return getString(iComment);
    }

    public List<String> getImageUrls() {
        String s = getString(iImageUrls);
        if (Utils.isStringEmpty(s))
            return new ArrayList<>(0);
        try {
            return Utils.getObjectMapper().readValue(s, stringRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public String getValue() {
        return getString(iValue);
    }

    /**
     * This overrides Cursor.isClosed. On this wrapper it returns the row's closed column, not
     * whether the cursor has been closed.
     */
    @Override
    public boolean isClosed() {
        return getBoolean(iClosed);
    }

    public Date getUpdated() {
        return getDateFromLong(iUpdated);
    }
}
