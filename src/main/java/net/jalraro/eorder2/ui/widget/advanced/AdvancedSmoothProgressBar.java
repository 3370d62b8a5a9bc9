/*
 * SmoothProgressBar that couples the view's alpha to starting and stopping its
 * SmoothProgressDrawable, so the bar is shown while it runs and hidden after a full stop.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public class AdvancedSmoothProgressBar extends SmoothProgressBar {

    public AdvancedSmoothProgressBar(Context context) {
        super(context);
    }

    public AdvancedSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fetches the indeterminate drawable and throws a RuntimeException unless it is a
     * SmoothProgressDrawable, so the methods below can call its API directly.
     */
    protected SmoothProgressDrawable checkAnIndeterminateDrawable() {

        Drawable ret = getIndeterminateDrawable();

        if (!(ret instanceof SmoothProgressDrawable)) {
            throw new RuntimeException("The drawable is not a SmoothProgressDrawable");
        }
        return (SmoothProgressDrawable) ret;
    }

    public void setFullStartState() {
        setAlpha(1);
        // Progressive start is switched off before start(), so the drawable starts without its
        // progressive phase.
        checkAnIndeterminateDrawable().setProgressiveStartActivated(false);
        checkAnIndeterminateDrawable().start();
    }

    public void setFullStopState() {

        checkAnIndeterminateDrawable().progressiveStop();

        // Alpha drops to 0 right after progressiveStop is requested, so its stop animation is not
        // seen.
        setAlpha(0);

    }

    @Override
    public void progressiveStart() {
        setAlpha(1);
        super.progressiveStart();
    }

    @Override
    public void progressiveStop() {
        // Alpha is set back to 1 so the progressive stop stays visible even if setFullStopState
        // hid the view earlier.
        setAlpha(1);
        super.progressiveStop();
    }

}
