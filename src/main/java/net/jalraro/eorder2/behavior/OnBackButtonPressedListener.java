/*
 * Callback invoked on a back press, returning a boolean to its caller.
 */
package net.jalraro.eorder2.behavior;

public interface OnBackButtonPressedListener {
    boolean onBackPressed();
}
