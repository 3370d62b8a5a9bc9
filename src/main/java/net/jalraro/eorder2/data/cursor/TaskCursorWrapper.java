/*
 * Reads task rows from an Android Cursor. The constructor looks up every column index once by
 * name, and each getter then reads the cursor's current row through those indices, so callers
 * position the cursor with the usual Cursor methods before calling getters. Plain columns go
 * through the inherited typed readers. List columns hold JSON text that JsonUtils decodes on each
 * call, and the user column is parsed into a User with the shared object mapper. Nothing is
 * cached, so every getter call parses its column again.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.TaskTable;
import net.jalraro.eorder2.entity.data.TaskField;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskCursorWrapper extends CustomCursorWrapper implements TaskTable {

    /**
     * The anonymous subclass keeps the generic type List<TaskField> at runtime, which Jackson
     * needs to decode the fields column. It is created once for the class.
     */
    public static final TypeReference<List<TaskField>> TYPE_REF_LIST_OF_TASK_FIELDS = new TypeReference<List<TaskField>>() {
    };

    /**
     * Column indices are resolved once in the constructor. Cursor.getColumnIndex gives -1 for a
     * column the query did not select, and that -1 is then what the getters below pass to the
     * readers.
     */
    private final int iTaskId,
            iTitle,
            iDescription,
            iUserId,
            iDivisionId,
            iImgUrls,
            iMandatoryResults,
            iPrivate,
            iClosed,
            iCreated,
            iUpdated,
            iMultiple,
            iUser,
            iTags,
            iValidFrom,
            iValidTo,
            iPossibleValues,
            iOncePerSalesPoint,
            iOncePerAgent,
            iCompletedSalesPointIds,
            iCompletedUserIds,
            iMandatory,
            iMultiplePossibleValues,
            iFields;

    /**
     * The lookup is by exact lowercase column name, so the query that produced the cursor must
     * select columns under these names. Resolving them here means each getter avoids a name search
     * per call.
     */
    public TaskCursorWrapper(Cursor cursor) {
        super(cursor);
        iTaskId = cursor.getColumnIndex("taskid");
        iTitle = cursor.getColumnIndex("title");
        iDescription = cursor.getColumnIndex("description");
        iUserId = cursor.getColumnIndex("userid");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iImgUrls = cursor.getColumnIndex("imgurls");
        iMandatoryResults = cursor.getColumnIndex("mandatoryresults");
        iPrivate = cursor.getColumnIndex("isprivate");
        iClosed = cursor.getColumnIndex("isclosed");
        iCreated = cursor.getColumnIndex("created");
        iUpdated = cursor.getColumnIndex("updated");
        iMultiple = cursor.getColumnIndex("multiple");
        iUser = cursor.getColumnIndex("user");
        iTags = cursor.getColumnIndex("tags");
        iValidFrom = cursor.getColumnIndex("validfrom");
        iValidTo = cursor.getColumnIndex("validto");
        iPossibleValues = cursor.getColumnIndex("possiblevalues");
        iOncePerSalesPoint = cursor.getColumnIndex("oncepersalespoint");
        iOncePerAgent = cursor.getColumnIndex("onceperagent");
        iCompletedSalesPointIds = cursor.getColumnIndex("completedsalespointids");
        iCompletedUserIds = cursor.getColumnIndex("completeduserids");
        iMandatory = cursor.getColumnIndex("mandatory");
        iMultiplePossibleValues = cursor.getColumnIndex("multiplepossiblevalues");
        iFields = cursor.getColumnIndex("fields");
    }

    public boolean isMultiplePossibleValues() {
        return getBoolean(iMultiplePossibleValues);
    }

    public boolean isMandatory() {
        return getBoolean(iMandatory);
    }

    /**
     * When decode yields null, the caller gets a new empty list, so the result is never null.
     * getCompletedUserIds, getPossibleValues, getImageUrls and getMandatoryResults follow the same
     * rule.
     */
    public List<String> getCompletedSalesPointIds() {
        List<String> l = JsonUtils.decode(getString(iCompletedSalesPointIds), JsonUtils.TYPE_REF_LIST_OF_STRING);
        return l == null ? new ArrayList<>(0) : l;
    }

    public List<String> getCompletedUserIds() {
        List<String> l = JsonUtils.decode(getString(iCompletedUserIds), JsonUtils.TYPE_REF_LIST_OF_STRING);
        return l == null ? new ArrayList<>(0) : l;
    }

    public List<String> getPossibleValues() {
        List<String> l = JsonUtils.decode(getString(iPossibleValues), JsonUtils.TYPE_REF_LIST_OF_STRING);
        return l == null ? new ArrayList<>(0) : l;
    }

    /**
     * An empty column is answered with an empty list before any decoding. A non-empty value is
     * decoded with the TaskField token and returned exactly as decode gives it, with no null check
     * afterwards.
     */
    public List<TaskField> getFields() {
        String s = getString(iFields);
        if (StringUtils.isEmpty(s))
            return new ArrayList<>(0);
        return JsonUtils.decode(s, TYPE_REF_LIST_OF_TASK_FIELDS);
    }

    public Date getValidFrom() {
        return getDateFromLong(iValidFrom);
    }

    public Date getValidTo() {
        return getDateFromLong(iValidTo);
    }

    /**
     * The decode result is returned as is, without the empty-list fallback that the other
     * string-list getters in this class apply.
     */
    public List<String> getTags() {
        return JsonUtils.decode(getString(iTags), JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    /**
     * An empty column gives null without parsing. A parse failure is reported to CrashReporter and
     * also gives null, so a null User means either that no user is stored or that the JSON could
     * not be read.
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

    public String getTaskId() {
        return getString(iTaskId);
    }

    public String getTitle() {
        return getString(iTitle);
    }

    public String getDescription() {
        return getString(iDescription);
    }

    public int getUserId() {
        return getInt(iUserId);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public List<String> getImageUrls() {
        List<String> list = JsonUtils.decode(getString(iImgUrls), JsonUtils.TYPE_REF_LIST_OF_STRING);
        return list == null ? new ArrayList<>(0) : list;
    }

    public List<String> getMandatoryResults() {
        List<String> list = JsonUtils.decode(getString(iMandatoryResults), JsonUtils.TYPE_REF_LIST_OF_STRING);
        return list == null ? new ArrayList<>(0) : list;
    }

    public boolean isPrivate() {
        return getBoolean(iPrivate);
    }

    /**
     * This overrides Cursor.isClosed, so on this wrapper it returns the row's isclosed flag, not
     * whether the cursor itself has been closed. Code that needs the cursor's state cannot get it
     * through this method.
     */
    @Override
    public boolean isClosed() {
        return getBoolean(iClosed);
    }

    public boolean isMultiple() {
        return getBoolean(iMultiple);
    }

    public boolean isOncePerSalesPoint() {
        return getBoolean(iOncePerSalesPoint);
    }

    public boolean isOncePerAgent() {
        return getBoolean(iOncePerAgent);
    }

    public Date getCreated() {
        return getDateFromLong(iCreated);
    }

    public Date getUpdated() {
        return getDateFromLong(iUpdated);
    }
}
