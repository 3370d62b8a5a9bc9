/*
 * Checked exception that copies only the wrapped exception's message, dropping its cause and stack
 * trace.
 */
package net.jalraro.eorder2.exception;

public class GetMethodGeneratingException extends Exception {

    private static final long serialVersionUID = 7275715481262158935L;

    public GetMethodGeneratingException(Exception e) {
        super(e.getMessage());
    }

}
