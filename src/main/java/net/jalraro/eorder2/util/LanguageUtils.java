package net.jalraro.eorder2.util;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jalraro.eorder2.R;

public class LanguageUtils {

    public static final String CODE_RUSSIAN = "ru";
    public static final String CODE_ENGLISH = "en";
    public static final String CODE_LITHUANIAN = "lt";

    private static final String LOG_TAG = LanguageUtils.class.getSimpleName();
	
	/**
	 * Filled on first use from the string resources of the context passed then, and kept
	 * afterwards. Insertion order (en, ru, lt) is the order getLanguagesMap returns.
	 */
	private final static Map<String, String> languageNames = new LinkedHashMap<>();

    /**
     * Returns an empty string, never null, for an unknown or null code, and logs a warning.
     */
    public static String getLanguageName(Context context, String code) {
        if (languageNames.isEmpty()) {
            generateLanguageNames(context);
        }

        String languageName = languageNames.get(code);
        if (languageName == null) {
            Log.w(LOG_TAG, "there is no language name for code: " + code);
            languageName = "";
        }

        return languageName;
    }

    public static Map<String, String> getLanguagesMap(Context context) {
        if (languageNames.isEmpty()) {
            generateLanguageNames(context);
        }

        // Callers get a copy, so changing it leaves the cache untouched.
        return new LinkedHashMap<>(languageNames);
    }
	
	private static void generateLanguageNames(Context context){
		languageNames.clear();
        languageNames.put("en", context.getString(R.string.english));
        languageNames.put("ru", context.getString(R.string.russian));
        languageNames.put("lt", context.getString(R.string.lithuanian));
	}
	
}
