package net.jalraro.eorder2.onlinedata;

/**
 * Lets callers read an error text without knowing the concrete error type.
 */
public interface ErrorMessageKeeper {
    /**
     * Get short description of error cause.
     */
    String getMessage();
}
