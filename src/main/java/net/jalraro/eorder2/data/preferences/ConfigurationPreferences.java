/*
 * Holds app-wide settings in a private SharedPreferences file: whether user turnover is shown with
 * VAT, whether distances are in miles, the app language code and the price list report language
 * code. Every setter writes asynchronously with apply.
 */
package net.jalraro.eorder2.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationPreferences {
    private final Context context;
    private final SharedPreferences prefs;

    private static final String PREF_NAME = "base_configurations_prefs";

    private static final String PREF_SHOW_USER_TURNOVER_WITH_VAT = "showuserturnoverwithvat";
    private static final String PREF_IS_DISTANCE_UNIT_MILES = "is_distance_unit_miles";
    private static final String PREF_LANGUAGE = "language";
    private static final String PREF_PRICELIST_LANGUAGE = "pricelist_language";


    public ConfigurationPreferences(Context context) {
        this.context = context;
        this.prefs =  context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Returns null, not false, when the flag was never stored, so callers can tell an unset
     * preference from a stored false.
     */
    public Boolean isShowUserTurnoverWithVat() {
        return prefs.contains(PREF_SHOW_USER_TURNOVER_WITH_VAT) ? prefs.getBoolean(PREF_SHOW_USER_TURNOVER_WITH_VAT, false) : null;
    }

    public void setShowUserTurnoverWithVat(boolean showUserTurnoverWithVat) {
        prefs.edit().putBoolean(PREF_SHOW_USER_TURNOVER_WITH_VAT, showUserTurnoverWithVat).apply();
    }


    public boolean isDistanceUnitsIsMiles() {
        return prefs.getBoolean(PREF_IS_DISTANCE_UNIT_MILES, false);
    }

    public void setIsDistanceUnitsIsMiles(boolean isDistanceUnitsIsMiles) {
        prefs.edit().putBoolean(PREF_IS_DISTANCE_UNIT_MILES, isDistanceUnitsIsMiles).apply();
    }

    /**
     * Returns an empty string when no language has been saved.
     */
    public String getLanguageCode() {
        return prefs.getString(PREF_LANGUAGE, "");
    }

    public void setLanguageCode(String language) {
        prefs.edit().putString(PREF_LANGUAGE, language).apply();
    }

    public String getPriceListReportLanguageCode() {
        return prefs.getString(PREF_PRICELIST_LANGUAGE, "");
    }

    public void setPriceListReportLanguageCode(String priceListLanguage) {
        prefs.edit().putString(PREF_PRICELIST_LANGUAGE, priceListLanguage).apply();
    }


    /**
     * Removes every key, so isShowUserTurnoverWithVat returns null again and the other getters
     * fall back to false or empty strings.
     */
    public void clearConfigurations() {
        prefs.edit().clear().apply();
    }
}
