/*
 * Keeps a few app-wide flags and a set of enabled catalog IDs in a private SharedPreferences file,
 * writing each value synchronously through putValue and wiping all of them with clear.
 */
package net.jalraro.eorder2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationStateHolder {

    private static final String PREFERENCES_NAME = "application_state_holder";

    public static final String PREF_RESET_CATALOGS = "reset_catalogs";
    public static final String PREF_IS_EXITING_WITH_MENU_BTN = "is_exiting_with_menu_btn";
    public static final String PREF_ENABLED_CATALOG_IDS = "enabled_catalog_ids";

    private final SalesApplication application;
    private final SharedPreferences preferences;

    public ApplicationStateHolder(SalesApplication application) {
        this.application = application;
        preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Chooses the setter from the runtime type: null removes the key, and a List is copied into a
     * HashSet, so duplicates collapse and order is lost. Any other type stores nothing, though the
     * empty edit is still committed.
     */
    public void putValue(String name, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, ((Boolean) value));
        } else if (value instanceof Set<?>) {
            //noinspection unchecked
            editor.putStringSet(name, ((Set<String>) value));
        } else if (value instanceof List<?>) {
            //noinspection unchecked
            editor.putStringSet(name, new HashSet<>(((List<String>) value)));
        }
        editor.commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

}
