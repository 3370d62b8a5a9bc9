/*
 * Keeps UI and account state flags in a private SharedPreferences file: tutorial and dialog
 * display markers, whether any sales point has visits, and account health. Setters that take a
 * Boolean treat null as removing the key, so the matching getter falls back to its default.
 * Setters that take a primitive always store a value. Every write uses apply.
 */
package net.jalraro.eorder2.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class StatePreferences {
    private static final String PREF_FILE_NAME = "global_state_prefs";

    private static final String PREF_IS_VISITS_TUTORIAL_DIALOG_WAS_DISPLAYED = "is_visits_tutorial_dialog_displayed";
    private static final String PREF_DISPLAY_FIRST_ORDER_DIALOG_ON_ORDER_SENT = "display_first_order_dialog_on_order_sent";
    private static final String PREF_DISPLAY_WELCOME_DIALOG = "display_welcome_dialog";
    private static final String PREF_IS_ANY_SALES_POINT_CONTAINS_VISITS = "is_any_sales_point_contains_visits";
    private static final String PREF_IS_ACCOUNT_HEALTHY = "is_acc_healthy";


    private SharedPreferences prefs;

    public StatePreferences(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The caller supplies the default, which is returned until a value is stored or after it is
     * removed by passing null to the setter.
     */
    public boolean isAnySalesPointContainsVisits(boolean defaultValue) {
        return prefs.getBoolean(PREF_IS_ANY_SALES_POINT_CONTAINS_VISITS, defaultValue);
    }

    public void setIsAnySalesPointContainsVisits(Boolean isAnySalesPointContainsVisits) {
        if (isAnySalesPointContainsVisits == null) {
            prefs.edit().remove(PREF_IS_ANY_SALES_POINT_CONTAINS_VISITS).apply();
        } else {
            prefs.edit().putBoolean(PREF_IS_ANY_SALES_POINT_CONTAINS_VISITS, isAnySalesPointContainsVisits).apply();
        }
    }

    public boolean isVisitsTutorialDialogDisplayed() {
        return prefs.getBoolean(PREF_IS_VISITS_TUTORIAL_DIALOG_WAS_DISPLAYED, false);
    }

    /**
     * Passing null removes the key, and isVisitsTutorialDialogDisplayed then reports false.
     */
    public void setVisitsTutorialDialogDisplayed(Boolean isVisitsTutorialDialogDisplayed) {
        if (isVisitsTutorialDialogDisplayed == null) {
            prefs.edit().remove(PREF_IS_VISITS_TUTORIAL_DIALOG_WAS_DISPLAYED).apply();
        } else {
            prefs.edit().putBoolean(PREF_IS_VISITS_TUTORIAL_DIALOG_WAS_DISPLAYED, isVisitsTutorialDialogDisplayed).apply();
        }
    }

    public boolean isDisplayFirstOrderDialog() {
        return prefs.getBoolean(PREF_DISPLAY_FIRST_ORDER_DIALOG_ON_ORDER_SENT, false);
    }

    public void setDisplayFirstOrderDialog(Boolean isDisplayFirstOrderDialog) {
        if (isDisplayFirstOrderDialog == null) {
            prefs.edit().remove(PREF_DISPLAY_FIRST_ORDER_DIALOG_ON_ORDER_SENT).apply();
        } else {
            prefs.edit().putBoolean(PREF_DISPLAY_FIRST_ORDER_DIALOG_ON_ORDER_SENT, isDisplayFirstOrderDialog).apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public boolean isDisplayWelcomeDialog() {
        return prefs.getBoolean(PREF_DISPLAY_WELCOME_DIALOG, false);
    }

    public void setDisplayWelcomeDialog(boolean isDisplayWelcomeDialog) {
        prefs.edit().putBoolean(PREF_DISPLAY_WELCOME_DIALOG, isDisplayWelcomeDialog).apply();
    }

    /**
     * Unlike the other flags this defaults to true, so the account counts as healthy until false
     * is stored, and again after clear.
     */
    public boolean isAccountHealthy() {
        return prefs.getBoolean(PREF_IS_ACCOUNT_HEALTHY, true);
    }

    public void setAccountHealthy(boolean isAccountHealthy) {
        prefs.edit().putBoolean(PREF_IS_ACCOUNT_HEALTHY, isAccountHealthy).apply();
    }

    /**
     * Removes every flag, which restores each getter's default.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
