/*
 * Wraps a cursor whose formfilling column holds one FormFilling object as JSON. The getter decodes
 * the current row's text through JsonUtils and returns null when StringUtils.isEmpty rejects that
 * text.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.FormFillingTable;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class FormFillingCursorWrapper extends CustomCursorWrapper implements FormFillingTable {

    private final int iFormFilling;

    public FormFillingCursorWrapper(Cursor cursor) {
        super(cursor);
        iFormFilling = cursor.getColumnIndex("formfilling");
    }

    public FormFilling getFormFilling(){
        String formFillingJson = getString(iFormFilling);
        if(StringUtils.isEmpty(formFillingJson)){
            return null;
        }
        return JsonUtils.decode(formFillingJson, FormFilling.class);
    }
}
