/*
 * Whether mutations are available or blocked pending recovery, as wire id 0 or 1; fromNetworkId
 * returns empty for any other id.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminMutationState {
    AVAILABLE(0),
    RECOVERY_REQUIRED(1);

    private final int networkId;

    AdminMutationState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminMutationState> fromNetworkId(int id) {
        for (AdminMutationState value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
