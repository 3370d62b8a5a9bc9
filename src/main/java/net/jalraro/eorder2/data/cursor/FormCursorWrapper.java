/*
 * Reads form definition rows, with column indices stored at construction. The fields column is
 * parsed from JSON into Form.Field objects with the shared mapper, and the sales point id and
 * email columns are decoded as JSON string arrays. The list getters return an empty list for a
 * NULL fields column or one that fails to parse, and for id or email text that StringUtils.isEmpty
 * rejects.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.FormTable;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class FormCursorWrapper extends CustomCursorWrapper implements FormTable {

    private final int iId;
    private final int iName;
    private final int iFields;
    private final int iDivisionId;
    private final int iOncePerSalesPoint;
    private final int iCompletedSalesPointIds;
    private final int iEmails;

    /**
     * Built on first use by getTypeReference and reused for later rows read through this wrapper.
     */
    private TypeReference<List<Form.Field>> typeReference;

    public FormCursorWrapper(Cursor cursor) {
        super(cursor);
        iId = cursor.getColumnIndex("form_id");
        iName = cursor.getColumnIndex("name");
        iFields = cursor.getColumnIndex("fields");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iOncePerSalesPoint = cursor.getColumnIndex("oncepersalespoint");
        iCompletedSalesPointIds = cursor.getColumnIndex("completedsalespointids");
        iEmails = cursor.getColumnIndex("emails");
    }

    public String getId() {
        return getString(iId);
    }

    public String getName() {
        return getString(iName);
    }

    public List<Form.Field> getFields() {
        if (isNull(iFields)) {
            return new ArrayList<>(0);
        } else {
            try {
                // The generic type reference lets the mapper build a list of Form.Field from the
                // column's JSON text.
                return Utils.getObjectMapper().readValue(getString(iFields), getTypeReference());
            } catch (IOException e) {
                // A malformed fields column is reported and printed, then falls through to the
                // empty list below.
                CrashReporter.sendException(e);
                e.printStackTrace();
            }
            return new ArrayList<>(0);
        }
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public boolean getOncePerSalesPoint(){
        return getBoolean(iOncePerSalesPoint);
    }

    public List<String> getCompletedSalesPointIds(){
        String ids = getString(iCompletedSalesPointIds);
        if(StringUtils.isEmpty(ids)){
            return new ArrayList<>(0);
        }
        // Decoding of the JSON array is left to JsonUtils.decode.
        return JsonUtils.decode(ids, JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    public List<String> getEmails(){
        String ids = getString(iEmails);
        if(StringUtils.isEmpty(ids)){
            return new ArrayList<>(0);
        }
        // The emails column uses the same JSON string-array encoding as the completed sales point
        // ids.
        return JsonUtils.decode(ids, JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    private TypeReference<List<Form.Field>> getTypeReference(){
        if(typeReference == null){
            typeReference = new TypeReference<List<Form.Field>>(){};
        }
        return typeReference;
    }
}
