/*
 * ImageView that tints its image by multiplying it with a mask color, which is read from the
 * AdvancedImageView styleable at construction or set later. Each constructor stores its
 * AttributeSet in a final field and then calls init, which reads the color and applies it when it
 * is nonzero.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.jalraro.eorder2.R;

public class AdvancedImageView extends ImageView {

    private class Attrs {
        private int maskColor;

        /**
         * Reads index 0 of the styleable with no default style; recycle sits in finally so the
         * pooled array is returned even if reading throws.
         */
        private void prepareAttrs(AttributeSet attrs) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.AdvancedImageView,
                    0, 0
            );

            try {
                maskColor = a.getColor(0, 0);
            } finally {
                a.recycle();
            }
        }

    }

    private final Attrs attrs = new Attrs();

    public AdvancedImageView(Context context) {
        super(context);
        this.AttributeSet = null;
        init();
    }

    public AdvancedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.AttributeSet = attrs;
        init();
    }

    public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.AttributeSet = attrs;
        init();
    }

    public void setMaskColor(int maskColor) {
        // A mask of 0 means no mask, and any existing color filter is removed.
        if (maskColor == 0) {
            setColorFilter(null);
        }
        else {
            // MULTIPLY scales each pixel by the color, e.g. a white pixel takes on the mask color
            // exactly.
            setColorFilter(maskColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public boolean isInEditMode() {
        // Always reports false, so init applies the mask even in a layout preview.
        return false;
    }

    private void init() {
        attrs.prepareAttrs(this.AttributeSet);
        if (!isInEditMode() && attrs.maskColor != 0) {
            setMaskColor(attrs.maskColor);
        }
    }

    private void recycleDrawable() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            bitmap.recycle();
        }

    }

    /**
     * Assigned in every constructor before init runs, since init reads it; the context-only
     * constructor leaves it null.
     */
    private final AttributeSet AttributeSet;

}
