/*
 * Shared integer codes for each stage of a location request.
 */
package net.jalraro.eorder2.service.locationservice;

public interface LocationRequestState {
    int REQUEST_STATE_NOT_FOUND = 0, REQUEST_STATE_STARTED = 1, REQUEST_STATE_FINISHED_SUCCESS = 2,
            REQUEST_STATE_FINISHED_FAIL = 3;
}
