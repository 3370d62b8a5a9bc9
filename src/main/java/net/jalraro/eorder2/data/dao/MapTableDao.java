/*
 * Keeps single JSON-serialized objects in the json_objects table, one row per key, with the key in
 * the class column and the JSON in json_object. Writers either serialize an object with the shared
 * object mapper or store a prepared string unchanged. Readers fetch the row for a key and either
 * deserialize it into a requested type or return the raw text. Keys take two forms:
 * Class.toString() of a type, used by the Class-based methods, or any string the caller chooses,
 * so a row is found only through a method that uses the same form of key.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.MapTable;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class MapTableDao extends BaseDao implements MapTable {

    private static final Class[] COMMON_OBJECT_CLASSES = new Class[] {
            Client.class,
            DivisionClient.class,
            SalesPoint.class,
            PriceList.class,
            Division.class,
            Category.class,
            Product.class,
            PriceListProduct.class,
            Price.class,
            Stock.class,
            Promotion.class,
            Catalog.class,
            ProductSuperPosition.class,
            Form.class
    };

    /**
     * Reused for every write, with the key bound at index 1 and the JSON body at index 2.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public MapTableDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw, "json_objects", COLUMNS);
    }

    /**
     * The key is Class.toString() of the runtime class, e.g. "class
     * net.jalraro.eorder2.entity.data.Client". This matches what readObject(Class) and
     * deleteObject(Class) look up. If serialization throws IOException, nothing is written and the
     * caller is not told.
     */
    public void insertOrReplaceObject(Object body) {
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, body.getClass().toString());
        try {
            insertOrReplaceStatement.bindString(2, Utils.getObjectMapper().writeValueAsString(body));
        } catch (IOException e) {
            return;
        }
        insertOrReplaceStatement.execute();
    }

    /**
     * Works like the Object form, but the key is the caller's string, so readObject(String,
     * Class), readBody and deleteObject(String) must be given that exact string. An IOException
     * during serialization also skips the write without telling the caller.
     */
    public void insertOrReplaceObject(String className, Object body) {
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, className);
        try {
            insertOrReplaceStatement.bindString(2, Utils.getObjectMapper().writeValueAsString(body));
        } catch (IOException e) {
            return;
        }
        insertOrReplaceStatement.execute();
    }

    /**
     * Stores body as given, without serialization, so readBody returns exactly this text.
     */
    public void insertOrReplaceSimple(String className, String body) {
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, className);
        insertOrReplaceStatement.bindString(2, body);
        insertOrReplaceStatement.execute();
    }

    /**
     * Matches rows written by insertOrReplaceObject(Object) for an instance whose runtime class is
     * exactly this class. An instance of a subclass is stored under its own key.
     */
    public void deleteObject(Class className) {
        dbw.execSQL("DELETE FROM json_objects WHERE class = ?", new String[] { className.toString() });
    }

    public void deleteObject(String className) {
        dbw.execSQL("DELETE FROM json_objects WHERE class = ?", new String[] { className });
    }

    public <T> T readObject(Class<T> className) {
        // LIMIT 1 together with moveToFirst yields at most one object, and null means no row
        // exists for this key.
        final Cursor cursor = dbw.rawQuery("SELECT * FROM json_objects WHERE class = ? LIMIT 1", new String[]{className.toString()});
        final CustomCursorWrapper result = new CustomCursorWrapper(cursor);
        try {
            if (result.moveToFirst()) {
                return result.getJsonObject(className, result.getColumnIndexOrThrow("json_object"));
            } else {
                return null;
            }
        } finally {
            result.close();
        }
    }

    public <T> T readObject(String className, Class<T> classTo) {
        // The key is the caller's string, and classTo only decides the type the JSON is read into,
        // so one row can be read as different types. Only the first matching row is used.
        final Cursor cursor = dbw.rawQuery("SELECT * FROM json_objects WHERE class = ?", new String[] { className });
        final CustomCursorWrapper result = new CustomCursorWrapper(cursor);
        try {
            if (result.moveToFirst()) {
                return result.getJsonObject(classTo, result.getColumnIndexOrThrow("json_object"));
            } else {
                return null;
            }
        } finally {
            result.close();
        }
    }

    public String readBody(String className) {
        // Returns the stored text without parsing it, or null when the key has no row.
        final Cursor result = dbw.rawQuery("SELECT * FROM json_objects WHERE class = ?", new String[] { className });
        final CustomCursorWrapper resultWrapper = new CustomCursorWrapper(result);
        try {
            if (resultWrapper.moveToFirst()) {
                return resultWrapper.getString(resultWrapper.getColumnIndexOrThrow("json_object"));
            } else {
                return null;
            }
        } finally {
            resultWrapper.close();
        }
    }
}
