/*
 * Callback contract with a single no-argument onResume notification method.
 */
package net.jalraro.eorder2.behavior;

public interface OnResumeListener {
    void onResume();
}
