/*
 * Maps the two chooser kinds to fixed wire ids and back; fromNetworkId returns empty for any id
 * other than 0 or 1.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminChooserKind {
    DIMENSION_SOURCE_FOLDER(0),
    GATE_DESTINATION(1);

    private final int networkId;

    AdminChooserKind(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminChooserKind> fromNetworkId(int id) {
        for (AdminChooserKind value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
