/*
 * Provides a two-state button that switches between an off and an on colour scheme when tapped,
 * painting the background of an inner frame, the label text and the icon mask. Each constructor
 * stores the attribute set and calls init, which reads XML values through Attrs, inflates the
 * layout into this view and applies the off colours, so every instance starts unchecked. A tap
 * reaches onClick, which toggles through changeState and then reports the new state to the
 * optional listener. Calls to setEnabled or changeState from code recolour the button without
 * notifying that listener.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.Enablable;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;

public class ColorableToggleButton extends LinearLayout implements View.OnClickListener, Enablable {
    /**
     * Field initialisers run before any constructor body, so this object already exists when init
     * calls prepareAttrs.
     */
    private final Attrs attrs = new Attrs();
    private final AttributeSet attributeSet;
    private AdvancedFrameLayout advancedFrameLayout;
    private AdvancedImageView icon;
    private View view;
    /**
     * Background colours: index 0 is used while unchecked and index 1 while checked. Filled from
     * resources in init and replaced by setDisabledStateColor and setEnabledStateColor.
     */
    private int[] stateColors;
    /**
     * Text colours with the same indexing as stateColors. They are also applied to the icon mask,
     * so the icon and the label always share a colour.
     */
    private int[] textStateColors;
    private boolean checked = false;
    private TextView textView;
    private OnStateChangedListener onStateChangedListener;
    /**
     * When false, taps are ignored, but setEnabled and changeState still change the state.
     */
    private boolean enabledStateChanging = true;

    public ColorableToggleButton(Context context) {
        super(context);
        // With a null set, prepareAttrs gets the fallback values from its get calls. The text is
        // then null and every dimension and the image keep their "not set" markers.
        attributeSet = null;
        init();
    }

    public ColorableToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before init, because init passes this field to prepareAttrs.
        this.attributeSet = attrs;
        init();
    }

    public ColorableToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attributeSet = attrs;
        init();
    }

    public boolean isEnabledStateChanging() {
        return enabledStateChanging;
    }

    public void setEnabledStateChanging(boolean enabledStateChanging) {
        this.enabledStateChanging = enabledStateChanging;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public boolean isEnabled() {
        // Returns the toggle state rather than the View's enabled flag, so true means the button
        // is on.
        return checked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Changes only the toggle state and the background and text colours. super.setEnabled is
        // not called, and the icon colour follows the text colour.
        checked = enabled;
        if (enabled) {
            setStateColor(stateColors[1]);
            setTextColor(textStateColors[1]);
            setIconColor(textStateColors[1]);
        } else {
            setStateColor(stateColors[0]);
            setTextColor(textStateColors[0]);
            setIconColor(textStateColors[0]);
        }
    }

    private void setStateColor(int color) {
        advancedFrameLayout.setBackgroundColor(color);
    }

    private void setTextColor(int color) {
        textView.setTextColor(color);
    }

    private void setIconColor(int color) {
        icon.setMaskColor(color);
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public void setEnabledStateColor(int color) {
        // Repaints through setEnabled(checked), so a new on colour shows at once if the button is
        // already on. The listener is not called.
        stateColors[1] = color;
        setEnabled(checked);
    }

    public void setDisabledStateColor(int color) {
        // Same as setEnabledStateColor, but for the unchecked background in slot 0.
        stateColors[0] = color;
        setEnabled(checked);
    }

    public void setInnerPaddingLeft(int leftPadding) {
        // Only the left padding changes. The other three sides are read back from the text view,
        // so they keep their current values.
        textView.setPadding(leftPadding, textView.getPaddingTop(), textView.getPaddingRight(),
                textView.getPaddingBottom());
    }

    public void setInnerPaddingRight(int rightPadding) {
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), rightPadding,
                textView.getPaddingBottom());
    }

    public void setImageWidth(int imageWidth) {
        // Writes straight into the icon's existing layout params, which the inflated layout
        // supplies.
        icon.getLayoutParams().width = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        icon.getLayoutParams().height = imageHeight;
    }

    @Override
    public void onClick(View v) {
        // With enabledStateChanging off, the tap is swallowed: the button does not toggle and the
        // listener is not called.
        if (enabledStateChanging) {
            changeState();
            if (onStateChangedListener != null) {
                // The listener receives the state after the toggle. For example, tapping an
                // unchecked button passes true.
                onStateChangedListener.onStateChanged(checked);
            }
        }
    }

    private void init() {
        // Attributes are read first because the steps below apply the text, paddings and image
        // taken from them.
        attrs.prepareAttrs(attributeSet);

        // With this as the root, View.inflate attaches the layout and returns the root. As a
        // result, view is this widget, and the lookups below search its own tree.
        view = View.inflate(getContext(), R.layout.ll_v3_custom_toogle_btn, this);
        textView = (TextView) view.findViewById(R.id.tv_text);
        advancedFrameLayout = (AdvancedFrameLayout) view.findViewById(R.id.fl_toggle_btn_main);
        icon = (AdvancedImageView) view.findViewById(R.id.icon);

        stateColors = new int[2];
        stateColors[0] = getContext().getResources().getColor(R.color.gray_idle);
        stateColors[1] = getContext().getResources().getColor(R.color.green_idle);
        textStateColors = new int[2];
        textStateColors[0] = getContext().getResources().getColor(R.color.btn_text_pasive);
        textStateColors[1] = getContext().getResources().getColor(R.color.btn_text_active);

        // Starts with the off look, matching the initial false value of checked.
        setStateColor(stateColors[0]);
        setTextColor(textStateColors[0]);

        setIconColor(textStateColors[0]);

        setText(attrs.text);
        // -1 is the fallback Attrs stores when a dimension is absent. In that case the layout's
        // own padding or size stays unchanged.
        if (attrs.innerPaddingLeft != -1) {
            setInnerPaddingLeft(attrs.innerPaddingLeft);
        }
        if (attrs.innerPaddingRight != -1) {
            setInnerPaddingRight(attrs.innerPaddingRight);
        }
        // Resource id 0 means no image attribute was given. The icon is then set to GONE, so it
        // takes no space.
        if (attrs.imgResource == 0) {
            icon.setVisibility(GONE);
        } else {
            icon.setImageResource(attrs.imgResource);
            icon.setVisibility(VISIBLE);
        }
        if (attrs.imgWidth != -1) {
            setImageWidth(attrs.imgWidth);
        }
        if (attrs.imgHeight != -1) {
            setImageHeight(attrs.imgHeight);
        }
        // Because view is this widget, a tap anywhere on it reaches onClick.
        view.setOnClickListener(this);
    }

    /**
     * Flips checked and applies the matching colour set. Unlike onClick, this method never calls
     * the listener.
     */
    public void changeState() {
        if (checked) {
            checked = false;
            setStateColor(stateColors[0]);
            setTextColor(textStateColors[0]);
            setIconColor(textStateColors[0]);
        } else {
            checked = true;
            setStateColor(stateColors[1]);
            setTextColor(textStateColors[1]);
            setIconColor(textStateColors[1]);
        }
    }

    public interface OnStateChangedListener {
        public void onStateChanged(boolean enabled);
    }

    /**
     * Holds the XML values read once during init. A value of -1 for dimensions or 0 for the image
     * resource means the attribute was not set.
     */
    private class Attrs {
        private String text;
        private int innerPaddingLeft;
        private int innerPaddingRight;
        private int imgResource;
        private int imgWidth;
        private int imgHeight;


        private void prepareAttrs(AttributeSet attrs) {
            // Reads the ColorableToggleButton attribute set through the theme, with no default
            // style attribute and no default style resource.
            TypedArray typedArray =
                    getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ColorableToggleButton, 0, 0);
            try {
                // indices into R.styleable.ColorableToggleButton
                text = typedArray.getString(5);
                innerPaddingLeft = typedArray.getDimensionPixelSize(3, -1);
                innerPaddingRight = typedArray.getDimensionPixelSize(4, -1);
                imgResource = typedArray.getResourceId(1, 0);
                imgWidth = typedArray.getDimensionPixelSize(2, -1);
                imgHeight = typedArray.getDimensionPixelSize(0, -1);
            } finally {
                // Recycled in finally, so the TypedArray is released even if one of the reads
                // throws.
                typedArray.recycle();
            }
        }
    }
}
