/*
 * Touch listener that recognises horizontal swipes. ACTION_DOWN stores the start point and clears
 * the result, and each ACTION_MOVE compares the current point with that start. Callers read
 * swipeDetected() or getAction() after events are delivered. The result stays until the next
 * ACTION_DOWN. onTouch returns true, consuming the event, only on a move that qualifies as a
 * swipe; all other events pass on to the view.
 */
package net.jalraro.eorder2.util;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.jalraro.eorder2.misc.MLog;

public class SwipeDetector implements View.OnTouchListener {
    private static final String logTag = "SwipeDetector";

    public static final int VERTICAL_MIN_DISTANCE = 40;

    /**
     * Horizontal threshold in the same units as MotionEvent.getX, which are pixels.
     */
    private static final int MIN_DISTANCE = 100;

    public static final int HORIZONTAL_MIN_DISTANCE = 100;

    /**
     * The down coordinates are set on ACTION_DOWN; the up coordinates are overwritten on each
     * move.
     */
    private float downX, downY, upX, upY;

    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    public enum Action {
        LR,                                                                                            // Left to Right
        RL,                                                                                            // Right to Left
        TB,                                                                                            // Top to bottom
        BT,                                                                                            // Bottom to Top
        None                                                                                        // when no action was detected
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Positive deltas mean the finger moved left or up from where it went down.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                // mostly vertical movement is not a swipe
                if (Math.abs(deltaY) * 1.5 > Math.abs(deltaX)) {
                    // The horizontal travel must exceed 1.5 times the vertical travel. Example:
                    // deltaX -120 and deltaY 90 give 135 > 120, so the move is rejected even
                    // though it passes the distance threshold.
                    return false;
                }
                MLog.d(logTag, "deltaX: " + deltaX + " deltaY: " + deltaY);
                // left or right
                if (Math.abs(deltaX) > MIN_DISTANCE) {

                    // Example: down at x 50 and moved to x 200 gives deltaX -150, which is past
                    // 100, so the result is LR. A travel of exactly 100 does not count because the
                    // check is strict.
                    if (deltaX < 0) {
                        Log.i(logTag, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        return true;
                    } else if (deltaX > 0) {
                        Log.i(logTag, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                }
                // Below the threshold the stored action is left as it was, so a swipe already
                // detected in this gesture stays reported.
                return false;
            }
        }
        // ACTION_UP, ACTION_CANCEL and other actions neither change nor clear the stored result.
        return false;
    }
}
