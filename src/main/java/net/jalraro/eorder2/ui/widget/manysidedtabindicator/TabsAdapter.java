/*
 * Contract that lets a tab indicator receive clicks and push the current selection.
 */
package net.jalraro.eorder2.ui.widget.manysidedtabindicator;

public interface TabsAdapter {

    void setOnTabClickedListener(OnTabClickedListener onTabClickedListener);

    void selectItem(int position);
}
