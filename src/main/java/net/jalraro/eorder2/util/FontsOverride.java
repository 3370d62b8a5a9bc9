package net.jalraro.eorder2.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.jalraro.eorder2.misc.MLog;

/**
 * Replaces one of the default typefaces of Typeface (e.g. "SANS_SERIF") with a font from the
 * assets, so views that use that default get the app font.
 */
public class FontsOverride {

    private FontsOverride() {
    }

    /**
     * Loads the asset font and puts it in the named static Typeface field. When the font or the
     * field cannot be had, the system default stays and the reason is logged.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            replaceFont(staticTypefaceFieldName, typeface);
        } catch (RuntimeException e) {
            MLog.w("FontsOverride", "Cannot load font " + fontAssetName + ": " + e.getMessage());
        }
    }

    private static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                return;
            }
            field.setAccessible(true);
            field.set(null, newTypeface);
        } catch (Exception e) {
            // Newer platforms keep these fields final, so the default cannot be swapped there.
            MLog.w("FontsOverride", "Cannot replace " + staticTypefaceFieldName + ": " + e);
        }
    }
}
