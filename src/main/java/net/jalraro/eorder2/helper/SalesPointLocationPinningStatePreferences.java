package net.jalraro.eorder2.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per sales point id, how far pinning its GPS location has come, so that a screen opened
 * again and the background jobs see the same state.
 */
public class SalesPointLocationPinningStatePreferences {

    private static final String PREF_FILE_NAME = "sales_point_location_pinning_state_prefs";
    private static final String PREF_SALES_POINT_STATE_FORMAT = "salespointid_%s_pinning_state";

    private final SharedPreferences prefs;

    public SalesPointLocationPinningStatePreferences(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A sales point with no stored state, or an unreadable one, gives NOT_STARTED.
     */
    public SalesPointLocationPinState getSalesPointPinningState(String salesPointId) {
        String value = prefs.getString(makeKey(salesPointId), null);
        if (value == null) {
            return SalesPointLocationPinState.NOT_STARTED;
        }
        try {
            return SalesPointLocationPinState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return SalesPointLocationPinState.NOT_STARTED;
        }
    }

    public void setSalesPointPinningState(String salesPointId, SalesPointLocationPinState state) {
        prefs.edit().putString(makeKey(salesPointId), state.name()).commit();
    }

    /**
     * Forgets the state, so the sales point reads as NOT_STARTED again.
     */
    public void clearSalesPointPinningState(String salesPointId) {
        prefs.edit().remove(makeKey(salesPointId)).commit();
    }

    private static String makeKey(String salesPointId) {
        return String.format(PREF_SALES_POINT_STATE_FORMAT, salesPointId);
    }
}
