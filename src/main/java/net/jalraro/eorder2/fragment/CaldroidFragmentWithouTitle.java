package net.jalraro.eorder2.fragment;

import android.os.Bundle;

import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;

/**
 * The month calendar as a dialog with no title bar.
 */
public class CaldroidFragmentWithouTitle extends CaldroidFragment {

    /**
     * A calendar that opens on the given month (1..12) of the year, also when the caller sets
     * other arguments afterwards.
     */
    public static CaldroidFragmentWithouTitle newInstance(int month, int year) {
        CaldroidFragmentWithouTitle fragment = new CaldroidFragmentWithouTitle();
        Bundle args = new Bundle();
        args.putInt(MONTH, month);
        args.putInt(YEAR, year);
        fragment.setArguments(args);
        fragment.month = month;
        fragment.year = year;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }
}
