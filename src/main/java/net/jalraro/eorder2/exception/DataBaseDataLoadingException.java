/*
 * Checked exception tagged with the kind of data that failed to load: product, sales point or
 * client. It has no message or cause, so the tag is its only detail.
 */
package net.jalraro.eorder2.exception;

public class DataBaseDataLoadingException extends Exception {

    private static final long serialVersionUID = -2430665051478081431L;

    public enum DataLoadingType {
        PRODUCT,
        SALES_POINT,
        CLIENT
    }
    /**
     * Final and set only by the constructor; it may be null if a caller passes null.
     */
    private final DataLoadingType dataLoadingType;

    public DataBaseDataLoadingException(
            DataLoadingType dataLoadingType) {
        this.dataLoadingType = dataLoadingType;
    }

    public DataLoadingType getDataLoadingType() {
        return dataLoadingType;
    }

}
