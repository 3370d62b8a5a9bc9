package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.UpdateCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.UpdateTable;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.util.DataBaseUtils;

public class UpdateDao extends BaseDao implements UpdateTable {

    /**
     * Compiled once per DAO and reused; it needs dbw already set, and the BaseDao constructor runs
     * before this field initializer. The binds in insertUpdatedInc assume COLUMNS lists the name
     * first and updated_inc second.
     */
    private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "updates", COLUMNS);
    
    public UpdateDao(DbHelper dbHelper) {
        super(dbHelper);
    }
    
    public <T> void deleteUpdateIncForEntityType(Class<T> clazz) {
    	deleteUpdateIncForEntityType(dbw, clazz);
    }
    
    public static <T> void deleteUpdateIncForEntityType(SQLiteDatabase db, Class<T> clazz) {
        // The key is the simple class name, so classes with the same simple name in different
        // packages share one row.
        db.execSQL("DELETE FROM updates WHERE name = ?", new String[]{clazz.getSimpleName()});
    }
    
    /**
     * Vloží nejvyšší aktualizační číslo ze seznamu, získané pomocí {@link Entity#getHigtestUpdatedInc(List)},
     * a přepíše tím existující záznam pro danou entitu.
     */
    public <T extends Entity> void insertHightestUpdateIncFromList(List<T> entities) {
        // A null or empty list writes nothing and leaves the stored value unchanged.
        if (entities == null || entities.size() == 0) return;
        
        // zjisti nejvyšší updated číslo v entitách
        int updatedInc = Entity.getHigtestUpdatedInc(entities);
        // The row is named after the runtime class of the first element only, so the list is
        // expected to hold one entity type.
        T entity = entities.get(0);
        Class<?> clazz = entity.getClass();
        String entityName = clazz.getSimpleName();
        insertUpdatedInc(entityName, updatedInc);
    }
    
    /**
     * Vloží updated_inc z {@link Entity#updatedInc}.
     */
    public <T extends Entity> void insertUpdateInc(T entity) {
        int updatedInc = entity.updatedInc;
        Class<?> clazz = entity.getClass();
        String entityName = clazz.getSimpleName();
        insertUpdatedInc(entityName, updatedInc);
    }
    
    /**
     * Vloží updated_inc do databáze. Pokud již existuje související záznam, je přepsán.
     */
    public void insertUpdatedInc(String entityName, int updatedInc) {
        // Clears the previous call's values, since the statement is shared by all calls.
        insertOrReplaceStatement.clearBindings();
        insertOrReplaceStatement.bindString(1, entityName);
        insertOrReplaceStatement.bindLong(2, updatedInc);
        insertOrReplaceStatement.execute();
    }
    
    /**
     * Získej poslední updated_inc pro danou entitu {@link Entity}
     * @param clazz třída entity, jejíž jednoduchý název se hledá ve sloupci name
     * @return updated_inc nebo 0, pokud pro danou entitu záznam neexistuje
     */
    public <T> int readUpdatedIncForEntityType(Class<T> clazz) {
    	return readUpdatedIncForEntityType(clazz.getSimpleName());
    }
    
    
    /**
     * Reads only the first matching row and returns 0 when there is none.
     */
    public int readUpdatedIncForEntityType(String entityName) {
        Cursor cursor = dbw.rawQuery("SELECT updated_inc FROM updates WHERE name = ?", new String[]{entityName});
        UpdateCursorWrapper updateCursor = new UpdateCursorWrapper(cursor);
        try {
            if (updateCursor.moveToFirst()) {
                return updateCursor.getUpdatedInc();
            }
            else {
                return 0;
            }
        }
        finally {
            // Closing the wrapper also closes the wrapped cursor.
            updateCursor.close();        
        }
    }
    
}
