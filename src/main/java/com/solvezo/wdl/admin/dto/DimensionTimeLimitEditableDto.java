/*
 * Carries a dimension's editable time-limit settings across the network: encode writes
 * durationUnit, durationValue and exitDestination in that order, and decode reads them back in the
 * same order. The constructor swaps null strings for empty ones before either method runs.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

public record DimensionTimeLimitEditableDto(String durationUnit,
                                            int durationValue,
                                            String exitDestination) {
    private static final int MAX_ENUM_LENGTH = 20;

    public DimensionTimeLimitEditableDto {
        durationUnit = durationUnit == null ? "" : durationUnit;
        exitDestination = exitDestination == null ? "" : exitDestination;
    }

    /**
     * Only the exact string "NONE" counts as disabled, so an empty unit, such as one built from
     * null, reports enabled.
     */
    public boolean enabled() {
        return !"NONE".equals(durationUnit);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(durationUnit, MAX_ENUM_LENGTH);
        buffer.m_130130_(durationValue);
        buffer.m_130072_(exitDestination, MAX_ENUM_LENGTH);
    }

    public static DimensionTimeLimitEditableDto decode(FriendlyByteBuf buffer) {
        return new DimensionTimeLimitEditableDto(
            buffer.m_130136_(MAX_ENUM_LENGTH), buffer.m_130242_(), buffer.m_130136_(MAX_ENUM_LENGTH));
    }
}
