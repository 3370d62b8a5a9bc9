/*
 * Static mutable state readable from anywhere; values last until clearField resets all four fields
 * to null or false.
 */
package net.jalraro.eorder2.util;

public class CategoryProductActivitiesSharedData {
    public static String searchQuery;
    public static String commitedSearchQuery;
    public static boolean isProductAdded;
    public static boolean isCatalogsChanged;

    public static void clearField() {
        searchQuery = null;
        commitedSearchQuery = null;
        isProductAdded = false;
        isCatalogsChanged = false;
    }
}
