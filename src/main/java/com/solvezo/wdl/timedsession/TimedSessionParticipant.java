/*
 * Records one player's membership in a timed session: the session and target they joined, the game
 * time they joined, and optionally the exit point and gate history entry they came from. Changes
 * return new records through withPrevious, and save and load round-trip each record through an NBT
 * CompoundTag.
 */
package com.solvezo.wdl.timedsession;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record TimedSessionParticipant(
        UUID playerId,
        UUID sourceSessionId,
        String targetDimension,
        boolean previousAvailable,
        PreviousExitPoint previousExitPoint,
        String relatedGateHistoryEntryId,
        long joinedGameTime) {
    /**
     * Ensures relatedGateHistoryEntryId is never null and previousExitPoint is null whenever
     * previousAvailable is false.
     */
    public TimedSessionParticipant {
        relatedGateHistoryEntryId = relatedGateHistoryEntryId == null ? "" : relatedGateHistoryEntryId;
        if (!previousAvailable) previousExitPoint = null;
    }

    /**
     * Starts with no previous point and an empty history id, the form the dimension-change path
     * logs as untrusted.
     */
    public static TimedSessionParticipant provisional(
            UUID playerId,
            UUID sessionId,
            String targetDimension,
            long joinedGameTime) {
        return new TimedSessionParticipant(
                playerId, sessionId, targetDimension, false, null, "", joinedGameTime);
    }

    public TimedSessionParticipant withPrevious(
            PreviousExitPoint previous,
            String historyEntryId) {
        return new TimedSessionParticipant(
                playerId, sourceSessionId, targetDimension, previous != null,
                previous, historyEntryId == null ? "" : historyEntryId, joinedGameTime);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("playerId", playerId.toString());
        tag.m_128359_("sourceSessionId", sourceSessionId.toString());
        tag.m_128359_("targetDimension", targetDimension);
        // The flag is saved as true only when there is a point to write, which keeps load's
        // flag-without-point check from failing on saved data.
        tag.m_128379_("previousAvailable", previousAvailable && previousExitPoint != null);
        if (previousAvailable && previousExitPoint != null) {
            tag.m_128365_("previousExitPoint", previousExitPoint.save());
        }
        tag.m_128359_("relatedGateHistoryEntryId", relatedGateHistoryEntryId);
        tag.m_128356_("joinedGameTime", joinedGameTime);
        return tag;
    }

    /**
     * Throws on a blank target or on a true previousAvailable with no stored point, and
     * UUID.fromString throws on ids that are not UUIDs.
     */
    public static TimedSessionParticipant load(CompoundTag tag) {
        UUID playerId = UUID.fromString(tag.m_128461_("playerId"));
        UUID sessionId = UUID.fromString(tag.m_128461_("sourceSessionId"));
        String target = tag.m_128461_("targetDimension");
        if (target == null || target.isBlank()) {
            throw new IllegalArgumentException("missing participant targetDimension");
        }
        boolean previousAvailable = tag.m_128471_("previousAvailable");
        PreviousExitPoint previous = previousAvailable && tag.m_128441_("previousExitPoint")
                ? PreviousExitPoint.load(tag.m_128469_("previousExitPoint"))
                : null;
        if (previousAvailable && previous == null) {
            throw new IllegalArgumentException("participant previousAvailable without point");
        }
        return new TimedSessionParticipant(
                playerId, sessionId, target, previousAvailable, previous,
                tag.m_128461_("relatedGateHistoryEntryId"), tag.m_128454_("joinedGameTime"));
    }
}
