/*
 * DatePicker that, on each touch down, asks its parent chain not to intercept the gesture, so an
 * enclosing scroll container does not take over drags meant for the picker's own wheels.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

/**
 * DatePicker that supports horizontal scroll when inside other scroll group
 */
public class AdvancedDatePicker extends DatePicker {


    public AdvancedDatePicker(Context context) {
        super(context);
    }

    public AdvancedDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            // Only ACTION_DOWN is handled, because the disallow request made at the start of a
            // gesture holds for the rest of that gesture.
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
        }

        // Always returning false means the picker never steals events from its own child widgets.
        return false;
    }

}
