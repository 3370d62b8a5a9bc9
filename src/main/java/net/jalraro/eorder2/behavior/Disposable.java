/*
 * Contract for objects exposing a single no-argument dispose operation.
 */
package net.jalraro.eorder2.behavior;

public interface Disposable {
    void dispose();
}
