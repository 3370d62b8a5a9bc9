package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the old support library's ViewCompat, which the served StaggeredGridView library loads:
 * the two calls it makes, answered by the platform's View.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean hasTransientState(View view) {
        return view.hasTransientState();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
