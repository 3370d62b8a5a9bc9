/*
 * Reads price list template rows: ids and title as text, the owning user id as an int, and a
 * private flag. The marked categories are stored as a JSON array that getCategories parses with
 * Jackson. Indexes are resolved once when the wrapper is built, and each getter reads the cursor's
 * current row.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PriceListTemplateTable;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class PriceListTemplateCursorWrapper extends CustomCursorWrapper implements PriceListTemplateTable {

    /**
     * The TypeReference is static and shared by all instances. Jackson uses it to keep the
     * List<PriceListTemplateCategory> element type that erasure would drop.
     */
    private static final TypeReference<List<PriceListTemplateCategory>> categoriesTypeRef = new TypeReference<List<PriceListTemplateCategory>>() {
    };
    private final int iTemplateId;
    private final int iTitle;
    private final int iPriceListId;
    private final int iMarkedCategories;
    private final int iPrivate;
    private final int iUserId;

    public PriceListTemplateCursorWrapper(Cursor cursor) {
        super(cursor);

        iTemplateId = cursor.getColumnIndex("templateid");
        iTitle = cursor.getColumnIndex("title");
        iPriceListId = cursor.getColumnIndex("pricelistid");
        iMarkedCategories = cursor.getColumnIndex("markedcategories");
        iPrivate = cursor.getColumnIndex("private");
        iUserId = cursor.getColumnIndex("userid");
    }

    public int getUserId() {
        return getInt(iUserId);
    }

    public String getTemplateId() {
        return getString(iTemplateId);
    }

    public String getTitle() {
        return getString(iTitle);
    }

    public String getPriceListId() {
        return getString(iPriceListId);
    }

    /**
     * Empty text returns an empty list without parsing. A JSON parse failure is reported via
     * CrashReporter and also yields an empty list, so callers cannot tell a broken value from a
     * template with no marked categories.
     */
    public List<PriceListTemplateCategory> getCategories(){
        String json = getString(iMarkedCategories);
        if(Utils.isStringEmpty(json))
            return new ArrayList<>(0);
        try {
            return Utils.getObjectMapper().readValue(json, categoriesTypeRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public boolean isPrivate() {
        return getBoolean(iPrivate);
    }

}
