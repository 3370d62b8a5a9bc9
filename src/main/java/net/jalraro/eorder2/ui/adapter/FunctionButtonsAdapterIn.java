/*
 * Collects views in the order they are added, either supplied ones or inflated image-with-title
 * buttons, and hands them to the base class for laying out in rows. The number of buttons per line
 * comes from the screen width.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.Utils;

public class FunctionButtonsAdapterIn extends CountItemsInLineAdapter {

    private static final int BUTTON_WIDTH_DP = 90;

    private final Activity activity;

    private List<View> viewsToDisplay = new ArrayList<>();

    public FunctionButtonsAdapterIn(LinearLayout layout, Activity activity) {
        super(layout);
        this.activity = activity;
    }

    public void addView(View view) {
        viewsToDisplay.add(view);
    }

    public View addButton() {
        // Inflated with mainLayout as the parent so it gets that parent's layout params, but it is
        // not attached here.
        final View view = inflater.inflate(R.layout.ll_image_button_with_title_under, mainLayout, false);
        viewsToDisplay.add(view);
        return view;
    }

    @Override
    protected View getView(int i, LinearLayout parent) {
        return viewsToDisplay.get(i);
    }

    @Override
    protected int getCount() {
        return viewsToDisplay.size();
    }

    @Override
    protected int getItemsInLineCount() {
        // Whole 90dp buttons that fit across the screen; for example, 360dp gives 4. It falls back
        // to 4 when the width is not positive.
        float screenWidthInDp = Utils.getScreenWidthInDp(activity);
        if (screenWidthInDp > 0) {
            return ((int) screenWidthInDp / BUTTON_WIDTH_DP);
        }
        return 4;
    }
}
