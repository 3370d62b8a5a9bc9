/*
 * Callback through which a tab adapter reports which tab was clicked.
 */
package net.jalraro.eorder2.ui.widget.manysidedtabindicator;

public interface OnTabClickedListener {

    void onTabClicked(long id);
}
