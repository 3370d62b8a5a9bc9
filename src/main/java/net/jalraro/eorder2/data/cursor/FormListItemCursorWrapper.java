/*
 * Reads form list item rows from an Android Cursor and returns typed values for the current row.
 * The constructor looks up each column index once, and the getters then read by index. Plain text
 * columns come back as strings. The tags, default values and category items columns hold JSON
 * arrays that are decoded through JsonUtils. Dates and flags go through helpers inherited from
 * CustomCursorWrapper. The cursor must be on a row before any getter is called.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.FormListItemTable;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class FormListItemCursorWrapper extends CustomCursorWrapper implements FormListItemTable {

    /**
     * Anonymous TypeReference subclasses keep the generic element type at runtime, so Jackson
     * decodes each array entry into the nested FormListItem type rather than into plain maps. Both
     * are static because the target type never changes.
     */
    private static final TypeReference<List<FormListItem.FormListItemDefaultValue>> TYPE_REF_FORM_LIST_ITEM_DEFAULT_VALUES = new TypeReference<List<FormListItem.FormListItemDefaultValue>>() {
    };

    private static final TypeReference<List<FormListItem.FormListItemCategoryItem>> TYPE_REF_FORM_LIST_ITEM_CATEGORY_ITEMS = new TypeReference<List<FormListItem.FormListItemCategoryItem>>() {
    };

    /**
     * Column indexes are cached for the life of the wrapper; getColumnIndex gives -1 for a column
     * the query did not select.
     */
    private final int iFormListItemUniqueId;

    private final int iFormListItemId;

    private final int iFormId;

    private final int iTitle;

    private final int iDescription;

    private final int iTags;

    private final int iDefaultValues;

    private final int iCategoryItems;

    private final int iDateFrom;

    private final int iDateTo;

    private final int iMandatory;

    private final int iPosition;

    public FormListItemCursorWrapper(Cursor cursor) {
        super(cursor);
        iFormListItemUniqueId = cursor.getColumnIndex("formlistitemuniqueid");
        iFormListItemId = cursor.getColumnIndex("formlistitemid");
        iFormId = cursor.getColumnIndex("formid");
        iTitle = cursor.getColumnIndex("title");
        iDescription = cursor.getColumnIndex("description");
        iTags = cursor.getColumnIndex("tags");
        iDefaultValues = cursor.getColumnIndex("defaultvalues");
        iCategoryItems = cursor.getColumnIndex("categoryitems");
        iDateFrom = cursor.getColumnIndex("datefrom");
        iDateTo = cursor.getColumnIndex("dateto");
        iMandatory = cursor.getColumnIndex("mandatory");
        iPosition = cursor.getColumnIndex("position");
    }


    public String getFormListItemUniqueId() {
        return getString(iFormListItemUniqueId);
    }

    public String getFormListItemId() {
        return getString(iFormListItemId);
    }

    public String getFormId() {
        return getString(iFormId);
    }

    public String getTitle() {
        return getString(iTitle);
    }

    public String getDescription() {
        return getString(iDescription);
    }

    /**
     * Empty column text yields a new empty list rather than null, so callers can iterate without a
     * check. Any other text is decoded as a JSON array of strings.
     */
    public List<String> getTags() {
        String s = getString(iTags);
        if (StringUtils.isEmpty(s))
            return new ArrayList<>(0);

        return JsonUtils.decode(s, JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    /**
     * Uses the same empty-to-empty-list rule as getTags and decodes each entry with the
     * default-value type reference.
     */
    public List<FormListItem.FormListItemDefaultValue> getDefaultValues() {
        String s = getString(iDefaultValues);
        if (StringUtils.isEmpty(s))
            return new ArrayList<>(0);

        return JsonUtils.decode(s, TYPE_REF_FORM_LIST_ITEM_DEFAULT_VALUES);
    }

    public List<FormListItem.FormListItemCategoryItem> getCategoryItems() {
        String s = getString(iCategoryItems);
        if (StringUtils.isEmpty(s))
            return new ArrayList<>(0);

        return JsonUtils.decode(s, TYPE_REF_FORM_LIST_ITEM_CATEGORY_ITEMS);
    }

    public Date getDateFrom() {
        return getDateFromLong(iDateFrom);
    }

    public Date getDateTo() {
        return getDateFromLong(iDateTo);
    }

    public boolean getMandatory() {
        return getBoolean(iMandatory);
    }

    /**
     * Overrides Cursor.getPosition, so this returns the stored position column of the current row,
     * not the cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }
}
