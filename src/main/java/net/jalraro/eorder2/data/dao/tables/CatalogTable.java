/*
 * Names the catalogs table and its fourteen columns, which refer to a client, a price list, a
 * sales point type or a sales point, and include several is_ flag columns.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table wit information about available catalogs
 */
public interface CatalogTable {

    String TABLE_CATALOG = "catalogs";

    String COLUMN_CATALOG_ID = "catalog_id";
    /**
     * The only column here without an underscore: its value is clientid, while ClientTable uses
     * client_id.
     */
    String COLUMN_CLIENT_ID = "clientid";
    String COLUMN_PRICELIST_ID = "pricelist_id";
    String COLUMN_CATALOG_NAME = "catalog_name";
    String COLUMN_SALES_POINT_TYPE = "sales_point_type";
    String COLUMN_FILTER_OPERATOR = "filter_operator";
    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_PRIORITY = "priority";
    String COLUMN_IS_LOGO = "is_logo";
    String COLUMN_IS_BOLD = "is_bold";
    String COLUMN_COLOR = "color";
    String COLUMN_IS_RECOMMENDED = "is_recommended";
    String COLUMN_IS_PROMO = "is_promo";
    String COLUMN_IS_BACKGROUND = "is_background";

}
