/*
 * A tappable LinearLayout that cycles through numbered states, each with its own text, text color,
 * background color, icon and icon tint. Construction reads four optional size attributes, inflates
 * the layout, binds its views through ViewHolder and applies those sizes. The per-state setters
 * only fill entries in the states map, creating missing ones. The views change only when
 * updateViews runs, through setCurrentState, changeState or a direct call. When enabled, a tap
 * advances currentState from 0 up to maxState inclusive, wraps to 0, redraws and notifies the
 * listener.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.Enablable;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.util.ViewUtils;

public class MultiStateToggleButton extends LinearLayout implements View.OnClickListener, Enablable {


    /**
     * Used as a key into states; updateViews needs an entry for whatever value this holds.
     */
    private int currentState = 0;
    /**
     * Highest index reached before wrapping. With the default of 2 the cycle is 0, 1, 2, 0. Every
     * reachable index needs a states entry, either one of the defaults 0 to 2 or one made by a
     * setter.
     */
    private int maxState = DEFAULT_MAX_STATE;
    /**
     * Kept separately from the View's own enabled flag. setEnabled writes only this field, and
     * onClick is the only place that reads it.
     */
    private boolean enabled = true;
    /**
     * Held so init can read the XML attributes; it is null for the code-only constructor.
     */
    private final AttributeSet attributeSet;
    private OnStateChangedListener onStateChangedListener;

    private final ViewHolder holder = new ViewHolder();
    /**
     * Field initializers run after super() returns but before the rest of the constructor body, so
     * states, holder and attrs already exist when init is called.
     */
    private final Map<Integer, SingleState> states = createDefaultStates();
    private final Attrs attrs = new Attrs();


    public MultiStateToggleButton(Context context) {
        super(context);
        this.attributeSet = null;
        init();
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attributeSet = attrs;
        init();
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attributeSet = attrs;
        init();
    }

    /**
     * @return current, selected state
     */
    public int getCurrentState() {
        return currentState;
    }

    /**
     * set toggle button selected state to {@code theState}
     */
    public void setCurrentState(int theState) {
        // No range check: theState must already be a key in states, or updateViews fails on a null
        // entry.
        this.currentState = theState;
        updateViews();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean theEnabled) {
        this.enabled = theEnabled;
    }

    /**
     * Set text which will be displayed in toggle button
     */
    public void setText(int theState, String theText) {
        // Like the other per-state setters, this only records the value; the visible button is
        // updated on the next updateViews.
        createStateIfNotExists(theState);
        states.get(theState).text = theText;
    }

    /**
     * Set foreground color of icon color. Default is transparent, override not often is needed
     */
    public void setIconColor(int theState, int theColor) {
        createStateIfNotExists(theState);
        states.get(theState).imgColorMask = theColor;
    }

    public void setStateColor(int theState, int theColor) {
        createStateIfNotExists(theState);
        states.get(theState).bgColor = theColor;
    }

    /**
     * set text color
     */
    public void setTextColor(int theState, int theColor) {
        createStateIfNotExists(theState);
        states.get(theState).textColor = theColor;
    }

    /**
     * set how much states has button
     */
    public void setMaxState(int theMaxState) {
        // Creates no states, so every index up to the new maximum must be given an entry through a
        // setter before the cycle reaches it.
        this.maxState = theMaxState;
    }

    /**
     * listener for onStateChanged event
     */
    public void setOnStateChangedListener(OnStateChangedListener theListener) {
        this.onStateChangedListener = theListener;
    }

    public void setInnerPaddingLeft(int theValue) {
        // Replaces only the left padding of the text, keeping the other three sides as they are.
        holder.textView.setPadding(theValue, holder.textView.getPaddingTop(), holder.textView.getPaddingRight(),
                holder.textView.getPaddingBottom());
    }

    public void setInnerPaddingRight(int theValue) {
        holder.textView.setPadding(holder.textView.getPaddingLeft(),
                holder.textView.getPaddingTop(), theValue, holder.textView.getPaddingBottom());
    }

    public void setImageWidth(int theValue) {
        // Edits the existing LayoutParams in place; the new size is used at the next layout pass.
        holder.icon.getLayoutParams().width = theValue;
    }

    public void setImageHeight(int theValue) {
        holder.icon.getLayoutParams().height = theValue;
    }

    public void setImageResource(int theState, int theDrawable) {
        createStateIfNotExists(theState);
        states.get(theState).imgRes = theDrawable;
    }

    @Override
    public void onClick(View theView) {
        // While disabled, a tap neither changes the state nor reaches the listener.
        if (enabled) {
            changeState();

            if (onStateChangedListener != null) {
                onStateChangedListener.onStateChanged(currentState);
            }
        }
    }

    private void init() {
        // Must come before the views are prepared, because updatePaddings reads the attribute
        // values.
        attrs.prepareAttrs(attributeSet);

        // Inflating with this as the root attaches the layout and returns this view, so the click
        // listener ends up on the whole button.
        View mainView = View.inflate(getContext(), R.layout.view_multistate_toogle_btn, this);
        holder.prepare(mainView);
        updatePaddings();
        mainView.setOnClickListener(this);
    }

    private void updatePaddings() {
        // -1 is the default prepareAttrs stores for an attribute that is not set, so only sizes
        // given in XML are applied.
        if (attrs.innerPaddingLeft != -1) {
            setInnerPaddingLeft(attrs.innerPaddingLeft);
        }
        if (attrs.innerPaddingRight != -1) {
            setInnerPaddingRight(attrs.innerPaddingRight);
        }
        if (attrs.imgWidth != -1) {
            setImageWidth(attrs.imgWidth);
        }
        if (attrs.imgHeight != -1) {
            setImageHeight(attrs.imgHeight);
        }
    }

    public void changeState() {
        // With maxState 2: a state of 1 becomes 2, and a state of 2 wraps to 0.
        if (currentState < maxState) {
            ++currentState;
        } else {
            currentState = 0;
        }
        updateViews();
    }

    public void updateViews() {
        final SingleState state = states.get(currentState);
        holder.icon.setMaskColor(state.imgColorMask);
        holder.icon.setImageResource(state.imgRes);
        // An image resource of 0, the default, hides the icon.
        ViewUtils.setVisibility(holder.icon, state.imgRes != 0);
        holder.textView.setTextColor(state.textColor);
        holder.textView.setText(state.text);
        holder.advancedFrameLayout.setBackgroundColor(state.bgColor);
        // Sizes given as XML attributes are re-applied on each redraw, so they win over values set
        // in code through the padding and image setters.
        updatePaddings();
    }

    private void createStateIfNotExists(int theState) {
        if (states.containsKey(theState)) {
            return;
        }
        states.put(theState, new SingleState());
    }

    private static class ViewHolder {
        View main;
        TextView textView;
        AdvancedFrameLayout advancedFrameLayout;
        AdvancedImageView icon;

        void prepare(View theMain) {
            this.main = theMain;
            this.textView = ((TextView) theMain.findViewById(R.id.tv_text));
            this.advancedFrameLayout = ((AdvancedFrameLayout) theMain.findViewById(R.id.fl_toggle_btn_main));
            this.icon = (AdvancedImageView) theMain.findViewById(R.id.icon);
        }
    }

    /**
     * A new state has 0 for every color and resource and null text.
     */
    private static class SingleState {
        String text;
        int textColor;
        int bgColor;
        int imgRes;
        int imgColorMask;
    }

    public interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    private class Attrs {
        private int innerPaddingLeft;
        private int innerPaddingRight;
        private int imgHeight;
        private int imgWidth;

        private void prepareAttrs(AttributeSet attrs) {
            // Missing attributes fall back to the -1 defaults below.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MultiStateToggleButton, 0, 0);
            try {
                innerPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.MultiStateToggleButton_innerPaddingLeft, -1);
                innerPaddingRight = typedArray.getDimensionPixelSize(R.styleable.MultiStateToggleButton_innerPaddingRight, -1);
                imgWidth = typedArray.getDimensionPixelSize(R.styleable.MultiStateToggleButton_imgWidth, -1);
                imgHeight = typedArray.getDimensionPixelSize(R.styleable.MultiStateToggleButton_imgHeight, -1);
            } finally {
                // In finally, so the TypedArray is recycled even if reading a dimension throws.
                typedArray.recycle();
            }
        }

    }

    /**
     * Static because it runs from a field initializer. Creates entries 0 to DEFAULT_MAX_STATE.
     */
    private static Map<Integer, SingleState> createDefaultStates() {
        Map<Integer, SingleState> states = new HashMap<>(DEFAULT_MAX_STATE);
        for (int i = 0; i <= DEFAULT_MAX_STATE; i++) {
            states.put(i, new SingleState());
        }
        return states;
    }

    /**
     * A compile-time constant, so createDefaultStates can use it even though it is declared below.
     */
    public static final int DEFAULT_MAX_STATE = 2;
}
