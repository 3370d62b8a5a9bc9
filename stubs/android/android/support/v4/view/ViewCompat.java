package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the old support library's ViewCompat, which the staggered grid
 * (com.etsy.android.grid 1.0.5) uses and which no registry here serves: the members it calls,
 * passed on to androidx.core.view.ViewCompat.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean hasTransientState(View view) {
        return androidx.core.view.ViewCompat.hasTransientState(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
