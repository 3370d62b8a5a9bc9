/*
 * Keeps one integer state per request id in a private SharedPreferences file, keyed "state_" plus
 * the id. Writes use apply, so they show in memory at once and reach storage later.
 */
package net.jalraro.eorder2.service.locationservice;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationServicePreferences implements LocationRequestState {

    private static final String PREFERENCES_NAME = "location_service_prefs";
    private static final String PREF_FIELD_PREFIX_STATE = "state_";
    private final SharedPreferences prefs;

    public LocationServicePreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setRequestState(final String requestId, final int state) {
        prefs.edit().putInt(PREF_FIELD_PREFIX_STATE + requestId, state).apply();
    }

    public int getRequestState(final String requestId) {
        // Missing keys read as REQUEST_STATE_NOT_FOUND.
        return prefs.getInt(PREF_FIELD_PREFIX_STATE + requestId, REQUEST_STATE_NOT_FOUND);
    }

    public void clearRequestState(final String requestId) {
        prefs.edit().remove(PREF_FIELD_PREFIX_STATE + requestId).apply();
    }

    public void clear() {
        // Removes every key in this file, that is, all request states.
        prefs.edit().clear().apply();
    }
}
