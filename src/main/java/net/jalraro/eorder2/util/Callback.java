package net.jalraro.eorder2.util;

/**
 * A piece of code to run later with one value.
 */
public interface Callback<T> {
    void handleCallback(T value);
}
