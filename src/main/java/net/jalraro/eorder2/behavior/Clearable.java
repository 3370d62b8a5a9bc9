/*
 * Contract for objects whose collected contents can be emptied with clear.
 */
package net.jalraro.eorder2.behavior;

public interface Clearable {
    void clear();
}
