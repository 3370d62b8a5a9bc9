/*
 * Adds typed readers to an Android Cursor so row wrappers can turn stored columns into dates,
 * decimals, booleans, lists and JSON objects. Readers that take a column index read only the
 * current row. The list, set and IN-string builders instead walk the whole cursor from its first
 * row to its end, so the caller's row position is lost. Subclasses look up their column indices
 * once in the constructor and call these readers from their getters.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.util.Utils;

public class CustomCursorWrapper extends CursorWrapper {

    public CustomCursorWrapper(Cursor cursor) {
        super(cursor);
    }


    /**
     * Treats the stored long as milliseconds since the epoch; a SQL NULL gives null rather than a
     * date in 1970.
     */
    public Date getDateFromLong(int columnIndex) {
        if (isNull(columnIndex)) {
            return null;
        }
        return new Date(getLong(columnIndex));
    }


    public BigDecimal getBigDecimal(int columnIndex) {
        if (!isNull(columnIndex)) {
            String value = getString(columnIndex);
            // Empty text counts as no value; other non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException.
            if (value.isEmpty()) {
                return null;
            }
            return new BigDecimal(value);
        } else {
            return null;
        }
    }


    public Boolean getBoolean(int columnIndex) {
        // Only values above zero are true, so 0 and negative numbers both give false.
        return getInt(columnIndex) > 0;
    }


    public List<String> getList(int columnIndex) {
        // Moves to the first row and reads every row, so the cursor ends past the last row; an
        // empty cursor gives an empty list.
        if (moveToFirst()) {
            List<String> list = new ArrayList<>();
            do {
                list.add(getString(columnIndex));
            } while (moveToNext());
            return list;
        }
        return new ArrayList<>(0);
    }


    @Deprecated
    public List<String> getListFromArrayColumn(int columnIndex) {
        return getListFromArrayColumn(columnIndex, ",");
    }


    @Deprecated
    public List<String> getListFromArrayColumn(int columnIndex, String separator) {
        if (isNull(columnIndex)) {
            return new ArrayList<>(0);
        } else {
            // split takes a regular expression, so regex metacharacters in the separator act as a
            // pattern; trailing empty parts are dropped.
            String[] parts = getString(columnIndex).split(separator);
            return new ArrayList<>(Arrays.asList(parts));
        }
    }


    public List<Long> getListOfLongs(int columnIndex) {
        if (moveToFirst()) {
            List<Long> list = new ArrayList<>();
            do {
                list.add(getLong(columnIndex));
            } while (moveToNext());
            return list;
        }
        // Unlike getList, an empty cursor gives null here.
        return null;
    }


    public <T> String getIdsForInFunction(int columnIndex, Class<T> clazz) {
        if (clazz.equals(String.class) && moveToFirst()) {
            // The capacity assumes every value is as long as the first plus 20 percent: a first
            // value of 10 chars over 5 rows gives 10 * 5 / 100 * 120 = 60.
            StringBuilder sb = new StringBuilder((int)(getString(columnIndex).length() * getCount() / 100d * (100d + 20d)));
            do {
                // Each value is quoted with inner single quotes doubled, so O'Hare is appended as
                // 'O''Hare'.
                DatabaseUtils.appendEscapedSQLString(sb, getString(columnIndex));
                sb.append(",");
            } while (moveToNext());
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else if (clazz.equals(Integer.class) && moveToFirst()) {
            StringBuilder sb = new StringBuilder((int)(getString(columnIndex).length() * getCount() / 100d * (100d + 20d)));
            do {
                // Integers are quoted as well, so 42 is appended as '42'.
                DatabaseUtils.appendEscapedSQLString(sb, "" + getInt(columnIndex));
                sb.append(",");
            } while (moveToNext());
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();

        }
        // Reached for an empty cursor or for any class other than String or Integer.
        return null;
    }


    public Set<String> getSet(int columnIndex) {
        if (moveToFirst()) {
            Set<String> set = new HashSet<>();
            do {
                set.add(getString(columnIndex));
            } while (moveToNext());
            return set;
        }
        return null;
    }


    public <T> T getJsonObject(Class<T> clazz, int columnIndex) {
        String jsonString = getString(columnIndex);
        if(jsonString == null || jsonString.isEmpty()){
            return null;
        }
        ObjectMapper objectMapper = Utils.getObjectMapper();
        T t = null;
        try {
            // A parse failure is only logged, and the method then returns null.
            t = objectMapper.readValue(jsonString, clazz);
        } catch (IOException e) {
            Log.i("eorder", "Parsing json from string error");
        }
        return t;
    }
}
