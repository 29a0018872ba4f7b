/*
 * Wraps a single SyncState value as an event; the constructor stores it and getSyncState returns
 * it unchanged.
 */
package org.telrirex.windbroadcasting.message;

public final class SyncStatus {
    private SyncState syncState;

    public SyncStatus(SyncState status) {
        this.syncState = status;
    }

    public enum SyncState {
        FBRC_FINISH,
        CACHE_LIST_FAIL,
        SCHEMA_FINISH,
        UINFO_LIST_FINISH;
    }

    public SyncState getSyncState() {
        return syncState;
    }
}
