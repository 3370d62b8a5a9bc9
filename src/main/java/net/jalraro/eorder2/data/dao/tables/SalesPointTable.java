/*
 * Names the sales_points table and its columns: ids and client link, contact and address details,
 * coordinates, visits_json, shop level and a set of has-prefixed columns.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointTable {
    String TABLE_SALES_POINTS = "sales_points";
    /**
     * This table stores the sales point id as salespoint_id. Salespointstates,
     * salespointsurveysstates, salespointtags, salespointtypes, poslistsalespoint and
     * pricecheckdocument use salespointid instead, so pair each table's own constant in joins.
     */
    String COLUMN_SALESPOINT_ID = "salespoint_id";
    String COLUMN_CLIENT_ID = "client_id";
    String COLUMN_CITY = "city";
    String COLUMN_ADDRESS = "address";
    String COLUMN_PHONE = "phone";
    String COLUMN_EMAIL = "email";
    String COLUMN_LATITUDE = "latitude";
    String COLUMN_LONGITUDE = "longitude";
    String COLUMN_REGION = "region";
    String COLUMN_SHOPCHAIN = "shopchain";
    String COLUMN_CONTACT_PERSON = "contactperson";
    String COLUMN_VISIT_JSON = "visits_json";
    String COLUMN_SHOP_LEVEL = "shoplevel";
    String COLUMN_HAS_TASKS = "hastasks";
    String COLUMN_HAS_SPECIAL_TASKS = "hasspecialtasks";
    String COLUMN_HAS_TASK_RESULTS = "hastaskresults";
    String COLUMN_HAS_REMINDERS = "hasreminders";
    String COLUMN_HAS_PUBLIC_TASKS = "haspublictasks";
    String COLUMN_HAS_EXPIRING_TASKS = "hasexpiringtasks";
    String COLUMN_LATITUDE_COS = "latitude_cos";
    String COLUMN_LATITUDE_SIN = "latitude_sin";
    String COLUMN_LONGITUDE_COS = "longitude_cos";
    String COLUMN_LONGITUDE_SIN = "longitude_sin";


}
