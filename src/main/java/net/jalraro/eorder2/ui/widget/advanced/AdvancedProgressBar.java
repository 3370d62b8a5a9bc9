/*
 * ProgressBar whose indeterminate drawable can be tinted by a mask color, which is read from the
 * AdvancedProgressBar styleable in the three-argument constructor or set later through
 * setMaskColor.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import net.jalraro.eorder2.R;

public class AdvancedProgressBar extends ProgressBar {


    private class LoadedAttrs {
        private int maskColor;

        private void loadAttrs(TypedArray typedArray) {

            if (typedArray != null) {
                // Index 0 holds the mask color; 0 means none, and without an array the field keeps
                // its default of 0.
                maskColor = typedArray.getColor(0, 0);
                typedArray.recycle();
            }
        }
    }

    private final LoadedAttrs loadedAttrs = new LoadedAttrs();

    public AdvancedProgressBar(Context context) {
        this(context, null);
    }

    public AdvancedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadedAttrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedProgressBar,
                defStyleAttr,
                0
        ));
        init();
    }

    public void setMaskColor(int maskColor) {
        // Only the indeterminate drawable is filtered; MULTIPLY scales each pixel's channels by
        // those of the color.
        getIndeterminateDrawable().setColorFilter(maskColor, PorterDuff.Mode.MULTIPLY);
    }

    private void init() {
        // A color of 0 skips tinting and leaves the drawable as inflated.
        if (loadedAttrs.maskColor != 0) {
            setMaskColor(loadedAttrs.maskColor);
        }
    }

}
