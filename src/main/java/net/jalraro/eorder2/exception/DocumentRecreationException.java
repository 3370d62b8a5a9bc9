/*
 * Checked exception tagged with a reason a document could not be recreated, with UNKNOWN as the
 * catch-all. It has no message or cause, so the tag is its only detail.
 */
package net.jalraro.eorder2.exception;

public class DocumentRecreationException extends Exception {

    private static final long serialVersionUID = 517754787202895461L;

    public enum ExceptionType {
        NO_SALESPOINT,
        NO_CLIENT,
        NO_PRODUCT,
        UNKNOWN
    }

    private final ExceptionType exceptionType;

    public DocumentRecreationException(ExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }

}
