/*
 * Builds styled MPAndroidChart data sets and assigns palette colors to keys. All of them draw from
 * one palette made by concatenating three ColorTemplate arrays.
 */
package net.jalraro.eorder2.util;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartUtils {

    public static PieDataSet getPreparedPieDataSet(Collection<Entry> entries, String label, Collection<Integer> colors) {
        PieDataSet set;
        ArrayList<Entry> valsComp1 = new ArrayList<>();
        valsComp1.addAll(entries);
        set = new PieDataSet(valsComp1, label);
        // Caller colors are copied into a new list; when there are none, the full default palette
        // is used.
        if (!Utils.isCollectionEmpty(colors)) {
            set.setColors(new ArrayList<Integer>(colors));
        } else {
            set.setColors(getColors());
        }
        set.setSliceSpace(7f);
        return set;
    }

    public static int getColor(int counter) {
        List<Integer> colors = getColors();
        // Out-of-range indices do not wrap: any counter at or past the palette size gets the first
        // color, and a negative counter makes get throw.
        if (colors.size() <= counter) {
            return colors.get(0);
        } else {
            return colors.get(counter);
        }
    }

    public static ArrayList<Integer> getColors() {
        ArrayList<Integer> colors = new ArrayList<>();

        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        return colors;
    }

    public static LineDataSet getPreparedLineDataSet(ArrayList<Entry> entries, String label, int definedColor) {
        LineDataSet lineDataSet;

        lineDataSet = new LineDataSet(entries, label);
        // 0 means no color was chosen, so the first palette color is used for both the line and
        // the circles.
        if (definedColor == 0) {
            lineDataSet.setColor(getColor(0));
            lineDataSet.setCircleColor(getColor(0));
        } else {
            lineDataSet.setColor(definedColor);
            lineDataSet.setCircleColor(definedColor);
        }
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleSize(4f);

        return lineDataSet;
    }

    /**
     * Colors follow the keys' iteration order, starting at index 0. Once the keys outnumber the
     * palette entries, the remaining keys all share the first color.
     */
    public static Map<String, Integer> generateColorsMap(Collection<String> keys) {
        Map<String, Integer> colorMap = new HashMap<>(keys.size());
        int colorIndex = 0;
        for (String key : keys) {
            colorMap.put(key, getColor(colorIndex));
            colorIndex++;
        }
        return colorMap;
    }
}
