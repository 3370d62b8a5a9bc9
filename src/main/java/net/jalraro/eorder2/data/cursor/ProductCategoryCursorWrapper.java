/*
 * Reads product-to-category link rows, giving the product id and category id of the cursor's
 * current row as text. Both indexes are resolved once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.ProductCategoryTable;

public class ProductCategoryCursorWrapper extends CustomCursorWrapper implements ProductCategoryTable {

    private final int iProductId;
    private final int iCategoryId;

    public ProductCategoryCursorWrapper(Cursor cursor) {
        super(cursor);

        iProductId = cursor.getColumnIndex("product_id");
        iCategoryId = cursor.getColumnIndex("category_id");
    }


    public String getProductId() {
        return getString(iProductId);
    }

    public String getCategoryId() {
        return getString(iCategoryId);
    }
}
