package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose background drawable automatically gets pressed and disabled states.
 */
public class SAutoBgButton extends Button {
    public SAutoBgButton(Context context) {
        super(context);
    }

    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAutoBgButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each background set through this method is wrapped as the only layer of the state-handling
     * drawable.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        // apply button states background
        d = new SAutoBgButtonBackgroundDrawable(d);
        super.setBackgroundDrawable(d);
    }

    /**
     * This drawable will handle the pressed and disabled states, while preserving the others (as selected)
     */

    protected class SAutoBgButtonBackgroundDrawable extends LayerDrawable {
        /**
         * Value between 0 and 255
         */
        protected int _disabledAlpha = 100;

        /**
         * Multiplies each channel by LTGRAY's 0xCC/0xFF, about 0.8, and adds 1. This darkens the
         * pressed state.
         */
        protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

        public SAutoBgButtonBackgroundDrawable(Drawable d) {
            super(new Drawable[] { d });
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;

            // A state missing from the array counts as false. No state_enabled entry means
            // disabled.
            for (int state : states)
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                } else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }

            // need to mutate so that each instance will have its own filter
            this.mutate();
            this.setAlpha(255);

            // check for pressed and disabled states
            if (enabled && pressed) {
                this.setColorFilter(_pressedFilter);
            } else if (!enabled) {
                this.setColorFilter(null);
                // 100 of 255 is about 39% opacity.
                this.setAlpha(_disabledAlpha);
            } else {
                this.setColorFilter(null);
            }

            invalidateSelf();

            // Passes the states on to the wrapped layer.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the view forward state changes to onStateChange.
            return true;
        }
    }
}
