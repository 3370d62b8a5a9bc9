/*
 * RelativeLayout whose background switches between an idle color and a selected color through a
 * StateListDrawable supplied by SelectorAddingComponent. The three-argument constructor reads both
 * colors from the styled attributes. init passes the nonzero ones to the component and installs
 * its drawable. The layout then registers as the listener, so later calls to the color setters can
 * swap the background in through onSelectorDrawableChanged.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.components.SelectorAddingComponent;

/**
 * Simple implementation of {@link RelativeLayout} on steroids. The biggest feature, that attracts some attention, is selected/normal state management.
 */
public class AdvancedRelativeLayout extends RelativeLayout implements SelectorAddingComponent.OnSelectorChangedListener {

    private class LoadedAttrs {
        private int bacgroundColorOnSelect;
        private int bacgroundColorIddle;

        private void loadAttrs(TypedArray typedArray) {

            if (typedArray != null) {
                // Styleable index 0 is the idle color and index 1 the selected color; 0 means
                // unset for either.
                bacgroundColorOnSelect = typedArray.getColor(1,0);
                bacgroundColorIddle = typedArray.getColor(0,0);
                typedArray.recycle();
            }
            else {
                bacgroundColorOnSelect = 0;
                bacgroundColorIddle = 0;
            }
        }
    }

    private final LoadedAttrs loadedAttrs = new LoadedAttrs();

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private final SelectorAddingComponent selectorAddingComponent = new SelectorAddingComponent(getContext());

    public AdvancedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadedAttrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedRelativeLayout,
                defStyleAttr,
                0
        ));
        init();
    }

    public AdvancedRelativeLayout(Context context) {
        this(context, null);
    }

    public AdvancedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets background color, that will be used on view selection.
     */
    public void setBackgroundColorOnSelect(int color) {
        selectorAddingComponent.setColorOnSelect(color);
    }

    public void setBackgroundColorIddle(int color) {
        selectorAddingComponent.setColorIddle(color);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSelectorDrawableChanged(StateListDrawable selectorDrawable) {
        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(selectorDrawable);

        }
        else {
            setBackground(selectorDrawable);
        }
    }

    private void init() {
        if (loadedAttrs.bacgroundColorIddle != 0) {
            selectorAddingComponent.setColorIddle(loadedAttrs.bacgroundColorIddle);
        }
        if (loadedAttrs.bacgroundColorOnSelect != 0) {
            selectorAddingComponent.setColorOnSelect(loadedAttrs.bacgroundColorOnSelect);
        }
        // With both colors at 0 the inflated background is left alone; otherwise the selector
        // replaces it, e.g. an idle color alone still installs the selector.
        if (loadedAttrs.bacgroundColorIddle != 0 || loadedAttrs.bacgroundColorOnSelect != 0) {
            onSelectorDrawableChanged(selectorAddingComponent.getSelectorDrawable());
        }

        // Registered last, after the first drawable has been installed by the call above.
        selectorAddingComponent.setOnSelectorChangedListener(this);
    }

}
