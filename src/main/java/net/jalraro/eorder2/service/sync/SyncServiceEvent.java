/*
 * Message posted on the event bus for each sync state change, carrying the instructions in force
 * and, for a finished sync, the failure if there was one.
 */
package net.jalraro.eorder2.service.sync;

import net.jalraro.eorder2.exception.RequestException;

public class SyncServiceEvent {

    public SyncServiceInstructions instructions;
    public SyncState syncState;
    public RequestException exception;

    /**
     * Leaves all fields null.
     */
    public SyncServiceEvent() {
    }

    public SyncServiceEvent(SyncServiceInstructions instructions, SyncState syncState) {
        this.instructions = instructions;
        this.syncState = syncState;
    }

    public SyncServiceEvent(SyncServiceInstructions instructions, SyncState syncState, RequestException exception) {
        this.instructions = instructions;
        this.syncState = syncState;
        this.exception = exception;
    }

    /**
     * True only for FINISHED with no exception. It calls equals on syncState, so syncState must be
     * set before this is called.
     */
    public boolean isFinishedSuccessfully() {
        return exception == null && syncState.equals(SyncState.FINISHED);
    }

}
