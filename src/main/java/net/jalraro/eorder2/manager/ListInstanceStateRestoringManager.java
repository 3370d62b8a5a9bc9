/*
 * Saves a ListView's scroll position into a Bundle as the first visible item index plus that
 * item's top offset in pixels, and restores it with setSelectionFromTop.
 */
package net.jalraro.eorder2.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class ListInstanceStateRestoringManager {

    private static final String SAVE_ARG_IDX = "idx";
    private static final String SAVE_ARG_POSITION = "pos";

    public static void restoreInstanceState(ListView lv, Bundle savedInstanceState){
        // Missing keys read as 0, which scrolls to the top.
        if(savedInstanceState != null){
            int idx = savedInstanceState.getInt(SAVE_ARG_IDX);
            int pos = savedInstanceState.getInt(SAVE_ARG_POSITION);
            lv.setSelectionFromTop(idx, pos);
        }
    }

    public static void saveInstanceState(ListView lv, Bundle outState) {
        if(lv != null){
            // Save scroll position.
            int idx = lv.getFirstVisiblePosition();
            View v = lv.getChildAt(0);
            // An empty list has no child view, so the offset falls back to 0.
            int pos = (v == null) ? 0 : v.getTop();
            outState.putInt(SAVE_ARG_IDX, idx);
            outState.putInt(SAVE_ARG_POSITION, pos);
        }

    }
}
