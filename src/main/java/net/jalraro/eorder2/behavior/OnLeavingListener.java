/*
 * Callback contract with a single no-argument onLeaving notification method.
 */
package net.jalraro.eorder2.behavior;

public interface OnLeavingListener {
    void onLeaving();
}
