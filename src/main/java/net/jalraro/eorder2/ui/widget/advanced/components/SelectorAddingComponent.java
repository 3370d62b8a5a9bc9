/*
 * Builds one StateListDrawable whose colors are set through setters, and tells an optional
 * listener each time that drawable changes. Setting the select color adds pressed and focused
 * entries, and setting the idle color adds a catch-all entry. A listener can apply the shared
 * selector as a view background.
 */
package net.jalraro.eorder2.ui.widget.advanced.components;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

public class SelectorAddingComponent {

  private final Context context;
  private final StateListDrawable selector = new StateListDrawable();
  private final ColorDrawable drawableOnDisabled = new ColorDrawable();
  private final ColorDrawable drawableOnSelect = new ColorDrawable();
  private final ColorDrawable drawableIddle = new ColorDrawable();
  private int colorOnSelect;
  private int colorOnDisabled;
  private int colorIddle;
  private OnSelectorChangedListener onSelectorChangedListener;

  public SelectorAddingComponent(final Context context) {
    this.context = context;
  }

  public StateListDrawable getSelectorDrawable() {
    return selector;
  }

  public int getColorOnSelect() {
    return colorOnSelect;
  }

  public void setColorOnSelect(int colorOnSelect) {
    // Colors start at 0, so setting 0 before any other value returns here and adds no entry.
    if (this.colorOnSelect == colorOnSelect) return;
    this.colorOnSelect = colorOnSelect;
    drawableOnSelect.setColor(colorOnSelect);
    // Each new color adds further entries that reuse the same ColorDrawable, so earlier entries
    // take on the new color as well.
    selector.addState(new int[]{android.R.attr.state_pressed}, drawableOnSelect);
    selector.addState(new int[]{android.R.attr.state_focused}, drawableOnSelect);
    fireOnSelectorChangedListener();
  }

  public int getColorIddle() {
    return colorIddle;
  }

  public void setColorIddle(int colorIddle) {
    if (this.colorIddle == colorIddle) return;
    this.colorIddle = colorIddle;
    drawableIddle.setColor(colorIddle);
    // An empty state set matches every state, and a StateListDrawable uses the first matching
    // entry, so setColorOnSelect must be called before this for the pressed and focused colors to
    // show.
    selector.addState(new int[]{}, drawableIddle);
    fireOnSelectorChangedListener();
  }

  public OnSelectorChangedListener getOnSelectorChangedListener() {
    return onSelectorChangedListener;
  }

  public void setOnSelectorChangedListener(final OnSelectorChangedListener listener) {
    onSelectorChangedListener = listener;
  }

  private void fireOnSelectorChangedListener() {
    if (onSelectorChangedListener != null) {
      onSelectorChangedListener.onSelectorDrawableChanged(selector);
    }
  }

  public interface OnSelectorChangedListener {

    void onSelectorDrawableChanged(StateListDrawable drawable);
  }
}
