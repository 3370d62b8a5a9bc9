/*
 * TextView that picks its typeface and an optional whole-text decoration from integer attributes,
 * and lets both be changed later by name. The constructors read the attributes into LoadedAttrs;
 * the context-only one passes null, which leaves both indexes at 0. init then maps the typeface
 * index to a font file name for setFont and, for a nonzero span index, maps that to a span name
 * for setSpanType. setSpanType rebuilds the current text as a SpannableString covering its full
 * length, so it works on whatever text is set at the moment of the call.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.manager.FontTypes;
import net.jalraro.eorder2.manager.SpanTypes;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.misc.StyleSpanRemover;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;

public class AdvancedTextView extends TextView implements FontTypes, SpanTypes {

    private class LoadedAttrs {
        private int typeFace;
        private int spanType;

        private void loadAttrs(TypedArray typedArray) {
            if (typedArray != null) {
                // Index 0 is the typeface choice and index 1 the span choice; the array is
                // recycled at once because it is pooled.
                typeFace = typedArray.getInt(0, 0);
                spanType = typedArray.getInt(1, 0);
                typedArray.recycle();
            }
        }

        /**
         * Indexes 0 to 4 pick regular, bold, black, thin and light; any other value falls back to
         * regular.
         */
        private String findTypeFaceType() {
            switch (typeFace) {
                case 0:
                    return "Roboto-Regular.ttf";
                case 1:
                    return "Roboto-Bold.ttf";
                case 2:
                    return "Roboto-Black.ttf";
                case 3:
                    return "Roboto-Thin.ttf";
                case 4:
                    return "Roboto-Light.ttf";
                default:
                    return "Roboto-Regular.ttf";
            }
        }

        /**
         * Only 1 maps to underline; every other index, including 0, yields iddle.
         */
        private String findSpanType() {
            switch (spanType) {
                case 1:
                    return "underline";
                default:
                    return "iddle";
            }
        }
    }

    private final LoadedAttrs attrs = new LoadedAttrs();

    /**
     * Starting at the regular name means a first setFont with that name skips the lookup and keeps
     * the inherited typeface.
     */
    private String currentFontType = "Roboto-Regular.ttf";

    private String currentSpanType = "iddle";

    public AdvancedTextView(Context context) {
        super(context);
        attrs.loadAttrs(null);
        init();
    }

    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedTextView,
                0,
                0
        ));
        init();
    }

    public AdvancedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedTextView,
                defStyleAttr,
                0
        ));
        init();
    }

    /**
     * Sets the font for this {@link TextView} using the type specified.
     * If we need to change the font at runtime, call this method, while supplying the type.
     *
     * @param fontType The type of font you want for this {@link TextView}
     */
    public void setFont(String fontType) {
        try {
            // The typeface is looked up only for a different name, e.g. going from
            // Roboto-Regular.ttf to Roboto-Bold.ttf fetches and applies the bold face.
            if (!isInEditMode() && !this.currentFontType.equals(fontType)) {
                setTypeface(TypeFaceManager.getInstance(getContext()).getTypeFace(fontType));
            }
        } catch (Exception e) {
            // Lookup failures are printed and swallowed.
            e.printStackTrace();
        }

        // The name is recorded after the try block, so it is stored even when the lookup threw.
        this.currentFontType = fontType;
    }

    public String getFontType() {
        return currentFontType;
    }

    public String getSpanType() {
        return currentSpanType;
    }

    public void setSpanType(String spanType) {
        // When Utils.isStringEmpty reports the input as empty, the type falls back to iddle.
        if (Utils.isStringEmpty(spanType)) {
            currentSpanType = "iddle";
        }
        else {
            currentSpanType = spanType;
        }

        if ("underline".equals(currentSpanType)) {
            // The text is flattened to a plain String first, so spans already on it are dropped;
            // the single new span then covers the whole length, e.g. 0 to 5 for a five-character
            // text.
            SpannableString mutableSpannableString = new SpannableString(getText().toString());
            mutableSpannableString.setSpan(new UnderlineSpan(), 0, mutableSpannableString.length(), 0);

            setText(mutableSpannableString, BufferType.SPANNABLE);
        }
        else if ("strike_trough".equals(currentSpanType)) {
            SpannableString mutableSpannableString = new SpannableString(getText().toString());
            // Same as the underline branch, but it attaches the span object kept in TextViewUtils.
            mutableSpannableString.setSpan(TextViewUtils.STRIKE_THROUGH_SPLAN, 0, mutableSpannableString.length(), 0);

            setText(mutableSpannableString, BufferType.SPANNABLE);
        }
        else {
            // Any other type hands the current text and its full range to StyleSpanRemover; the
            // text itself is not replaced here.
            new StyleSpanRemover().RemoveAll(getText(), 0, getText().length());
        }
    }

    @Override
    public boolean isInEditMode() {
        // Always false, so setFont looks up typefaces even in a layout preview.
        return false;
    }

    private void init() {
        setFont(attrs.findTypeFaceType());
        // A span index of 0 skips setSpanType, so the text keeps the spans it came with from the
        // layout.
        if (attrs.spanType != 0) {
            setSpanType(attrs.findSpanType());
        }
    }

}
