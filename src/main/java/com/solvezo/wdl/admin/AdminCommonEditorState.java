/*
 * Encodes whether the common settings editor is editable as a wire id; fromNetworkId accepts only
 * 0 or 1 and returns empty otherwise.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminCommonEditorState {
    EDITABLE(0),
    SOURCE_INVALID(1);

    private final int networkId;

    AdminCommonEditorState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminCommonEditorState> fromNetworkId(int id) {
        for (AdminCommonEditorState value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
