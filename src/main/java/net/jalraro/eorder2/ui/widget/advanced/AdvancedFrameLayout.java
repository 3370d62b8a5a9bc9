/*
 * FrameLayout that can give itself rounded corners and a selected/idle background built by
 * SelectorAddingComponent. The three-argument constructor reads a corner radius and two colors
 * from the styled attributes. init then applies the radius, seeds the selector colors and installs
 * the selector drawable if either color was set. It registers as the listener last, so later color
 * changes reach the background through onSelectorDrawableChanged. The radius is kept in
 * Configurations so setBackgroundColor can reapply it after swapping in a plain color drawable.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.components.CornersAddingComponent;
import net.jalraro.eorder2.ui.widget.advanced.components.SelectorAddingComponent;

public class AdvancedFrameLayout extends FrameLayout implements SelectorAddingComponent.OnSelectorChangedListener {

    private class LoadedAttrs {
        private float cornerRadius;
        private int bacgroundColorOnSelect;
        private int bacgroundColorIddle;

        private void loadAttrs(TypedArray typedArray) {

            if (typedArray != null) {
                // Styleable indexes: 0 is the idle color, 1 the selected color and 2 the corner
                // radius; a value of 0 means unset and is skipped in init.
                cornerRadius = typedArray.getFloat(2, 0);
                bacgroundColorOnSelect = typedArray.getColor(1,0);
                bacgroundColorIddle = typedArray.getColor(0,0);
                typedArray.recycle();
            }
            else {
                // The colors keep their default of 0 here, which init treats as unset.
                cornerRadius = 0;
            }
        }
    }

    private class Configurations {
        private float cornerRadius;
    }

    private final LoadedAttrs loadedAttrs = new LoadedAttrs();

    private final Configurations configurations = new Configurations();

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context when this component is created.
     */
    private final SelectorAddingComponent selectorAddingComponent = new SelectorAddingComponent(getContext());

    public AdvancedFrameLayout(Context context) {
        this(context, null);
    }

    public AdvancedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadedAttrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedFrameLayout,
                defStyleAttr,
                0
        ));
        init();
    }

    @Override
    public void setBackgroundColor(int color) {
        // A new ColorDrawable replaces any rounded or selector background, so a nonzero stored
        // radius is applied again with the new color.
        setBackground(new ColorDrawable(color));
        if (configurations.cornerRadius != 0) {
            setCornerRadius(configurations.cornerRadius);
        }
    }

    public void setCornerRadius(float radius) {
        configurations.cornerRadius = radius;
        // The color is read back from the current background; if that is not a ColorDrawable, 0 is
        // passed as the color.
        CornersAddingComponent.addCornersToView(
                radius,
                getBackgroundColor(),
                this
        );
    }

    public float getCornerRadius() {
        return configurations.cornerRadius;
    }

    /**
     * Only a ColorDrawable's color can be read back; any other background, including a selector or
     * none, gives 0.
     */
    public int getBackgroundColor() {
        Drawable drawable = getBackground();
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        else {
            return 0;
        }
    }

    public void setBackgroundColorOnSelect(int color) {
        selectorAddingComponent.setColorOnSelect(color);
    }

    public void setBackgroundColorIddle(int color) {
        selectorAddingComponent.setColorIddle(color);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // View.setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(background);
        }
        else {
            super.setBackground(background);
        }
    }

    @Override
    public void onSelectorDrawableChanged(StateListDrawable selectorDrawable) {
        setBackground(selectorDrawable);
    }

    private void init() {
        if (loadedAttrs.cornerRadius != 0) {
            setCornerRadius(loadedAttrs.cornerRadius);
        }

        // The listener is attached only after this setup, so the explicit call below installs the
        // first selector background.
        if (loadedAttrs.bacgroundColorIddle != 0) {
            selectorAddingComponent.setColorIddle(loadedAttrs.bacgroundColorIddle);
        }
        if (loadedAttrs.bacgroundColorOnSelect != 0) {
            selectorAddingComponent.setColorOnSelect(loadedAttrs.bacgroundColorOnSelect);
        }
        // When either color is set, the selector replaces whatever background the corner step
        // produced; with both at 0 the background is left untouched.
        if (loadedAttrs.bacgroundColorIddle != 0 || loadedAttrs.bacgroundColorOnSelect != 0) {
            onSelectorDrawableChanged(selectorAddingComponent.getSelectorDrawable());
        }

        selectorAddingComponent.setOnSelectorChangedListener(this);
    }

}
