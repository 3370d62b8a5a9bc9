// Stand-in for the chart library's ValueFormatter (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.utils;

/**
 * Turns a chart value into the text drawn for it.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
