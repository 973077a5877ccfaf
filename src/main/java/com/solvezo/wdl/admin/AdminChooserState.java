/*
 * Maps each chooser state to a fixed wire id; fromNetworkId scans the four constants and returns
 * empty for any id outside 0 to 3.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminChooserState {
    READY(0),
    PARTIAL(1),
    ROOT_UNAVAILABLE(2),
    ROOT_SYMLINK(3);

    private final int networkId;

    AdminChooserState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminChooserState> fromNetworkId(int id) {
        for (AdminChooserState value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
