/*
 * Codes naming why a delete is blocked, each with a fixed wire id from 0 to 18: references from
 * gate lists and travel policies, lifecycle and runtime activity, and gate, session or player
 * presence. fromNetworkId returns empty for an unknown id.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminDeleteBlockerCode {
    GATE_LIST_REFERENCE(0),
    TRAVEL_IMPORT_REFERENCE(1),
    TRAVEL_EXPORT_REFERENCE(2),
    LIFECYCLE_AUTHORITY_UNAVAILABLE(3),
    LIFECYCLE_NOT_IDLE(4),
    LIVE_LEVEL(5),
    QUEUED_MOUNT(6),
    QUEUED_UNLOAD(7),
    STAGING(8),
    VS_CLEANUP_PENDING(9),
    RUNTIME_PIN(10),
    TIMED_SESSION(11),
    SESSION_RESUME(12),
    FORCED_EXIT(13),
    ACTIVE_GATE_SOURCE(14),
    ACTIVE_GATE_DESTINATION(15),
    PLAYER_PRESENT(16),
    GATE_PENDING(17),
    GATE_ACTIVE(18);

    private final int networkId;

    AdminDeleteBlockerCode(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminDeleteBlockerCode> fromNetworkId(int id) {
        for (AdminDeleteBlockerCode value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
