/*
 * Maps each administration section to the integer used on the network and back. fromNetworkId
 * scans values() and returns empty for an ID that no constant carries.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

/** Administration sections, identified on the network by their network IDs. */
public enum AdminSection {
    DIMENSIONS(0), GATES(1);

    private final int networkId;

    AdminSection(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminSection> fromNetworkId(int id) {
        for (AdminSection value : values()) {
            if (value.networkId == id) return Optional.of(value);
        }
        return Optional.empty();
    }
}
