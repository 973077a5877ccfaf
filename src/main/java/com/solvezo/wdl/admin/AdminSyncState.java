/*
 * Sync states travel over the network as integers 0 to 2; fromNetworkId scans the constants and
 * returns empty for any other ID, such as 3.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminSyncState {
    IN_SYNC(0), DISK_CHANGED(1), REVISION_UNAVAILABLE(2);

    private final int networkId;

    AdminSyncState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminSyncState> fromNetworkId(int id) {
        for (AdminSyncState value : values()) {
            if (value.networkId == id) return Optional.of(value);
        }
        return Optional.empty();
    }
}
