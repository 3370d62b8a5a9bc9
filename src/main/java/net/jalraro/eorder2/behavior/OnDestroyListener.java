/*
 * Callback contract with a single no-argument onDestroy notification.
 */
package net.jalraro.eorder2.behavior;

public interface OnDestroyListener {
    void onDestroy();
}
