package net.jalraro.eorder2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.util.Utils;

/**
 * Keeps the account settings last received from the server (SettingsModel, stored as JSON) and
 * the per-user function permissions, with an in-memory copy of the model.
 */
public class SettingsPreferences {

    private static final String PREF_NAME = "settings_prefs";
    private static final String PREF_SETTINGS_MODEL = "settings_model";
    private static final String PREF_FUNCTION_PREFIX = "function_";

    /**
     * Function name under which setSettings stores the account's surveys flag.
     */
    private static final String FUNCTION_SURVEYS = "surveys";

    private final SharedPreferences prefs;
    private SettingsModel settings;

    public SettingsPreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: before any settings were saved, or when the stored JSON cannot be read, an
     * empty model (every function off) is returned.
     */
    public synchronized SettingsModel getSettings() {
        if (settings == null) {
            String json = prefs.getString(PREF_SETTINGS_MODEL, null);
            if (json != null) {
                try {
                    settings = Utils.getObjectMapper().readValue(json, SettingsModel.class);
                } catch (IOException e) {
                    CrashReporter.sendException(e);
                }
            }
            if (settings == null) {
                settings = new SettingsModel();
            }
        }
        return settings;
    }

    /**
     * Stores the model and the function flags derived from it. Null is ignored.
     */
    public synchronized void setSettings(SettingsModel settings) {
        if (settings == null) {
            return;
        }
        this.settings = settings;
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(PREF_SETTINGS_MODEL, Utils.getObjectMapper().writeValueAsString(settings));
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
        editor.putBoolean(PREF_FUNCTION_PREFIX + FUNCTION_SURVEYS, settings.isSurveysFunctionEnabled);
        editor.apply();
    }

    /**
     * A function that was never stored is not available.
     */
    public boolean isFunctionAvailable(String functionName) {
        return prefs.getBoolean(PREF_FUNCTION_PREFIX + functionName, false);
    }

    public void setFunctionAvailability(String functionName, boolean isAvailable) {
        prefs.edit().putBoolean(PREF_FUNCTION_PREFIX + functionName, isAvailable).apply();
    }

    /**
     * Forgets the model and every function flag.
     */
    public synchronized void clear() {
        settings = null;
        prefs.edit().clear().apply();
    }
}
