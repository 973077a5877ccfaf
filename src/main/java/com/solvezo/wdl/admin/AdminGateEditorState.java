/*
 * Gate editor states with fixed wire ids 0 to 3; besides EDITABLE they flag an over-limit source,
 * an invalid source or legacy compatibility, and unknown ids decode to empty.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminGateEditorState {
    EDITABLE(0),
    SOURCE_LIMIT_EXCEEDED(1),
    SOURCE_INVALID(2),
    LEGACY_COMPATIBILITY(3);

    private final int networkId;

    AdminGateEditorState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminGateEditorState> fromNetworkId(int id) {
        for (AdminGateEditorState value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
