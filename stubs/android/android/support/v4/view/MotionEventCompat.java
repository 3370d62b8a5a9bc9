package android.support.v4.view;

import android.view.MotionEvent;

/**
 * Stands in for the old support library's MotionEventCompat, which the served StaggeredGridView library
 * loads: the three calls it makes, answered by the platform's MotionEvent.
 */
public final class MotionEventCompat {

    private MotionEventCompat() {
    }

    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
