/*
 * Adapts a list of weekday names into centered, non-clickable header labels, with short names
 * drawn slightly larger than long ones.
 */
package net.jalraro.eorder2.ui.widget.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {

  /**
   * Static, so a change reaches every adapter, but only for views built after the change.
   */
  public static int textColor = Color.LTGRAY;

  public WeekdayArrayAdapter(Context context, int resource,
      List<String> objects) {
    super(context, resource, objects);

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) super.getView(position, convertView, parent);
    // Example: "Mon" has 3 characters and is drawn at 12sp, while "Monday" has 6 and is drawn at
    // 11sp.
    if (getItem(position).length() <= 3) {
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    } else {
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    }
    view.setTextColor(textColor);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // Every header cell reports itself disabled, so the list does not treat taps on the weekday
    // names as item clicks.
    return false;
  }

}
