package net.jalraro.eorder2.ui.widget.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Only onSelectDate must be implemented. The other callbacks do nothing unless overridden.
 */
public abstract class CaldroidListener {

  /**
   * Triggered when a date is selected
   */
  public abstract void onSelectDate(Date date, View view);

  /**
   * Triggered on long click on a calendar cell
   */
  public void onLongClickDate(Date date, View view) {
  }

  /**
   * Triggered when the calendar view is created
   */
  public void onCaldroidViewCreated() {
  }

  /**
   * Triggered when month changed
   */
  public void onChangeMonth(int month, int year) {
  }

}
