/*
 * Maintains the catalog_products link table between catalogs and products. It takes both handles
 * from the given SQLiteOpenHelper and compiles its insert and two delete statements once, reusing
 * them with fresh bindings on each call. A bulk delete builds its SQL from a format string. No
 * method opens a transaction, so callers wanting several calls applied together must wrap them.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.CatalogProductTable;

public class CatalogProductDao implements CatalogProductTable {

    private static final String DELETE_BY_CATALOG_IDS_QUERY_FORMAT = "DELETE FROM catalog_products WHERE catalog_id IN (%s)";
    
    public final SQLiteDatabase dbw;
    public final SQLiteDatabase dbr;

    private final SQLiteStatement deleteByCatalogIdStatement;
    private final SQLiteStatement deleteByCatalogAndProductStatement;
    private final SQLiteStatement insertStatement;

    public CatalogProductDao(SQLiteOpenHelper dbReadWriteHelper) {
        dbw = dbReadWriteHelper.getWritableDatabase();
        dbr = dbReadWriteHelper.getReadableDatabase();
        
        deleteByCatalogIdStatement = dbw.compileStatement(
                "DELETE FROM catalog_products WHERE catalog_id = ?");
        
        deleteByCatalogAndProductStatement = dbw.compileStatement(
                "DELETE FROM catalog_products WHERE catalog_id = ? AND product_id = ?");
        
        insertStatement = dbw.compileStatement(
                "INSERT INTO catalog_products ( catalog_id, product_id ) VALUES (?,?)");
    }
    
    /**
     * catalogIds must already be the text that goes between the IN parentheses, such as a
     * comma-separated list of ids; it is inserted into the SQL text, not bound as a parameter.
     */
    public void deleteCatalogProductsForCatalogIds(String catalogIds){
    	// deletes related catalogs products by its catalogIds.
    	dbw.execSQL(String.format(DELETE_BY_CATALOG_IDS_QUERY_FORMAT, catalogIds));
    }


    public void createCatalogProductsForCatalogId(String catalogId, List<String> productIds) {
        // A null catalog id or a null or empty product list inserts nothing; otherwise each
        // product id gives one row, e.g. catalog C with products P1 and P2 adds rows (C,P1) and
        // (C,P2).
        if (catalogId == null || productIds == null || productIds.size() == 0) return;
        
        for (String productId : productIds) {
            insertStatement.clearBindings();
            insertStatement.bindString(1, catalogId);
            insertStatement.bindString(2, productId);
            insertStatement.execute();
        }
    }

    public void deleteCatalogProductsForCatalogId(String catalogId) {
        deleteByCatalogIdStatement.clearBindings();
        // bindString throws on a null catalogId.
        deleteByCatalogIdStatement.bindString(1, catalogId);
        deleteByCatalogIdStatement.execute();
    }

    public void deleteCatalogProducts(String catalogId, Collection<String> productIds) {
        // productIds must be non-null, since the for-each loop would throw NullPointerException;
        // an empty collection deletes nothing.
        for (String productId : productIds) {
        	deleteByCatalogAndProductStatement.clearBindings();
        	deleteByCatalogAndProductStatement.bindString(1, catalogId);
        	deleteByCatalogAndProductStatement.bindString(2, productId);
        	deleteByCatalogAndProductStatement.execute();
            
        }
    }
}
