/*
 * General admin request errors with fixed wire ids 0 to 9; INTERNAL_ERROR takes id 0, and
 * fromNetworkId returns empty rather than a default for any other id.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminErrorCode {
    INTERNAL_ERROR(0),
    UNAUTHORIZED(1),
    MENU_NOT_OPEN(2),
    INVALID_SECTION(3),
    INVALID_PAGE(4),
    PAGE_OUT_OF_RANGE(5),
    RATE_LIMITED(6),
    REVISION_UNAVAILABLE(7),
    STALE_CONFIG(8),
    NOT_FOUND(9);

    private final int networkId;

    AdminErrorCode(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminErrorCode> fromNetworkId(int id) {
        for (AdminErrorCode value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
