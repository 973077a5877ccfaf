/*
 * Pairs each chooser entry status with a fixed integer id for network transfer; networkId writes
 * the id and fromNetworkId reads it back.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminChooserEntryStatus {
    WORLD_FOLDER(0),
    OVERWORLD(1),
    READY(2),
    DISABLED(3),
    MISSING_FOLDER(4),
    MISSING_LEVEL_DAT(5),
    INVALID_PATH(6),
    IO_ERROR(7),
    UNKNOWN(8);

    private final int networkId;

    AdminChooserEntryStatus(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    /**
     * Scans all constants in order, so an id no constant carries, such as 9, yields empty rather
     * than throwing.
     */
    public static Optional<AdminChooserEntryStatus> fromNetworkId(int id) {
        for (AdminChooserEntryStatus value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
