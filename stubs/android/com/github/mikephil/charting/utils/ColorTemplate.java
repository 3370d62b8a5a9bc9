// Stand-in for the chart library's ColorTemplate (com.github.mikephil.charting, old API): only what this project calls.
// The palettes are plain colours chosen here, not the library's.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Ready-made colour palettes for charts.
 */
public class ColorTemplate {
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(230, 80, 60), Color.rgb(245, 160, 40), Color.rgb(250, 210, 60),
            Color.rgb(90, 180, 90), Color.rgb(60, 130, 200)
    };
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(200, 230, 225), Color.rgb(150, 205, 200), Color.rgb(110, 175, 170),
            Color.rgb(80, 140, 140), Color.rgb(50, 100, 105)
    };
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(220, 90, 140), Color.rgb(250, 150, 90), Color.rgb(240, 220, 120),
            Color.rgb(130, 200, 130), Color.rgb(120, 160, 230)
    };
}
