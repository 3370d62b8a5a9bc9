/*
 * Contract for objects with an enabled flag that callers read and set.
 */
package net.jalraro.eorder2.behavior;

public interface Enablable {
    boolean isEnabled();
    void setEnabled(boolean enabled);
}
