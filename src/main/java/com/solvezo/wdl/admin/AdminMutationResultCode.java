/*
 * Outcomes of a create or update request with fixed wire ids 0 to 20. The set parallels
 * AdminDefinitionDeleteResultCode but numbers differ, for example INTERNAL_ERROR is 17 here and 21
 * there, so each code must be decoded with its own enum's fromNetworkId.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminMutationResultCode {
    SUCCESS(0),
    UNAUTHORIZED(1),
    MENU_INVALID(2),
    RATE_LIMITED(3),
    REVISION_UNAVAILABLE(4),
    STALE_CONFIG(5),
    RECOVERY_REQUIRED(6),
    INVALID_OPERATION(7),
    NOT_FOUND(8),
    DUPLICATE_ID(9),
    VALIDATION_ERROR(10),
    RUNTIME_CONFLICT(11),
    IO_PREPARE_FAILED(12),
    BACKUP_FAILED(13),
    COMMIT_FAILED(14),
    COMMIT_FAILED_RECOVERY_REQUIRED(15),
    APPLY_FAILED_RECOVERY_REQUIRED(16),
    INTERNAL_ERROR(17),
    CONFIRMATION_REQUIRED(18),
    DOCUMENT_FIDELITY_UNSUPPORTED(19),
    PENDING_DELETE_LOCKED(20);

    private final int networkId;

    AdminMutationResultCode(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static Optional<AdminMutationResultCode> fromNetworkId(int id) {
        for (AdminMutationResultCode value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
