/*
 * Callback contract with a single no-argument notification for exiting to the menu.
 */
package net.jalraro.eorder2.behavior;

public interface OnExitToMenuListener {
    void onExitToMenu();
}
