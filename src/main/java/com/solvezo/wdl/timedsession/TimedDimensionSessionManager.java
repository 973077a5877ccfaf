/*
 * Tracks time-limited sessions for imported WDL dimensions in TimedDimensionSessionSavedData,
 * keyed by normalized target id. A session is created when a gate into a time-limited target is
 * committed and no session exists for it. Players are recorded as participants when they enter by
 * gate or change dimension. Admission checks refuse entry once a session has expired, its target
 * is quarantined or the saved-data authority is unavailable. Both tick and checkAdmission move
 * ACTIVE sessions past their deadline to EXPIRED_PENDING_EXIT and hand them to ForcedExitManager.
 * Each change builds a new session through expired, withParticipant or withoutParticipant and
 * writes it back with data.put.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionTimeLimitDefinition;
import com.solvezo.wdl.gate.ActiveGate;
import com.solvezo.wdl.gate.GateDestination;
import com.solvezo.wdl.gate.GateDestinationResolver;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.saved.ForcedExitSavedData;
import com.solvezo.wdl.saved.GateSavedData;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class TimedDimensionSessionManager {
    private TimedDimensionSessionManager() {
    }

    /**
     * Result of an admission check: only NO_SESSION and ACTIVE let a player in, so a target with
     * no timer running stays open and every other state blocks entry.
     */
    public enum Admission {
        NO_SESSION,
        ACTIVE,
        EXPIRED_PENDING_EXIT,
        TARGET_QUARANTINED,
        AUTHORITY_UNAVAILABLE;

        public boolean allowed() {
            return this == NO_SESSION || this == ACTIVE;
        }
    }

    /**
     * The checks run in a fixed order. A null server or unavailable authority gives
     * AUTHORITY_UNAVAILABLE, and an id that fails normalization counts as quarantined. Only after
     * that is the stored session consulted. An ACTIVE session past its deadline is expired on the
     * spot, so callers never see ACTIVE for an overdue session even if tick has not run yet.
     */
    public static Admission checkAdmission(MinecraftServer server, String targetId) {
        if (server == null) return Admission.AUTHORITY_UNAVAILABLE;
        String target = TimedDimensionSessionSavedData.normalizeTarget(targetId);
        if (target == null) return Admission.TARGET_QUARANTINED;
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        if (!data.authorityAvailable()) return Admission.AUTHORITY_UNAVAILABLE;
        if (data.targetQuarantined(target)) return Admission.TARGET_QUARANTINED;
        TimedDimensionSession session = data.getSession(target);
        if (session == null) return Admission.NO_SESSION;
        // Both wall-clock millis and game time are passed because a session may run on either
        // WALL_CLOCK or GAME_TIME.
        if (session.state() == TimedDimensionSession.State.ACTIVE
                && session.deadlineReached(System.currentTimeMillis(), server.m_129783_().m_46467_())) {
            session = expireSession(server, data, session, System.currentTimeMillis(),
                    server.m_129783_().m_46467_());
        }
        // Any state other than ACTIVE maps to EXPIRED_PENDING_EXIT, including a session that was
        // just expired above.
        return session.state() == TimedDimensionSession.State.ACTIVE
                ? Admission.ACTIVE : Admission.EXPIRED_PENDING_EXIT;
    }

    /**
     * Read-only lookup that returns null for a null server or an id that does not normalize. It
     * does not check the deadline, so an overdue session can still come back as ACTIVE.
     */
    public static TimedDimensionSession sessionForTarget(MinecraftServer server, String targetId) {
        if (server == null) return null;
        String target = TimedDimensionSessionSavedData.normalizeTarget(targetId);
        if (target == null) return null;
        return TimedDimensionSessionSavedData.get(server).getSession(target);
    }

    /**
     * Returns true and writes a log line when checkAdmission refuses entry; source and action are
     * used only in that log line.
     */
    public static boolean blocksAdmission(MinecraftServer server, String targetId, String source, String action) {
        Admission admission = checkAdmission(server, targetId);
        if (admission.allowed()) return false;
        SolveZo.LOGGER.info(
                "WDL TIMED_SESSION ADMISSION_BLOCK target={} state={} source={} action={}",
                normalizeForLog(targetId), admission, source, action);
        return true;
    }

    /**
     * Runs after a gate opening is committed and acts only for WDL-imported destinations. A bad
     * target or blocked authority is logged as an invariant fault, because the gate went through
     * even though admission was blocked, and nothing is created. If a session already exists, the
     * gate joins it when it is ACTIVE or is logged as a fault when it has expired. Otherwise a
     * session starts only when the imported world defines an enabled time limit.
     */
    public static void onGateOpenedCommitted(
            MinecraftServer server,
            ActiveGate activeGate,
            GateDestination destination) {
        if (server == null || activeGate == null || destination == null || !destination.isWdlImported()) return;
        String target = TimedDimensionSessionSavedData.normalizeTarget(destination.wdlId());
        if (target == null) {
            SolveZo.LOGGER.error(
                    "WDL TIMED_SESSION invariant fault: committed Gate has invalid WDL target gate={} destination={}",
                    activeGate.key(), destination.storedId());
            return;
        }
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        if (!data.authorityAvailable() || data.targetQuarantined(target)) {
            SolveZo.LOGGER.error(
                    "WDL TIMED_SESSION invariant fault: Gate committed while Session authority blocked target={} gate={}",
                    target, activeGate.key());
            return;
        }
        TimedDimensionSession existing = data.getSession(target);
        if (existing != null) {
            if (existing.state() == TimedDimensionSession.State.ACTIVE) {
                // The remaining value is in milliseconds or ticks depending on the session clock,
                // hence the log key.
                long remaining = existing.remaining(System.currentTimeMillis(),
                        server.m_129783_().m_46467_());
                SolveZo.LOGGER.info(
                        "WDL TIMED_SESSION JOIN target={} session={} gate={} remaining_ms_or_ticks={}",
                        target, existing.sessionId(), activeGate.key(), remaining);
            } else {
                SolveZo.LOGGER.error(
                        "WDL TIMED_SESSION invariant fault: Gate committed into expired target={} session={} gate={}",
                        target, existing.sessionId(), activeGate.key());
            }
            // An existing session is never replaced here, so a second gate cannot restart or
            // extend the timer.
            return;
        }
        ImportedWorldInfo info = destination.importedWorld();
        if (info == null) return;
        // Targets with no time limit, or a disabled one, get no session and so stay NO_SESSION for
        // admission.
        DimensionTimeLimitDefinition limit = info.definition().timeLimit();
        if (limit == null || !limit.enabled()) return;

        TimedDimensionSession created = createSession(server, target, limit, activeGate);
        data.put(created);
        SolveZo.LOGGER.info(
                "WDL TIMED_SESSION CREATED target={} session={} unit={} value={} clock={}"
                        + " expires_epoch={} expires_game={} origin_gate={} origin_source={} exit={}",
                target, created.sessionId(), created.configuredUnit(), created.configuredValue(),
                created.clock(), created.expiresEpochMillis(), created.expiresGameTime(),
                created.originGateKey(), created.originSourceDimension(), created.exitDestination());
    }

    /**
     * Attaches the previous exit point and gate history entry to a player entering a target
     * through a gate, and only for an ACTIVE session. If the participant is missing or carries
     * another session's id, it is replaced by a fresh provisional participant joined at the
     * current game time before the previous data is attached.
     */
    public static void onGateEntryCommitted(
            MinecraftServer server,
            ServerPlayer player,
            GateDestination destination,
            PreviousExitPoint previous,
            String relatedGateHistoryEntryId) {
        if (server == null || player == null || destination == null || !destination.isWdlImported()) return;
        String target = TimedDimensionSessionSavedData.normalizeTarget(destination.wdlId());
        if (target == null) return;
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        TimedDimensionSession session = data.getSession(target);
        if (session == null || session.state() != TimedDimensionSession.State.ACTIVE) return;
        TimedSessionParticipant participant = session.participant(player.m_20148_());
        // For example, a participant still carrying sessionId A while the stored session is B is
        // rebuilt, so data from A is not reused.
        if (participant == null || !session.sessionId().equals(participant.sourceSessionId())) {
            participant = TimedSessionParticipant.provisional(player.m_20148_(), session.sessionId(),
                    target, server.m_129783_().m_46467_());
        }
        // A null previous gives previousAvailable false, because withPrevious sets the flag from
        // previous != null.
        participant = participant.withPrevious(previous, relatedGateHistoryEntryId);
        data.put(session.withParticipant(participant));
        // The player is notified only after the updated session has been stored.
        PlayerPresentation.timedSessionEntered(player, session);
        SolveZo.LOGGER.info(
                "WDL TIMED_SESSION PARTICIPANT_PREVIOUS player={} target={} session={} previous={} history={}",
                player.m_20148_(), target, session.sessionId(),
                previous == null ? "none" : previous.dimensionId(),
                relatedGateHistoryEntryId == null ? "" : relatedGateHistoryEntryId);
    }

    /**
     * Handles every dimension change, not only gate entries. It first drops the player from the
     * ACTIVE session of the catalogued target they left, then records them in the target they
     * reached. Non-server players and an unavailable authority are ignored. An arrival that
     * bypasses a gate becomes a provisional participant with no previous point, and an arrival
     * into an expired target gets a forced-exit obligation instead.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        if (!data.authorityAvailable()) return;

        ResourceLocation from = event.getFrom().m_135782_();
        // Runtime dimension ids are parsed back to a logical id; ids that do not parse, or are not
        // in DimensionCatalog, are not timed targets.
        var fromPhysical = RuntimeDimensionIdentity.parse(from).orElse(null);
        if (fromPhysical != null && DimensionCatalog.get(fromPhysical.logicalId()).isPresent()) {
            String oldTarget = TimedDimensionSessionSavedData.normalizeTarget(fromPhysical.logicalId());
            TimedDimensionSession oldSession = oldTarget == null ? null : data.getSession(oldTarget);
            // Only ACTIVE sessions lose participants here; participants of an expired session are
            // left in place.
            if (oldSession != null && oldSession.state() == TimedDimensionSession.State.ACTIVE
                    && oldSession.participant(player.m_20148_()) != null) {
                data.put(oldSession.withoutParticipant(player.m_20148_()));
                SolveZo.LOGGER.info(
                        "WDL TIMED_SESSION PARTICIPANT_LEFT player={} target={} session={} mode=voluntary_or_external",
                        player.m_20148_(), oldTarget, oldSession.sessionId());
            }
        }

        ResourceLocation to = event.getTo().m_135782_();
        var toPhysical = RuntimeDimensionIdentity.parse(to).orElse(null);
        if (toPhysical == null || DimensionCatalog.get(toPhysical.logicalId()).isEmpty()) return;
        String target = TimedDimensionSessionSavedData.normalizeTarget(toPhysical.logicalId());
        if (target == null) return;
        // checkAdmission can expire the session as a side effect, so the session is read from data
        // only after it returns.
        Admission admission = checkAdmission(server, target);
        TimedDimensionSession session = data.getSession(target);
        if (admission == Admission.ACTIVE && session != null) {
            TimedSessionParticipant existing = session.participant(player.m_20148_());
            // A participant already recorded for this session, for example by
            // onGateEntryCommitted, is kept so this untrusted arrival does not overwrite its
            // previous point.
            if (existing == null || !session.sessionId().equals(existing.sourceSessionId())) {
                TimedSessionParticipant provisional = TimedSessionParticipant.provisional(player.m_20148_(),
                        session.sessionId(), target, server.m_129783_().m_46467_());
                data.put(session.withParticipant(provisional));
                SolveZo.LOGGER.info(
                        "WDL TIMED_SESSION PARTICIPANT_JOIN player={} target={} session={} previous=untrusted",
                        player.m_20148_(), target, session.sessionId());
            }
        } else if (admission == Admission.EXPIRED_PENDING_EXIT && session != null) {
            // A late arrival into an expired Session gets a forced-exit obligation.
            ForcedExitManager.ensureConservativeObligation(
                    server, player.m_20148_(), session, "entered_expired_target");
        }
    }

    /**
     * Makes one pass over all sessions using a single pair of clock readings. ACTIVE sessions past
     * their deadline are expired. Other sessions are passed to ForcedExitManager again and removed
     * once canClearExpiredSession finds nothing still referring to the target. A session expired
     * in this pass is not cleared until a later tick, because the loop branches on the state
     * captured before the pass.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        if (!data.authorityAvailable()) return;
        long nowEpoch = System.currentTimeMillis();
        long nowGame = server.m_129783_().m_46467_();
        // Iterates over a copied array because data.put and data.remove change the stored sessions
        // during the loop.
        for (TimedDimensionSession session : data.allSessions().toArray(TimedDimensionSession[]::new)) {
            if (session.state() == TimedDimensionSession.State.ACTIVE) {
                if (session.deadlineReached(nowEpoch, nowGame)) {
                    expireSession(server, data, session, nowEpoch, nowGame);
                }
            } else {
                ForcedExitManager.convertExpiredSession(server, session);
                // The session is read again because convertExpiredSession may have replaced or
                // removed it; only a current entry that is still expired can be removed.
                TimedDimensionSession current = data.getSession(session.targetDimension());
                if (current != null
                        && current.state() == TimedDimensionSession.State.EXPIRED_PENDING_EXIT
                        && canClearExpiredSession(server, current)) {
                    TimedDimensionSession removed = data.remove(current.targetDimension());
                    if (removed != null) {
                        SolveZo.LOGGER.info(
                                "WDL TIMED_SESSION CLEARED target={} session={} reason=no_remaining_obligations",
                                removed.targetDimension(), removed.sessionId());
                    }
                }
            }
        }
    }

    /**
     * Detaches a player only if the stored session for targetId still has the given sessionId, so
     * a call about an old session cannot touch a newer one on the same target. A missing session,
     * a mismatched id or a non-participant makes the call a silent no-op.
     */
    public static void removeParticipant(
            MinecraftServer server,
            String targetId,
            UUID sessionId,
            UUID playerId,
            String reason) {
        if (server == null || targetId == null || sessionId == null || playerId == null) return;
        TimedDimensionSessionSavedData data = TimedDimensionSessionSavedData.get(server);
        TimedDimensionSession session = data.getSession(targetId);
        if (session == null
                || !sessionId.equals(session.sessionId())
                || session.participant(playerId) == null) return;
        data.put(session.withoutParticipant(playerId));
        SolveZo.LOGGER.info(
                "WDL TIMED_SESSION PARTICIPANT_DETACHED player={} target={} session={} reason={}",
                playerId, session.targetDimension(), sessionId, reason);
    }

    /**
     * Marks the session expired, saves it and hands it straight to ForcedExitManager. The log
     * shows now and deadline on the session's own clock: epoch millis for WALL_CLOCK, game time
     * otherwise. The version re-read from data is returned because the conversion may store a
     * newer one; the expired copy is the fallback if none is stored.
     */
    private static TimedDimensionSession expireSession(
            MinecraftServer server,
            TimedDimensionSessionSavedData data,
            TimedDimensionSession session,
            long nowEpoch,
            long nowGame) {
        TimedDimensionSession expired = session.expired();
        data.put(expired);
        SolveZo.LOGGER.info(
                "WDL TIMED_SESSION EXPIRED target={} session={} clock={} now={} deadline={}",
                expired.targetDimension(), expired.sessionId(), expired.clock(),
                expired.clock() == TimedDimensionSession.Clock.WALL_CLOCK ? nowEpoch : nowGame,
                expired.clock() == TimedDimensionSession.Clock.WALL_CLOCK
                        ? expired.expiresEpochMillis() : expired.expiresGameTime());
        ForcedExitManager.convertExpiredSession(server, expired);
        TimedDimensionSession converted = data.getSession(expired.targetDimension());
        return converted == null ? expired : converted;
    }

    /**
     * Builds an ACTIVE session with a random id and no participants; the fields of the unused
     * clock stay -1. MINECRAFT_DAYS runs on game time at 24,000 ticks per day. Example: 2 days
     * opened at game time 1,000 expires at 1,000 + 48,000 = 49,000, while 5 MINUTES opened at
     * epoch E expires at E + 300,000.
     */
    private static TimedDimensionSession createSession(
            MinecraftServer server,
            String target,
            DimensionTimeLimitDefinition limit,
            ActiveGate activeGate) {
        long openedEpoch = -1L;
        long expiresEpoch = -1L;
        long openedGame = -1L;
        long expiresGame = -1L;
        TimedDimensionSession.Clock clock;
        if (limit.durationUnit() == DimensionTimeLimitDefinition.DurationUnit.MINECRAFT_DAYS) {
            clock = TimedDimensionSession.Clock.GAME_TIME;
            openedGame = server.m_129783_().m_46467_();
            // Saturating math caps huge configured values at Long.MAX_VALUE instead of overflowing
            // into a negative deadline. A zero or negative value gives duration 0, so the deadline
            // equals the opening time.
            long durationTicks = saturatingMultiply(limit.durationValue(), 24_000L);
            expiresGame = saturatingAdd(openedGame, durationTicks);
        } else {
            clock = TimedDimensionSession.Clock.WALL_CLOCK;
            openedEpoch = System.currentTimeMillis();
            long durationMillis;
            switch (limit.durationUnit()) {
                case SECONDS -> durationMillis = saturatingMultiply(limit.durationValue(), 1_000L);
                case MINUTES -> durationMillis = saturatingMultiply(limit.durationValue(), 60_000L);
                case HOURS -> durationMillis = saturatingMultiply(limit.durationValue(), 3_600_000L);
                // Any unit other than SECONDS, MINUTES, HOURS or MINECRAFT_DAYS throws
                // IllegalArgumentException.
                default -> throw new IllegalArgumentException(
                        "Unsupported wall-clock unit: " + limit.durationUnit());
            }
            expiresEpoch = saturatingAdd(openedEpoch, durationMillis);
        }
        return new TimedDimensionSession(
                target,
                UUID.randomUUID(),
                TimedDimensionSession.State.ACTIVE,
                limit.durationUnit(),
                limit.durationValue(),
                clock,
                openedEpoch,
                expiresEpoch,
                openedGame,
                expiresGame,
                limit.exitDestination(),
                activeGate.key(),
                activeGate.gateId(),
                activeGate.sourceDimension(),
                Map.of());
    }

    /**
     * An expired session can be removed only when nothing still points at its target. That means
     * no participants, ForcedExitSavedData authority available, no online player in that
     * catalogued dimension, no saved resume record for it and no active gate leading to it. Any
     * single hit returns false, so the session stays and is checked again on the next tick.
     */
    private static boolean canClearExpiredSession(MinecraftServer server,
                                                  TimedDimensionSession session) {
        String target = TimedDimensionSessionSavedData.normalizeTarget(session.targetDimension());
        if (target == null) return false;
        if (!session.participants().isEmpty()) {
            return false;
        }
        if (!ForcedExitSavedData.get(server).authorityAvailable()) {
            return false;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ResourceLocation dimension = player.m_284548_().m_46472_().m_135782_();
            var physical = RuntimeDimensionIdentity.parse(dimension).orElse(null);
            if (physical != null
                    && DimensionCatalog.get(physical.logicalId()).isPresent()
                    && target.equals(physical.logicalId().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        if (PlayerSessionResumeSavedData.get(server).hasTargetDimension(target)) {
            return false;
        }
        for (ActiveGate gate : GateSavedData.get(server).all()) {
            String gateTarget = GateDestinationResolver.normalizeWdlRef(gate.destinationId());
            if (gateTarget != null
                    && target.equals(gateTarget.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 for non-positive inputs and Long.MAX_VALUE when the product would overflow. For
     * example, 400 × 3,600,000 gives 1,440,000,000, while any value above Long.MAX_VALUE /
     * multiplier saturates.
     */
    private static long saturatingMultiply(long value, long multiplier) {
        if (value <= 0L || multiplier <= 0L) return 0L;
        if (value > Long.MAX_VALUE / multiplier) return Long.MAX_VALUE;
        return value * multiplier;
    }

    /**
     * Adds only positive increments and clamps at Long.MAX_VALUE; a non-positive increment returns
     * value unchanged.
     */
    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) return value;
        if (value > Long.MAX_VALUE - increment) return Long.MAX_VALUE;
        return value + increment;
    }

    /**
     * Prefers the normalized id and falls back to the raw one, so a null id logs as "null".
     */
    private static String normalizeForLog(String targetId) {
        String normalized = TimedDimensionSessionSavedData.normalizeTarget(targetId);
        return normalized == null ? String.valueOf(targetId) : normalized;
    }
}
