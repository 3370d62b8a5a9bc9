/*
 * Records the exception type of the last sync event in a private SharedPreferences file, or
 * removes it when the event carried no exception. Writes use commit, so they are stored before the
 * call returns.
 */
package net.jalraro.eorder2.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalraro.eorder2.service.sync.SyncServiceEvent;

public class SyncStatePreferences {
    private static final String PREF_NAME = "sync_state_prefs";

    private static final String PREF_EXCEPTION_TYPE = "ex_type";


    private final SharedPreferences prefs;

    public SyncStatePreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveSyncState(SyncServiceEvent event) {
        if (event.exception == null) {
            prefs.edit().remove(PREF_EXCEPTION_TYPE).commit();
        } else {
            prefs.edit().putInt(PREF_EXCEPTION_TYPE, event.exception.getType()).commit();
        }
    }

    /**
     * Returns 0 when no exception type is stored.
     */
    public int getRequestExceptionType() {
        return prefs.getInt(PREF_EXCEPTION_TYPE, 0);
    }

    public void removeRequestExceptionType() {
        prefs.edit().remove(PREF_EXCEPTION_TYPE).commit();
    }
}
