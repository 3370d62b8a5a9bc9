package net.jalraro.eorder2.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite helpers shared by the DAOs and the schema update steps: statements, IN lists, single
 * value readers and table rebuilds.
 */
public class DataBaseUtils {

    private static final String TEMP_TABLE_SUFFIX = "_tmp_rebuild";

    /**
     * Builds the table under the name it is given. Used by dropColumn and recreateTable after the
     * old table has been renamed away, so the old table's indexes still exist at that moment.
     */
    public interface TableCreator {
        void createTable(SQLiteDatabase db, String tableName);
    }

    // region Statements and SQL text

    public static SQLiteStatement makeInsertStatement(SQLiteDatabase db, String tableName, String[] columns) {
        return db.compileStatement(makeInsertSql("INSERT INTO ", tableName, columns));
    }

    public static SQLiteStatement makeInsertOrReplaceStatement(SQLiteDatabase db, String tableName, String[] columns) {
        return db.compileStatement(makeInsertSql("INSERT OR REPLACE INTO ", tableName, columns));
    }

    private static String makeInsertSql(String command, String tableName, String[] columns) {
        StringBuilder sql = new StringBuilder(command);
        sql.append('`').append(tableName).append("` (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('`').append(columns[i]).append('`');
        }
        sql.append(") VALUES (").append(makeHooksForValues(columns.length)).append(')');
        return sql.toString();
    }

    /**
     * "?, ?, ?" for three values; an empty string for none.
     */
    public static String makeHooksForValues(int count) {
        StringBuilder hooks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                hooks.append(", ");
            }
            hooks.append('?');
        }
        return hooks.toString();
    }

    /**
     * "`a` = ?, `b` = ?" for an UPDATE ... SET clause, in the order of the columns.
     */
    public static String makeValuesWithHooks(String[] columns) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                values.append(", ");
            }
            values.append('`').append(columns[i]).append("` = ?");
        }
        return values.toString();
    }

    /**
     * Quotes a value as an SQL string literal, doubling any single quote inside it, e.g. it's
     * becomes 'it''s'. Null becomes NULL.
     */
    public static String escapeSql(String value) {
        if (value == null) {
            return "NULL";
        }
        return DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Comma-separated literals for an IN (...) clause. Numbers are written as they are, anything
     * else as a quoted string literal; null elements become NULL. Empty or null input gives an
     * empty string.
     */
    public static String prepareListForInQuery(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            if (value instanceof Number) {
                builder.append(value.toString());
            } else {
                builder.append(escapeSql(value == null ? null : value.toString()));
            }
        }
        return builder.toString();
    }

    public static String prepareListForInQuery(Object[] values) {
        if (values == null) {
            return "";
        }
        List<Object> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(value);
        }
        return prepareListForInQuery(list);
    }

    /**
     * Makes an FTS MATCH argument that finds words starting with each typed word: "ab cd" becomes
     * "ab* cd*". Double quotes are dropped so the text cannot break the MATCH syntax.
     */
    public static String appendFTSWildcard(String text) {
        if (text == null) {
            return "*";
        }
        String[] words = text.replace("\"", " ").trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word);
            if (!word.endsWith("*")) {
                builder.append('*');
            }
        }
        if (builder.length() == 0) {
            return "*";
        }
        return builder.toString();
    }

    // endregion

    // region Readers

    /**
     * The first column of the first row as text, or null when there is no row.
     */
    public static String readValue(SQLiteDatabase db, String query, String[] args) {
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first column of the first row as an int, or 0 when there is no row or the value is
     * NULL.
     */
    public static int readIntValue(SQLiteDatabase db, String query, String[] args) {
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first column of the first row as a flag: a non-zero number, or the text "true" or
     * "1", is true. No row or NULL is false.
     */
    public static boolean readBooleanValue(SQLiteDatabase db, String query, String[] args) {
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return false;
            }
            if (cursor.getType(0) == Cursor.FIELD_TYPE_STRING) {
                return ObjectConverter.stringToBoolean(cursor.getString(0));
            }
            return cursor.getLong(0) != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first column of every row, in row order. Never null.
     */
    public static List<String> readStringValues(SQLiteDatabase db, String query, String[] args) {
        Cursor cursor = db.rawQuery(query, args);
        try {
            List<String> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every column of the first row as text, keyed by prefix + column name, e.g. "salespoint." +
     * "city". NULL values are kept as null. No row gives an empty map.
     */
    public static Map<String, String> getColumnsWithValues(SQLiteDatabase db, String query, String[] args, String prefix) {
        Cursor cursor = db.rawQuery(query, args);
        try {
            Map<String, String> result = new HashMap<>();
            if (cursor.moveToFirst()) {
                String keyPrefix = prefix == null ? "" : prefix;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    result.put(keyPrefix + cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
                }
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when a row has every column equal to its value in whereParams (all conditions joined
     * with AND and bound as arguments). A null value matches NULL.
     */
    public static boolean isRowExists(SQLiteDatabase db, String tableName, Map<String, String> whereParams) {
        StringBuilder query = new StringBuilder("SELECT 1 FROM `").append(tableName).append('`');
        List<String> args = new ArrayList<>();
        if (whereParams != null && !whereParams.isEmpty()) {
            query.append(" WHERE ");
            boolean first = true;
            for (Map.Entry<String, String> entry : whereParams.entrySet()) {
                if (!first) {
                    query.append(" AND ");
                }
                first = false;
                if (entry.getValue() == null) {
                    query.append('`').append(entry.getKey()).append("` IS NULL");
                } else {
                    query.append('`').append(entry.getKey()).append("` = ?");
                    args.add(entry.getValue());
                }
            }
        }
        query.append(" LIMIT 1");
        Cursor cursor = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // endregion

    // region Schema changes

    private static boolean isTableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Column names of the table in their declared order; empty when the table does not exist.
     */
    private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + tableName + "`)", null);
        try {
            List<String> columns = new ArrayList<>();
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
            return columns;
        } finally {
            cursor.close();
        }
    }

    public static void addColumnIfNotExist(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        for (String column : getColumnNames(db, tableName)) {
            if (column.equalsIgnoreCase(columnName)) {
                return;
            }
        }
        db.execSQL("ALTER TABLE `" + tableName + "` ADD COLUMN `" + columnName + "` " + columnType);
    }

    public static void clearTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DELETE FROM `" + tableName + "`");
    }

    public static void clearTables(SQLiteDatabase db, String[] tableNames) {
        for (String tableName : tableNames) {
            clearTable(db, tableName);
        }
    }

    public static void clearTableIfExists(SQLiteDatabase db, String tableName) {
        if (isTableExists(db, tableName)) {
            clearTable(db, tableName);
        }
    }

    public static void clearTablesIfExists(SQLiteDatabase db, String[] tableNames) {
        for (String tableName : tableNames) {
            clearTableIfExists(db, tableName);
        }
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE `" + tableName + "`");
    }

    public static void dropTableIfExists(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS `" + tableName + "`");
    }

    public static void dropTablesIfExists(SQLiteDatabase db, String[] tableNames) {
        for (String tableName : tableNames) {
            dropTableIfExists(db, tableName);
        }
    }

    public static void dropIndexIfExists(SQLiteDatabase db, String indexName) {
        db.execSQL("DROP INDEX IF EXISTS `" + indexName + "`");
    }

    public static void renameTable(SQLiteDatabase db, String oldName, String newName) {
        db.execSQL("ALTER TABLE `" + oldName + "` RENAME TO `" + newName + "`");
    }

    /**
     * Rebuilds the table without the given columns: the old table is renamed away, the creator
     * builds the new one under the original name, the rows are copied for every column that both
     * tables have (the dropped ones left out), and the old table with its indexes is dropped.
     */
    public static void dropColumn(SQLiteDatabase db, String tableName, String[] columnsToDrop, TableCreator tableCreator) {
        rebuildTable(db, tableName, columnsToDrop, tableCreator);
    }

    /**
     * Same rebuild as dropColumn with no column dropped: every column the new table shares with
     * the old one keeps its values.
     */
    public static void recreateTable(SQLiteDatabase db, String tableName, TableCreator tableCreator) {
        rebuildTable(db, tableName, new String[0], tableCreator);
    }

    private static void rebuildTable(SQLiteDatabase db, String tableName, String[] columnsToDrop, TableCreator tableCreator) {
        String oldTableName = tableName + TEMP_TABLE_SUFFIX;
        dropTableIfExists(db, oldTableName);
        renameTable(db, tableName, oldTableName);

        tableCreator.createTable(db, tableName);

        Set<String> dropped = new LinkedHashSet<>();
        for (String column : columnsToDrop) {
            dropped.add(column.toLowerCase());
        }
        Set<String> newColumns = new LinkedHashSet<>();
        for (String column : getColumnNames(db, tableName)) {
            newColumns.add(column.toLowerCase());
        }
        StringBuilder columns = new StringBuilder();
        for (String column : getColumnNames(db, oldTableName)) {
            String key = column.toLowerCase();
            if (dropped.contains(key) || !newColumns.contains(key)) {
                continue;
            }
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append('`').append(column).append('`');
        }
        if (columns.length() > 0) {
            db.execSQL("INSERT INTO `" + tableName + "` (" + columns + ") SELECT " + columns
                    + " FROM `" + oldTableName + "`");
        }
        dropTable(db, oldTableName);
    }

    // endregion
}
