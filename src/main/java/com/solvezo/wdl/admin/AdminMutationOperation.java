/*
 * Mutation kinds sent over the network as 0 or 1; AdminConfigBackupOperation.fromMutation turns
 * UPDATE into an update backup and CREATE into a create backup.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminMutationOperation {
    CREATE(0),
    UPDATE(1);

    private final int networkId;

    AdminMutationOperation(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminMutationOperation> fromNetworkId(int id) {
        for (AdminMutationOperation value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
