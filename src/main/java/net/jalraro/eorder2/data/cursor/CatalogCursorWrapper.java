/*
 * Maps catalog rows from a database cursor to typed values and to Catalog objects. The constructor
 * looks up every column index once by name. The getters read the row the cursor is on, and
 * getCatalog copies each of them into a new Catalog, so the cursor must be positioned on a row
 * before any of them is called.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.CatalogTable;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;

public class CatalogCursorWrapper extends CustomCursorWrapper implements CatalogTable {

    /**
     * An index field holds -1 for any column the query did not select, because that is how
     * getColumnIndex reports a missing column.
     */
    private final int iCatalogId;
    private final int iCatalogName;
    private final int iPriceListId;
    private final int iSalesPointId;
    private final int iClientId;
    private final int iColor;
    private final int iPriority;
    private final int iSalesPointType;
    private final int iFilterOperator;
    private final int iIsPromo;
    private final int iIsRecommended;
    private final int iIsBold;
    private final int iIsLogo;
    private final int iIsBackground;


    public CatalogCursorWrapper(Cursor cursor) {
        super(cursor);

        iCatalogId = cursor.getColumnIndex("catalog_id");
        iCatalogName = cursor.getColumnIndex("catalog_name");
        iPriceListId = cursor.getColumnIndex("pricelist_id");
        iSalesPointId = cursor.getColumnIndex("salespoint_id");
        // Column names mix styles, for example clientid without an underscore beside
        // salespoint_id, so each one must match the query's column exactly.
        iClientId = cursor.getColumnIndex("clientid");
        iColor = cursor.getColumnIndex("color");
        iPriority = cursor.getColumnIndex("priority");
        iSalesPointType = cursor.getColumnIndex("sales_point_type");
        iFilterOperator = cursor.getColumnIndex("filter_operator");
        iIsPromo = cursor.getColumnIndex("is_promo");
        iIsRecommended = cursor.getColumnIndex("is_recommended");
        iIsBold = cursor.getColumnIndex("is_bold");
        iIsLogo = cursor.getColumnIndex("is_logo");
        iIsBackground = cursor.getColumnIndex("is_background");
    }

    public String getCatalogId() {
        return getString(iCatalogId);
    }
    public String getCatalogName() {
        return getString(iCatalogName);
    }
    public String getPriceListId() {
        return getString(iPriceListId);
    }
    public String getSalesPointId() {
        return getString(iSalesPointId);
    }
    public String getClientId() {
        return getString(iClientId);
    }
    public String getColor() {
        return getString(iColor);
    }
    public int getPriority() {
        return getInt(iPriority);
    }
    public String getSalesPointType() {
        return getString(iSalesPointType);
    }
    /**
     * A SQL NULL gives null without reaching valueOf. Any other text must match an AndOrOperator
     * constant name exactly, case included, or valueOf throws IllegalArgumentException.
     */
    public AndOrOperator getFilterOperator() {
        if(isNull(iFilterOperator)){
            return null;
        }
        return AndOrOperator.valueOf(getString(iFilterOperator));
    }
    public boolean isPromo() {
        return getBoolean(iIsPromo);
    }

    public boolean isRecommended() {
        return getBoolean(iIsRecommended);
    }

    public boolean isBold() {
        return getBoolean(iIsBold);
    }

    public boolean isLogo() {
        return getBoolean(iIsLogo);
    }

    public boolean isBackground() {
        return getBoolean(iIsBackground);
    }

    /**
     * Builds a fresh Catalog from the current row, filling all fourteen indexed columns. A new
     * column needs an index field, a lookup in the constructor, a getter and a setter call here
     * before it reaches the Catalog.
     */
    public Catalog getCatalog() {
        Catalog catalog = new Catalog();
        catalog.setCatalogId(getCatalogId());
        catalog.setCatalogName(getCatalogName());
        catalog.setColor(getColor());
        catalog.setPriority(getPriority());
        catalog.setSalesPointType(getSalesPointType());
        catalog.setPriceListId(getPriceListId());
        catalog.setClientId(getClientId());
        catalog.setSalespointId(getSalesPointId());
        catalog.setFilterOperator(getFilterOperator());
        catalog.setPromo(isPromo());
        catalog.setRecommended(isRecommended());
        catalog.setBold(isBold());
        catalog.setLogo(isLogo());
        catalog.setBackground(isBackground());


        return catalog;
    }
}
