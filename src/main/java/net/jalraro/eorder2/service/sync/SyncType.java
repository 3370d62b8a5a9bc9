/*
 * Selects which SyncJobManager start method SyncService.startSync calls when a new sync begins.
 */
package net.jalraro.eorder2.service.sync;

public enum SyncType {
    FULL,

    SYNC_STOCK,
    SYNC_SETTINGS,
    SYNC_CLIENT_CHANNELS,
    SYNC_PROMOTIONS,
    SYNC_USER,
    SYNC_HISTORY,

    SYNC_CUSTOM_KPI,
    SYNC_CUSTOM_KPI_HEAD
}
