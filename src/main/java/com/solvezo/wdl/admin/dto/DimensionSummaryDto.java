/*
 * Read-only summary of one configured dimension, paired with a status enum that has fixed network
 * ids. fromImported converts the world scanner's status into this enum, and fromNetworkId reverses
 * networkId when reading.
 */
package com.solvezo.wdl.admin.dto;

import com.solvezo.wdl.world.ImportedWorldInfo;

public record DimensionSummaryDto(
        String id,
        String displayName,
        boolean enabled,
        String folder,
        String rarity,
        Status status,
        boolean keepLoaded,
        boolean resetOnEmpty,
        int resetDelaySeconds
) {
    /**
     * Ids are explicit instead of ordinal-based, so reordering the constants does not change the
     * wire values.
     */
    public enum Status {
        READY(0),
        DISABLED(1),
        MISSING_FOLDER(2),
        MISSING_LEVEL_DAT(3),
        INVALID_PATH(4),
        IO_ERROR(5),
        UNKNOWN(6),
        PENDING_DELETE(7),
        PENDING_DELETE_BLOCKED(8);

        private final int networkId;

        Status(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Maps the six shared states one to one, and null becomes UNKNOWN. The PENDING_DELETE
         * states never come from this method. The switch expression has no default, so a new
         * ImportedWorldInfo.Status constant would stop this from compiling until a case is added.
         */
        public static Status fromImported(ImportedWorldInfo.Status status) {
            if (status == null) {
                return UNKNOWN;
            }
            return switch (status) {
                case READY -> READY;
                case DISABLED -> DISABLED;
                case MISSING_FOLDER -> MISSING_FOLDER;
                case MISSING_LEVEL_DAT -> MISSING_LEVEL_DAT;
                case INVALID_PATH -> INVALID_PATH;
                case IO_ERROR -> IO_ERROR;
            };
        }

        /**
         * Linear search over values(). An id with no constant, such as 9, throws rather than
         * returning UNKNOWN.
         */
        public static Status fromNetworkId(int id) {
            for (Status value : values()) {
                if (value.networkId == id) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown dimension status id: " + id);
        }
    }
}
