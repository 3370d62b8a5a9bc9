/*
 * Maps a price list row into typed settings. Names and ids come back as text, decimal places and
 * an offer period as ints, and the show-all and shareable flags as booleans. Catalog name lists
 * are split from text columns, and the catalog filter operator has a default. Every column index
 * is looked up once in the constructor, and each getter reads only the row the caller's cursor is
 * positioned on; the wrapper never moves the cursor itself.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PriceListTable;
import net.jalraro.eorder2.entity.data.AndOrOperator;

public class PriceListCursorWrapper extends CustomCursorWrapper implements PriceListTable {

    private final int iPriceListId;
    private final int iPriceListName;
    private final int iDivisionId;
    private final int iCategoryGroupId;
    private final int iDecimalPoints;

    private final int iRevaluationDecimalPoints;
    private final int iFulfilmentCatalogNames;
    private final int iDefaultCatalogFilterOperator;
    private final int iAlwaysOnCatalogs;
    private final int iDefaultOnCatalogNames;
    private final int iShareable;
    private final int iFulfilmentShowAllPriceListProducts;
    private final int iReturnShowAllPriceListProducts;
    private final int iRevaluationShowAllPriceListProducts;
    private final int iOfferAfterPurchaseDays;

    public PriceListCursorWrapper(Cursor cursor) {
        super(cursor);

        // getColumnIndex returns -1 for any column absent from the query, and these lookups do not
        // check for it, so a query selecting fewer columns still builds the wrapper without error.
        iPriceListId = cursor.getColumnIndex("pricelist_id");
        iPriceListName = cursor.getColumnIndex("pricelist_name");
        iDivisionId = cursor.getColumnIndex("divisionid");
        iCategoryGroupId = cursor.getColumnIndex("category_group_id");
        iDecimalPoints = cursor.getColumnIndex("decimal_points");
        iRevaluationDecimalPoints = cursor.getColumnIndex("revaluationdecimalpoints");
        iFulfilmentCatalogNames = cursor.getColumnIndex("fulfilment_catalog_names");
        iDefaultCatalogFilterOperator = cursor.getColumnIndex("default_catalog_filter_operator");
        // The field for always-on catalogs reads the column alwaysoncatalognames.
        iAlwaysOnCatalogs = cursor.getColumnIndex("alwaysoncatalognames");
        iDefaultOnCatalogNames = cursor.getColumnIndex("defaultoncatalognames");
        iShareable = cursor.getColumnIndex("shareable");
        iFulfilmentShowAllPriceListProducts = cursor.getColumnIndex("showfulfilmentallpricelistproducts");
        iReturnShowAllPriceListProducts = cursor.getColumnIndex("showreturnallpricelistproducts");
        iRevaluationShowAllPriceListProducts = cursor.getColumnIndex("showrevaluationallpricelistproducts");
        iOfferAfterPurchaseDays = cursor.getColumnIndex("offerafterpurchasedays");
    }


    public int getOfferAfterPurchaseDays() {
        return getInt(iOfferAfterPurchaseDays);
    }

    public boolean isFulfilmentShowAllPriceListProducts() {
        return getBoolean(iFulfilmentShowAllPriceListProducts);
    }

    public boolean isReturnShowAllPriceListProducts() {
        return getBoolean(iReturnShowAllPriceListProducts);
    }

    public boolean isRevaluationShowAllPriceListProducts() {
        return getBoolean(iRevaluationShowAllPriceListProducts);
    }

    public boolean isShareable() {
        return getBoolean(iShareable);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public String getPriceListId() {
        return getString(iPriceListId);
    }

    public String getPriceListName() {
        return getString(iPriceListName);
    }

    public String getCategoryGroupId() {
        return getString(iCategoryGroupId);
    }

    public int getDecimalPoints() {
        return getInt(iDecimalPoints);
    }

    public int getRevaluationDecimalPoints() {
        return getInt(iRevaluationDecimalPoints);
    }

    public List<String> getFulfilmentCatalogNames() {
        // Uses the helper's default separator, as does getAlwaysOnCatalogs, while
        // getDefaultOnCatalogNames passes ":,:". Each list column must therefore be written with
        // the separator its getter splits on.
        return getListFromArrayColumn(iFulfilmentCatalogNames);
    }

    public List<String> getAlwaysOnCatalogs() {
        return getListFromArrayColumn(iAlwaysOnCatalogs);
    }

    public List<String> getDefaultOnCatalogNames() {
        return getListFromArrayColumn(iDefaultOnCatalogNames, ":,:");
    }

    public AndOrOperator getDefaultCatalogFilterOperator() {
        // A SQL NULL means no operator was stored, and the method falls back to or. Any stored
        // text must exactly match an AndOrOperator constant name, otherwise valueOf throws
        // IllegalArgumentException.
        if (isNull(iDefaultCatalogFilterOperator)) {
            return AndOrOperator.or;
        }
        return AndOrOperator.valueOf(getString(iDefaultCatalogFilterOperator));
    }


}
