/*
 * Who asked for a sync. SyncService keeps the requester of the latest command so SyncServiceHelper
 * can compare against it.
 */
package net.jalraro.eorder2.service.sync;

public enum SyncRequester {
    USER,
    PUSHER,
    AUTO
}
