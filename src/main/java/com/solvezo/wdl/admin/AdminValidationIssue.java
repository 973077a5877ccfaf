/*
 * Describes one validation problem as a field paired with a code, and each part converts to and
 * from a network integer. Senders call networkId() on both enums. Receivers call fromNetworkId,
 * which returns empty for an unknown ID, so the caller must decide what to do with a field or code
 * it does not recognise.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public record AdminValidationIssue(Field field, Code code) {
    /**
     * IDs match declaration order, 0 through 39. A lookup scans all 40 constants, so
     * fromNetworkId(40) returns empty.
     */
    public enum Field {
        GENERAL(0), ID(1), DISPLAY_NAME(2), ENABLED(3), FOLDER(4), RARITY(5),
        WEIGHT(6), KEEP_LOADED(7), RESET_ON_EMPTY(8), RESET_DELAY_SECONDS(9),
        DESTINATION_YAW(10), DESTINATION_PITCH(11), RESPAWN_MODE(12),
        RETURN_SCROLL_XP(13), GAME_MODE(14), FIXED_TIME(15), DIFFICULTY(16),
        TIME_LIMIT_UNIT(17), TIME_LIMIT_VALUE(18), TIME_LIMIT_EXIT(19),
        POLICY_MODE(20), POLICY_ENTRY(21), POLICY_LIST(22), GATE_FRAME_BLOCK(23),
        GATE_CORNER_BLOCK(24), GATE_MIN_WIDTH(25), GATE_MIN_HEIGHT(26),
        GATE_MAX_WIDTH(27), GATE_MAX_HEIGHT(28), GATE_SELECTION_MODE(29),
        GATE_DESTINATION(30), GATE_IGNITER(31), GATE_OPEN_TIME(32),
        GATE_COOLDOWN(33), GATE_COST_TYPE(34), GATE_COST_ITEM(35),
        GATE_COST_AMOUNT_MODE(36), GATE_COST_AMOUNT(37), GATE_COST_RANGE(38),
        GATE_COST_LIST(39);
        private final int networkId;
        Field(int networkId) { this.networkId = networkId; }
        public int networkId() { return networkId; }
        public static Optional<Field> fromNetworkId(int id) {
            for (Field value : values()) if (value.networkId == id) return Optional.of(value);
            return Optional.empty();
        }
    }

    /**
     * IDs run from 0 to 10, and any other value decodes to empty.
     */
    public enum Code {
        REQUIRED(0), TOO_LONG(1), INVALID_FORMAT(2), DUPLICATE(3), OUT_OF_RANGE(4),
        PATH_ESCAPE(5), PATH_SYMLINK(6), IMMUTABLE_CHANGED(7), SEMANTIC_MISMATCH(8),
        UNKNOWN_REFERENCE(9), AMBIGUOUS(10);
        private final int networkId;
        Code(int networkId) { this.networkId = networkId; }
        public int networkId() { return networkId; }
        public static Optional<Code> fromNetworkId(int id) {
            for (Code value : values()) if (value.networkId == id) return Optional.of(value);
            return Optional.empty();
        }
    }
}
