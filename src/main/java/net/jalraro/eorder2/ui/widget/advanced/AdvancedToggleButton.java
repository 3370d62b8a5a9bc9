/*
 * A toggle button whose typeface and checked/unchecked text colors can come from XML attributes or
 * setters. The three-argument constructor reads the styled attributes into a LoadedAttrs holder,
 * recycles the TypedArray, then calls init, which maps the stored typeface code to a font file
 * name, stores any colors and re-applies the current checked state. From then on, each setChecked
 * call recolors the text for the new state using the stored colors. A stored color of 0 counts as
 * unset and leaves the text color unchanged.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.manager.FontTypes;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.util.Utils;

/**
 * {@link ToggleButton} with additional config, like {@link Typeface}
 */
public class AdvancedToggleButton extends ToggleButton implements FontTypes {

  private int currentFontColorChecked;
  private int currentFontColorUnChecked;
  private String currentFontType = "Roboto-Regular.ttf";

  private final LoadedAttrs loadedAttrs = new LoadedAttrs();

  public AdvancedToggleButton(Context context) {
    this(context, null);
  }

  public AdvancedToggleButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdvancedToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The typeface and both colors are read from this theme-resolved array, with defStyle used as
    // the default style attribute.
    final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdvancedToggleButton, defStyle, 0);
    try {
      loadedAttrs.loadAttrs(ta);
    } finally {
      ta.recycle();
    }
    // Must run after the attributes are loaded, because init reads them from loadedAttrs.
    init();
  }

  /**
   * Sets {@link Typeface} for this button
   *
   * @param type
   *     is font type, one of static {@link FontTypes}
   */
  public void setFontType(String type) {
    try {
      // The font is looked up and applied only when the name differs from the current one, so
      // repeated calls with the same name do nothing.
      if (!Utils.isStringsEqual(currentFontType, type)) {
        setTypeface(TypeFaceManager.getInstance(getContext()).getTypeFace(type));
        currentFontType = type;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getFontType(String type) {
    return currentFontType;
  }

  public void setFontColorWhenChecked(int color) {
    currentFontColorChecked = color;
  }

  public void setFontColorWhenUnChecked(int color) {
    currentFontColorUnChecked = color;
  }

  @Override
  public void setChecked(boolean checked) {
    super.setChecked(checked);
    // A color only replaces the text color when it is nonzero, so an unset color keeps whatever
    // color the text already has.
    if (checked && currentFontColorChecked != 0) {
      setTextColor(currentFontColorChecked);
    } else if (!checked && currentFontColorUnChecked != 0) {
      setTextColor(currentFontColorUnChecked);
    }
  }

  private void init() {
    setFontType(loadedAttrs.findTypeFaceType());
    if (loadedAttrs.textColorOnChecked != 0) {
      setFontColorWhenChecked(loadedAttrs.textColorOnChecked);
    }
    if (loadedAttrs.textColorOnUnchecked != 0) {
      setFontColorWhenUnChecked(loadedAttrs.textColorOnUnchecked);
    }
    // Colors set during construction are applied here by calling setChecked again with the state
    // the button already has.
    setChecked(isChecked());
  }

  private class LoadedAttrs {

    private int typeFace;
    private int textColorOnChecked;
    private int textColorOnUnchecked;

    private void loadAttrs(final TypedArray ta) {
      if (ta != null) {
        // styleable indices: 0 = checked text color, 1 = unchecked text color, 2 = typeface
        typeFace = ta.getInt(2, 0);
        textColorOnChecked = ta.getColor(0, 0);
        textColorOnUnchecked = ta.getColor(1, 0);
      } else {
        typeFace = 0;
      }
    }

    /**
     * Example: a stored code of 3 gives "Roboto-Thin.ttf", while 0 or any code outside 1 to 4
     * gives "Roboto-Regular.ttf".
     */
    private String findTypeFaceType() {
      switch (typeFace) {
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
}
