/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package net.jalraro.eorder2.exception;

public class NoConnectivityException extends Exception {

    private static final long serialVersionUID = -6513085490278089269L;

}
