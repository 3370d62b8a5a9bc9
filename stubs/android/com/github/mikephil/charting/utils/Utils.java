// Stand-in for the chart library's Utils (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Size helpers for chart drawing.
 */
public final class Utils {

    private Utils() {
    }

    /** Density-independent pixels to pixels, by the system display density. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Height in pixels of the text drawn with the paint. */
    public static int calcTextHeight(Paint paint, String demoText) {
        Rect bounds = new Rect();
        paint.getTextBounds(demoText, 0, demoText.length(), bounds);
        return bounds.height();
    }
}
