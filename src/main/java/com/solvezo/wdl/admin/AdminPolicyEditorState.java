/*
 * Policy editor states with wire ids 0 to 2; unlike AdminGateEditorState it has no legacy
 * compatibility state, and unknown ids decode to empty.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminPolicyEditorState {
    EDITABLE(0),
    SOURCE_LIMIT_EXCEEDED(1),
    SOURCE_INVALID(2);

    private final int networkId;

    AdminPolicyEditorState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminPolicyEditorState> fromNetworkId(int id) {
        for (AdminPolicyEditorState value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
