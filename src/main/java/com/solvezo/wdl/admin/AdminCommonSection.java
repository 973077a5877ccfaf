/*
 * Groups common fields into editor sections, each owning a contiguous range of AdminCommonField
 * ids held as a bit mask.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminCommonSection {
    GENERAL(0, mask(0, 6)),
    PATHS_ITEMS(1, mask(7, 8)),
    RUNTIME_LOADING(2, mask(9, 12)),
    RUNTIME_RESIDENT(3, mask(13, 16)),
    PLAYER_HISTORY(4, mask(17, 21)),
    RARITY_WEIGHTS(5, mask(22, 26));

    private final int networkId;
    private final long fieldMask;

    AdminCommonSection(int networkId, long fieldMask) {
        this.networkId = networkId;
        this.fieldMask = fieldMask;
    }

    public int networkId() {
        return networkId;
    }

    public long fieldMask() {
        return fieldMask;
    }

    /**
     * Accepts a change only if it is non-empty, touches no field outside this section and sets no
     * bit beyond ALL_MASK; RUNTIME_RESIDENT, bits 13 to 16, accepts 0x6000 but rejects 0x3000,
     * which includes bit 12.
     */
    public boolean accepts(long changedMask) {
        return changedMask != 0L
                && (changedMask & ~fieldMask) == 0L
                && (changedMask & ~AdminCommonField.ALL_MASK) == 0L;
    }

    public static Optional<AdminCommonSection> fromNetworkId(int id) {
        for (AdminCommonSection value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * Sets bits first through last inclusive, so mask(7, 8) is 0x180.
     */
    private static long mask(int first, int last) {
        long out = 0L;
        for (int i = first; i <= last; i++) out |= 1L << i;
        return out;
    }
}
