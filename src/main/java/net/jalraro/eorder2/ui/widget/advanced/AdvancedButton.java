/*
 * Button whose typeface is chosen by an integer attribute read from the layout or theme, and can
 * be changed later by font file name. Every constructor funnels into the three-argument one. That
 * constructor reads the attribute into the nested holder, and init then maps the integer to a font
 * file name and passes it to setFontType. setFontType asks TypeFaceManager for the typeface and
 * records the name it applied.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.manager.FontTypes;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.util.Utils;

public class AdvancedButton extends Button implements FontTypes {

    /**
     * Holds the typeface index read from the styled attributes; index 0 and any unknown index both
     * map to the regular font.
     */
    private class LoadedAttrs {
        private int typeFace;

        private void loadAttrs(TypedArray typedArray) {
            if (typedArray != null) {
                // Index 0 of the AdvancedButton styleable holds the typeface choice; the array is
                // recycled right after reading because it is pooled and must not be touched
                // afterwards.
                typeFace = typedArray.getInt(0, 0);
                typedArray.recycle();
            }
            else {
                typeFace = 0;
            }
        }

        /**
         * Maps the stored index to an asset font name, e.g. 2 gives Roboto-Black.ttf and 7 falls
         * through to the default Roboto-Regular.ttf.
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

    }

    private final LoadedAttrs loadedAttrs = new LoadedAttrs();

    /**
     * Starts as the regular font name, so when init passes that same name the lookup is skipped
     * and the button keeps the typeface it inherited.
     */
    private String currentFontType = "Roboto-Regular.ttf";

    public AdvancedButton(Context context) {
        this(context, null);
    }

    public AdvancedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadedAttrs.loadAttrs(context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdvancedButton,
                defStyleAttr,
                0
        ));
        init();
    }

    /**
     * Sets the font for this button using the type specified.
     * If we need to change the font at runtime, call this method, while supplying the type.
     *
     * @param fontType The type of font you want for this button
     */
    public void setFontType(String fontType) {
        try {
            // Equal names skip a repeated lookup; currentFontType changes only after setTypeface
            // returns, so a thrown lookup leaves the old name in place.
            if (!Utils.isStringsEqual(currentFontType, fontType)) {
                setTypeface(TypeFaceManager.getInstance(getContext()).getTypeFace(fontType));
                currentFontType = fontType;
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, and the button keeps its previous typeface.
            e.printStackTrace();
        }
    }


    public String getFontType(String fontType) {
        return currentFontType;
    }

    private void init() {
        setFontType(loadedAttrs.findTypeFaceType());
    }

}
