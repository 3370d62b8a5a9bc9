/*
 * Sets up a MultiStateToggleButton's per-state colors and icons for two uses: a four-state pin,
 * where states 0 to 3 share the pin icon and differ by background color, and a three-state check
 * box, where the states differ by icon. Each method writes state by index, so the button must
 * support indices up to 3 or 2 respectively.
 */
package net.jalraro.eorder2.misc;

import android.content.Context;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.MultiStateToggleButton;

public class ViewsFactory {

    public static void makePinMultiStateToggleButton(Context context, MultiStateToggleButton multiStateToggleButton) {
        multiStateToggleButton.setStateColor(0, context.getResources().getColor(R.color.gray_idle));
        // Only state 0 gets a separate icon color; states 1 to 3 set background color and icon
        // only.
        multiStateToggleButton.setIconColor(0, context.getResources().getColor(R.color.btn_text_pasive));
        multiStateToggleButton.setImageResource(0, R.drawable.ic_pin);
        multiStateToggleButton.setStateColor(1, context.getResources().getColor(R.color.green_idle));
        multiStateToggleButton.setImageResource(1, R.drawable.ic_pin);
        multiStateToggleButton.setStateColor(2, context.getResources().getColor(R.color.orange_middle));
        multiStateToggleButton.setImageResource(2, R.drawable.ic_pin);
        multiStateToggleButton.setStateColor(3, context.getResources().getColor(R.color.red_dark));
        multiStateToggleButton.setImageResource(3, R.drawable.ic_pin);
    }

    public static void makeThreeStateCheckBoxToggleButton(MultiStateToggleButton multiStateToggleButton) {
        // Each state gets color 0 and is told apart only by its check icon.
        multiStateToggleButton.setStateColor(0, 0);
        multiStateToggleButton.setImageResource(0, R.drawable.ic_check_state_misc);
        multiStateToggleButton.setStateColor(1, 0);
        multiStateToggleButton.setImageResource(1, R.drawable.ic_check_state_empty);
        multiStateToggleButton.setStateColor(2, 0);
        multiStateToggleButton.setImageResource(2, R.drawable.ic_check_state_checked);
        // Refreshes the button so the new icons show right away.
        multiStateToggleButton.updateViews();
    }
}
