/*
 * Stores one category string per price list id in a private SharedPreferences file, with the key
 * built by formatting the id into a fixed pattern. getInstance lazily creates one shared instance,
 * and the public constructor builds separate wrappers over the same file. Writes use commit, so
 * they are on disk when the setter returns.
 */
package net.jalraro.eorder2.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.jalraro.eorder2.util.Utils;

public class CategoryStatePreferences {
    private static final Object LOCK = new Object();
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object;
     * the context from the first call is the one kept.
     */
    private static volatile CategoryStatePreferences instance;

    private static final String PREF_FILE_NAME = "categories_state_prefs";
    private static final String PREF_PRICE_LIST_SINGLE_CATEGORY_FORMAT = "pricelistid_%s_category";

    private SharedPreferences prefs;

    public CategoryStatePreferences(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static CategoryStatePreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CategoryStatePreferences(context);
                }
            }
        }
        return instance;
    }


    public void setPriceListSingleCategories(Map<String, String> priceListIdSingleCategory) {
        // Utils.isMapEmpty decides when nothing is written at all.
        if (Utils.isMapEmpty(priceListIdSingleCategory)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : priceListIdSingleCategory.entrySet()) {
            String priceListId = entry.getKey();
            String singleCategory = entry.getValue();

            // An id of 42 becomes the key pricelistid_42_category, so a later write for the same
            // id overwrites the earlier one.
            String key = String.format(PREF_PRICE_LIST_SINGLE_CATEGORY_FORMAT, priceListId);
            editor.putString(key, singleCategory);
        }
        editor.commit();
    }

    public String getPriceListSingleCategory(String priceListId) {
        return prefs.getString(String.format(PREF_PRICE_LIST_SINGLE_CATEGORY_FORMAT, priceListId), null);
    }


    public void clear() {
        prefs.edit().clear().commit();
    }
}
