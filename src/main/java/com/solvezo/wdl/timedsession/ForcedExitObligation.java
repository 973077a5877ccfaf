/*
 * Records that a player must be forced out of a timed dimension. It holds the player, the session
 * the player came from, the source dimension, the exit destination, an optional previous exit
 * point and the last failure reason. The record is immutable: withFailure returns a changed copy,
 * and save and load round-trip every field through a CompoundTag so the obligation can be
 * persisted and restored.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.config.DimensionTimeLimitDefinition;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record ForcedExitObligation(
        UUID playerId,
        UUID sourceSessionId,
        String sourceDimension,
        DimensionTimeLimitDefinition.ExitDestination exitDestination,
        boolean previousAvailable,
        PreviousExitPoint previousExitPoint,
        String relatedGateHistoryEntryId,
        long createdGameTime,
        String lastFailureReason
) {
    /**
     * Turns null strings into empty strings so save never writes a null. It also drops the exit
     * point whenever previousAvailable is false, so a stored point always implies the flag; the
     * reverse case, the flag set with a null point, is still allowed here.
     */
    public ForcedExitObligation {
        relatedGateHistoryEntryId = relatedGateHistoryEntryId == null ? "" : relatedGateHistoryEntryId;
        lastFailureReason = lastFailureReason == null ? "" : lastFailureReason;
        if (!previousAvailable) previousExitPoint = null;
    }

    /**
     * Keeps every other field and replaces only the failure reason, so repeated failures overwrite
     * each other instead of piling up.
     */
    public ForcedExitObligation withFailure(String reason) {
        return new ForcedExitObligation(playerId, sourceSessionId, sourceDimension, exitDestination, previousAvailable, previousExitPoint, relatedGateHistoryEntryId, createdGameTime, reason == null ? "" : reason);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("playerId", playerId.toString());
        tag.m_128359_("sourceSessionId", sourceSessionId.toString());
        tag.m_128359_("sourceDimension", sourceDimension);
        tag.m_128359_("exitDestination", exitDestination.name());
        // Writes true only when a point is actually present. A record built with the flag set but
        // no point therefore saves as false, and load will not reject it later.
        tag.m_128379_("previousAvailable", previousAvailable && previousExitPoint != null);
        if (previousAvailable && previousExitPoint != null)
            tag.m_128365_("previousExitPoint", previousExitPoint.save());
        tag.m_128359_("relatedGateHistoryEntryId", relatedGateHistoryEntryId);
        tag.m_128356_("createdGameTime", createdGameTime);
        tag.m_128359_("lastFailureReason", lastFailureReason);
        return tag;
    }

    public static ForcedExitObligation load(CompoundTag tag) {
        UUID playerId = UUID.fromString(tag.m_128461_("playerId"));
        UUID sessionId = UUID.fromString(tag.m_128461_("sourceSessionId"));
        String source = tag.m_128461_("sourceDimension");
        // Rejects a blank or unparsable dimension id. Together with the UUID parsing above and
        // valueOf below, a corrupt tag throws instead of producing a partial obligation.
        if (source == null || source.isBlank() || ResourceLocation.m_135820_(source) == null)
            throw new IllegalArgumentException("invalid forced-exit sourceDimension");
        DimensionTimeLimitDefinition.ExitDestination exit =
                DimensionTimeLimitDefinition.ExitDestination.valueOf(tag.m_128461_("exitDestination"));
        boolean previousAvailable = tag.m_128471_("previousAvailable");
        PreviousExitPoint previous = previousAvailable && tag.m_128441_("previousExitPoint")
                ? PreviousExitPoint.load(tag.m_128469_("previousExitPoint"))
                : null;
        // A tag that claims a previous point but lacks its compound is treated as corrupt.
        if (previousAvailable && previous == null)
            throw new IllegalArgumentException("forced-exit previousAvailable without point");
        return new ForcedExitObligation(playerId, sessionId, source, exit, previousAvailable, previous,
                tag.m_128461_("relatedGateHistoryEntryId"), tag.m_128454_("createdGameTime"),
                tag.m_128461_("lastFailureReason"));
    }
}
