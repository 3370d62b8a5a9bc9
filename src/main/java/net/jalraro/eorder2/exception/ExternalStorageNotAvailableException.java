/*
 * Unchecked exception with no message or fields; only its type carries meaning.
 */
package net.jalraro.eorder2.exception;

public class ExternalStorageNotAvailableException extends RuntimeException {
}
