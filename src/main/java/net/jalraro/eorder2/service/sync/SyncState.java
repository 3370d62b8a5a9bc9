/*
 * States SyncService reports in each SyncServiceEvent: started or resumed, paused, and finished,
 * which also covers a terminated sync.
 */
package net.jalraro.eorder2.service.sync;

public enum SyncState {
    STARTED,
    PAUSED,
    FINISHED
}
