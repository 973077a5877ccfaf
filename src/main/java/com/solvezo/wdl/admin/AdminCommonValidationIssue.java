/*
 * Pairs a settings field with an error code to report one validation problem. Both nested enums
 * carry fixed wire ids and decode them with fromNetworkId, which returns empty for an unknown id.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public record AdminCommonValidationIssue(Field field, Code code) {
    /**
     * Numbered independently of AdminCommonField: STRICT_VALIDATION is 1 here but 0 there, and
     * UNLOAD_DELAY is 11 here while UNLOAD_DELAY_SECONDS is 12 there, so ids must never be
     * converted between the two. One RARITY_WEIGHT entry stands for all five rarity fields.
     */
    public enum Field {
        GENERAL(0),
        STRICT_VALIDATION(1),
        GATE_OPEN_TIME(2),
        GATE_MIN_WIDTH(3),
        GATE_MAX_WIDTH(4),
        GATE_MIN_HEIGHT(5),
        GATE_MAX_HEIGHT(6),
        DIMENSION_ROOT(7),
        IGNITER_DURABILITY(8),
        STORAGE_MODE(9),
        MAX_LOADED_DIMENSIONS(10),
        UNLOAD_DELAY(11),
        VS_REMOUNT_COOLDOWN(12),
        DEFER_CLEANUP(13),
        RESIDENT_LIMIT(14),
        RESPAWN_MODE(15),
        RESPAWN_TARGET(16),
        RETURN_SCROLL_XP(17),
        GATE_HISTORY_MAX(18),
        RARITY_WEIGHT(19);

        private final int networkId;

        Field(int id) {
            this.networkId = id;
        }

        public int networkId() {
            return networkId;
        }

        public static Optional<Field> fromNetworkId(int id) {
            for (Field value : values()) if (value.networkId == id) return Optional.of(value);
            return Optional.empty();
        }
    }

    /**
     * Codes run 0 to 10; four of them describe path problems, used for the dimension root setting.
     */
    public enum Code {
        REQUIRED(0),
        TOO_LONG(1),
        INVALID_FORMAT(2),
        OUT_OF_RANGE(3),
        PATH_ESCAPE(4),
        PATH_SYMLINK(5),
        PATH_NOT_DIRECTORY(6),
        PATH_NOT_WRITABLE(7),
        SEMANTIC_MISMATCH(8),
        AMBIGUOUS(9),
        UNSUPPORTED_VALUE(10);

        private final int networkId;

        Code(int id) {
            this.networkId = id;
        }

        public int networkId() {
            return networkId;
        }

        public static Optional<Code> fromNetworkId(int id) {
            for (Code value : values()) if (value.networkId == id) return Optional.of(value);
            return Optional.empty();
        }
    }
}
