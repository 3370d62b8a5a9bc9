/*
 * Holds the names of API object kinds and the JSON response format value as shared string
 * constants.
 */
package net.jalraro.eorder2.util;

public class EorderApi {

    public static final String OBJECT_CLIENTS = "clients";
    public static final String OBJECT_SALESPOINTS = "salespoints";
    public static final String OBJECT_LOCATIONS = "locations";
    public static final String OBJECT_USERS = "users";
    public static final String OBJECT_FORM_FILLINGS = "formfillings";
    public static final String OBJECT_KPI = "kpi";
    public static final String OBJECT_HISTORY_SALES_DB = "historysalesdb";

    public static final String RESPONSE_FORMAT_JSON = "json";
}
