package net.jalraro.eorder2.helper;

/**
 * The steps of pinning a sales point to the device's GPS location: not started, waiting for a
 * fix, saving the fix, and done.
 */
public enum SalesPointLocationPinState {
    NOT_STARTED,
    GETTING_LOCATION,
    SAVING_LOCATION,
    FINISHED_SUCCESS
}
