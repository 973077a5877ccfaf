/*
 * Immutable state of one timed visit to a dimension. It holds the open and expiry times on both
 * wall clock and game time, which clock is used, where players exit, the gate it came from, and
 * the participants keyed by player id. Each change returns a new instance through the private copy
 * helper, so callers must keep the returned value.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.config.DimensionTimeLimitDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record TimedDimensionSession(
        String targetDimension,
        UUID sessionId,
        State state,
        DimensionTimeLimitDefinition.DurationUnit configuredUnit,
        int configuredValue,
        Clock clock,
        long openedEpochMillis,
        long expiresEpochMillis,
        long openedGameTime,
        long expiresGameTime,
        DimensionTimeLimitDefinition.ExitDestination exitDestination,
        String originGateKey,
        String originGateDefinitionId,
        String originSourceDimension,
        Map<UUID, TimedSessionParticipant> participants
) {
    public enum State {
        ACTIVE,
        EXPIRED_PENDING_EXIT
    }

    public enum Clock {
        WALL_CLOCK,
        GAME_TIME
    }

    public TimedDimensionSession {
        // Stores an unmodifiable copy, with null becoming empty. Map.copyOf throws on null keys or
        // values.
        participants = participants == null ? Map.of() : Map.copyOf(participants);
    }

    public boolean deadlineReached(long nowEpochMillis, long nowGameTime) {
        return switch (clock) {
            // Only the expiry field of the selected clock is checked. A negative expiry means no
            // deadline on that clock, so the session never reaches it.
            case WALL_CLOCK -> expiresEpochMillis >= 0 && nowEpochMillis >= expiresEpochMillis;
            case GAME_TIME -> expiresGameTime >= 0 && nowGameTime >= expiresGameTime;
        };
    }

    public long remaining(long nowEpochMillis, long nowGameTime) {
        return switch (clock) {
            // Clamped at zero once the deadline passes. For example, expiry 5000 at now 4200 gives
            // 800, and at now 6000 gives 0.
            case WALL_CLOCK -> Math.max(0, expiresEpochMillis - nowEpochMillis);
            case GAME_TIME -> Math.max(0, expiresGameTime - nowGameTime);
        };
    }

    public TimedSessionParticipant participant(UUID playerId) {
        return playerId == null ? null : participants.get(playerId);
    }

    public TimedDimensionSession withParticipant(TimedSessionParticipant participant) {
        // A null participant, or one from another session, leaves this instance unchanged. An
        // existing entry for the same player is replaced.
        if (participant == null || !sessionId.equals(participant.sourceSessionId())) return this;
        Map<UUID, TimedSessionParticipant> updated = new LinkedHashMap<>(participants);
        updated.put(participant.playerId(), participant);
        return copy(state, updated);
    }

    public TimedDimensionSession withoutParticipant(UUID playerId) {
        if (playerId == null || !participants.containsKey(playerId)) return this;
        Map<UUID, TimedSessionParticipant> updated = new LinkedHashMap<>(participants);
        updated.remove(playerId);
        return copy(state, updated);
    }

    public TimedDimensionSession expired() {
        // Idempotent: the state moves only from ACTIVE to EXPIRED_PENDING_EXIT, and there is no
        // way back.
        if (state == State.EXPIRED_PENDING_EXIT) return this;
        return copy(State.EXPIRED_PENDING_EXIT, participants);
    }

    private TimedDimensionSession copy(State newState, Map<UUID, TimedSessionParticipant> newParticipants) {
        return new TimedDimensionSession(targetDimension, sessionId, newState, configuredUnit, configuredValue,
                clock, openedEpochMillis, expiresEpochMillis, openedGameTime, expiresGameTime,
                exitDestination, originGateKey, originGateDefinitionId, originSourceDimension,
                newParticipants);
    }
}
