/*
 * Lists the outcomes of a definition delete request, each with a fixed wire id from 0 to 25;
 * fromNetworkId returns empty for any other id. Beyond the authorization, revision and commit
 * failures it shares with mutations, it covers the confirmation step, dependency and runtime
 * conflicts, and the deferred and pending delete paths.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminDefinitionDeleteResultCode {
    SUCCESS(0),
    UNAUTHORIZED(1),
    MENU_INVALID(2),
    RATE_LIMITED(3),
    REVISION_UNAVAILABLE(4),
    STALE_CONFIG(5),
    RECOVERY_REQUIRED(6),
    INVALID_SECTION(7),
    NOT_FOUND(8),
    SOURCE_AMBIGUOUS(9),
    SOURCE_INVALID(10),
    DEPENDENCY_CONFLICT(11),
    RUNTIME_CONFLICT(12),
    CONFIRMATION_REQUIRED(13),
    CONFIRMATION_INVALID(14),
    CONFIRMATION_EXPIRED(15),
    IO_PREPARE_FAILED(16),
    BACKUP_FAILED(17),
    COMMIT_FAILED(18),
    COMMIT_FAILED_RECOVERY_REQUIRED(19),
    APPLY_FAILED_RECOVERY_REQUIRED(20),
    INTERNAL_ERROR(21),
    DOCUMENT_FIDELITY_UNSUPPORTED(22),
    DEFERRED_SCHEDULED(23),
    PENDING_DELETE_LOCKED(24),
    PENDING_DELETE_CANCELLED(25);

    private final int networkId;

    AdminDefinitionDeleteResultCode(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminDefinitionDeleteResultCode> fromNetworkId(int id) {
        for (AdminDefinitionDeleteResultCode value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
