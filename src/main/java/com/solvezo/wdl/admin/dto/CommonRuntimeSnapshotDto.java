/*
 * Static encode and decode for a snapshot of runtime values. The two methods must keep the same
 * field order: durability, the two resident flags, the reason id, the generation limit as a long,
 * the trigger flag, and then the two counts.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

/** Network snapshot of Common runtime values. */
public record CommonRuntimeSnapshotDto(
        int advancedIgniterDurability,
        boolean residentConfiguredForce,
        boolean residentEffective,
        int residentReasonId,
        long residentRetiredGenerationLimit,
        boolean vsAutomaticTriggerActive,
        int loadedLogicalDimensionCount,
        int stagedSourceCount
) {
    public static void encode(CommonRuntimeSnapshotDto snapshot, FriendlyByteBuf buffer) {
        buffer.m_130130_(snapshot.advancedIgniterDurability);
        buffer.writeBoolean(snapshot.residentConfiguredForce);
        buffer.writeBoolean(snapshot.residentEffective);
        buffer.m_130130_(snapshot.residentReasonId);
        buffer.writeLong(snapshot.residentRetiredGenerationLimit);
        buffer.writeBoolean(snapshot.vsAutomaticTriggerActive);
        // Negative counts are written as 0, so a snapshot produced by encode always passes
        // decode's non-negative check. For example, -2 loaded dimensions arrives as 0.
        buffer.m_130130_(Math.max(0, snapshot.loadedLogicalDimensionCount));
        buffer.m_130130_(Math.max(0, snapshot.stagedSourceCount));
    }

    public static CommonRuntimeSnapshotDto decode(FriendlyByteBuf buffer) {
        final int durability = buffer.m_130242_();
        final boolean configured = buffer.readBoolean();
        final boolean effective = buffer.readBoolean();
        final int reason = buffer.m_130242_();
        final long limit = buffer.readLong();
        final boolean vs = buffer.readBoolean();
        final int loaded = buffer.m_130242_();
        final int staged = buffer.m_130242_();
        // Only the two counts are validated; the durability, reason id and limit are accepted as
        // read.
        if (loaded < 0 || staged < 0) {
            throw new IllegalArgumentException("Negative WDL Common runtime count");
        }
        return new CommonRuntimeSnapshotDto(durability, configured, effective, reason, limit, vs, loaded, staged);
    }
}
