package net.jalraro.eorder2.service.sync.syncjob;

/**
 * Three control commands for a sync: start, pause and terminate.
 */
public enum SyncAction {
	START,
	PAUSE,
	TERMINATE
}
