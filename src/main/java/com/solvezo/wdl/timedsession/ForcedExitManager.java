/*
 * Takes players out of a timed dimension once its session has expired. Each affected player first
 * becomes a persistent forced-exit obligation; the expiry conversion, login, death clone and
 * respawn hooks create or claim these. tick gives each online obligated player an in-memory
 * RuntimeState and runs process, which tries the recorded previous exit point when the session
 * asks for it, falls back to an emergency overworld target, and retries with backoff.
 * attemptTeleport holds inventory cleanup in escrow until the managed teleport commits, then
 * finalizeSuccess removes the obligation, the session participant, the resume entry and gate
 * history. The static RUNTIME, IN_FLIGHT and CLAIMED collections are shared by all hooks, and a
 * dimension change this class did not request is reconciled as an escape.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionTimeLimitDefinition;
import com.solvezo.wdl.environment.EnvironmentManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.gatehistory.GateTravelPointResolver;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.saved.ForcedExitSavedData;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.session.SessionResumeEntry;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Moves players out of expired timed dimension sessions, either to their previous exit point or to the
 * overworld, and cleans up the related session, resume and gate history state.
 */
public final class ForcedExitManager {
    /**
     * Ticks a PREVIOUS target may wait for a runtime reset to clear or for a world to mount,
     * counted from stageStartedGameTime. With a start at 1000 the wait still holds at 1600 and
     * fails at 1601, because the test is strictly greater than.
     */
    private static final long PREVIOUS_MOUNT_TIMEOUT_TICKS = 600L;
    /**
     * Retry delays in ticks, indexed by failure count minus one and capped at the last entry: the
     * first failure waits 20, the fifth waits 200, and every later failure also waits 200.
     */
    private static final long[] RETRY_BACKOFF = {20L, 40L, 80L, 160L, 200L};
    /**
     * Per-player progress through the stages, kept only in memory; after a restart, tick rebuilds
     * it as QUEUED from the saved obligation.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new ConcurrentHashMap<>();
    /**
     * Level key of the destination of a forced-exit teleport running for the player.
     * attemptTeleport sets and clears it so that onPlayerChangedDimension ignores the dimension
     * change that this teleport causes.
     */
    private static final Map<UUID, ResourceLocation> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * Players this class has taken charge of. A claim survives logout while a persistent
     * obligation is stored and is dropped when the obligation is completed or escaped.
     */
    private static final Set<UUID> CLAIMED = ConcurrentHashMap.newKeySet();

    private ForcedExitManager() {
    }

    /**
     * process tests these in order within one call, so a QUEUED state can reach OVERWORLD_ATTEMPT
     * in the same tick when previous resolution fails.
     */
    private enum Stage {
        QUEUED,
        PREVIOUS_RESOLVE,
        PREVIOUS_MOUNT_WAIT,
        OVERWORLD_ATTEMPT,
        RETRY_WAIT
    }

    /**
     * NOT_COMMITTED means no transfer took place; process then picks the next fallback or
     * schedules a retry.
     */
    private enum AttemptResult {
        SUCCESS,
        NOT_COMMITTED
    }

    /** Minimal teleport destination. */
    private record TeleportTarget(ServerLevel level, double x, double y,
            double z, float yaw, float pitch, ResourceLocation dimensionId) {
    }

    /**
     * resolvePrevious has three outcomes: ready with a target; waiting, where the stage is kept
     * and polled again next tick; and failed, with a null target and no wait, which process turns
     * into the overworld fallback.
     */
    private record PreviousResolution(TeleportTarget target, boolean waiting) {
        static PreviousResolution ready(TeleportTarget target) {
            return new PreviousResolution(target, false);
        }

        static PreviousResolution waitingResult() {
            return new PreviousResolution(null, true);
        }

        static PreviousResolution failed() {
            return new PreviousResolution(null, false);
        }
    }

    /** Simple timed-admission decision used only for PREVIOUS return targets. */
    private record PreviousTimedAdmission(boolean allowed, String reason) {
        static PreviousTimedAdmission allow() {
            return new PreviousTimedAdmission(true, "");
        }

        static PreviousTimedAdmission reject(String reason) {
            return new PreviousTimedAdmission(false, reason);
        }
    }

    /**
     * pinnedTarget and pinToken are set together and cleared together by releasePin.
     * stageStartedGameTime anchors the mount and reset timeout, and nextAttemptGameTime gates
     * tick.
     */
    private static final class RuntimeState {
        private Stage stage;
        private long stageStartedGameTime;
        private long nextAttemptGameTime;
        private int failureCount;
        private boolean emergencyLogged;
        private String pinnedTarget;
        private String pinToken;
        private final boolean loginClaim;

        private RuntimeState(Stage stage, long stageStartedGameTime, long nextAttemptGameTime,
                boolean loginClaim) {
            this.stage = stage;
            this.stageStartedGameTime = stageStartedGameTime;
            this.nextAttemptGameTime = nextAttemptGameTime;
            this.loginClaim = loginClaim;
        }

        /**
         * nextAttemptGameTime equals now, so the tick check now < nextAttemptGameTime is false and
         * processing starts at once.
         */
        static RuntimeState queued(long now, boolean loginClaim) {
            return new RuntimeState(Stage.QUEUED, now, now, loginClaim);
        }
    }

    /**
     * Also true for a claimed player who has no runtime state, such as one who logged out while a
     * persistent obligation is stored.
     */
    public static boolean isPending(UUID playerId) {
        return playerId != null && (CLAIMED.contains(playerId) || RUNTIME.containsKey(playerId));
    }

    /**
     * Reads only the saved obligations; in-memory claims and runtime states do not count.
     */
    public static boolean hasPersistentObligation(MinecraftServer server, UUID playerId) {
        return server != null && playerId != null && ForcedExitSavedData.get(server).get(playerId) != null;
    }

    /** Converts an expired session's participants and resume entries into forced-exit obligations. */
    public static void convertExpiredSession(MinecraftServer server, TimedDimensionSession session) {
        // Acts only in EXPIRED_PENDING_EXIT and, below, only when the stored session for the same
        // target still carries this session id, so a stale or replaced session object changes
        // nothing.
        if (server == null || session == null
                || session.state() != TimedDimensionSession.State.EXPIRED_PENDING_EXIT) return;
        ForcedExitSavedData forced = ForcedExitSavedData.get(server);
        // Without authority nothing is written and the conversion is skipped, not queued.
        if (!forced.authorityAvailable()) return;
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        TimedDimensionSession current = timed.getSession(session.targetDimension());
        if (current == null || !current.sessionId().equals(session.sessionId())) return;
        TimedDimensionSession updated = current;
        // Working copy of the roster. Ids removed from it are detached from the stored session at
        // the end with a single put.
        Map<UUID, TimedSessionParticipant> participants = new LinkedHashMap<>(current.participants());
        String sourceDimension = sourceDimensionId(current.targetDimension());
        for (TimedSessionParticipant participant : current.participants().values()) {
            ServerPlayer online = server.m_6846_().m_11259_(participant.playerId());
            // An online participant who is already outside the source dimension, judged by
            // samePersistentDimension, gets no obligation and is dropped from the roster.
            if (online != null && !samePersistentDimension(online.m_284548_().m_46472_().m_135782_(),
                    sourceDimension)) {
                participants.remove(participant.playerId());
                continue;
            }
            ForcedExitObligation obligation = obligationFromParticipant(current, participant,
                    server.m_129783_().m_46467_());
            ForcedExitObligation accepted = forced.putIfAbsent(obligation);
            // A non-null result means the obligation is stored. Offline participants then leave
            // the roster; online ones stay until their transfer commits and finalizeSuccess
            // detaches them.
            if (accepted != null) {
                CLAIMED.add(participant.playerId());
                if (online == null) {
                    participants.remove(participant.playerId());
                }
            }
        }
        // This second pass catches players standing in the source dimension who have no
        // obligation, such as non-participants. They get a conservative obligation with no
        // previous point, so they leave by the overworld path.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!samePersistentDimension(player.m_284548_().m_46472_().m_135782_(), sourceDimension)
                    || forced.get(player.m_20148_()) != null) continue;
            ensureConservativeObligation(server, player.m_20148_(), current, "physical_expiry_straggler");
        }

        PlayerSessionResumeSavedData resumeData = PlayerSessionResumeSavedData.get(server);
        // This third pass turns saved resume entries that point at this target into obligations,
        // so no player is later resumed into the expired dimension.
        for (Map.Entry<UUID, SessionResumeEntry> entry : resumeData.allEntries().entrySet()) {
            if (!entry.getValue().dimensionId().equalsIgnoreCase(current.targetDimension())) continue;
            UUID playerId = entry.getKey();
            ForcedExitObligation existing = forced.get(playerId);
            if (existing == null) {
                // A resume entry without a matching participant falls back to a conservative
                // obligation.
                TimedSessionParticipant participant = current.participant(playerId);
                ForcedExitObligation candidate = participant == null
                        ? conservativeObligation(current, playerId, server.m_129783_().m_46467_())
                        : obligationFromParticipant(current, participant, server.m_129783_().m_46467_());
                existing = forced.putIfAbsent(candidate);
            }
            // Only an obligation from this same session clears the resume entry and frees an
            // offline roster slot; an obligation left from another session leaves both untouched.
            if (existing != null && existing.sourceSessionId().equals(current.sessionId())) {
                CLAIMED.add(playerId);
                resumeData.clearIfTarget(playerId, current.targetDimension());
                if (server.m_6846_().m_11259_(playerId) == null) {
                    participants.remove(playerId);
                }
            }
        }
        // Map equality detects any removal. Each missing id is then detached one at a time before
        // the single save.
        if (!participants.equals(current.participants())) {
            for (UUID playerId : current.participants().keySet()) {
                if (!participants.containsKey(playerId)) updated = updated.withoutParticipant(playerId);
            }
            timed.put(updated);
        }
    }

    /** Records an obligation without a previous exit point for a player of an expired session. */
    public static ForcedExitObligation ensureConservativeObligation(MinecraftServer server, UUID playerId,
            TimedDimensionSession session, String reason) {
        // Returns null on null input and when putIfAbsent does not accept the candidate; the claim
        // and the log line happen only on acceptance.
        if (server == null || playerId == null || session == null) return null;
        ForcedExitSavedData data = ForcedExitSavedData.get(server);
        ForcedExitObligation candidate = conservativeObligation(session, playerId, server.m_129783_().m_46467_());
        ForcedExitObligation accepted = data.putIfAbsent(candidate);
        if (accepted != null) {
            CLAIMED.add(playerId);
            SolveZo.LOGGER.info("WDL FORCED_EXIT OBLIGATION player={} source={} session={} previous=none reason={}",
                    playerId, candidate.sourceDimension(), candidate.sourceSessionId(), reason);
        }
        return accepted;
    }

    /**
     * Returns true when the player ends up with an obligation and is queued. With no stored
     * obligation, a resume entry into a target whose admission is EXPIRED_PENDING_EXIT is
     * converted first, so a player who was offline at expiry is still taken out.
     */
    public static boolean onLogin(ServerPlayer player) {
        if (player == null) return false;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return false;
        ForcedExitSavedData forced = ForcedExitSavedData.get(server);
        if (!forced.authorityAvailable()) return false;
        ForcedExitObligation obligation = forced.get(player.m_20148_());
        if (obligation == null) {
            SessionResumeEntry resume = PlayerSessionResumeSavedData.get(server).getEntry(player.m_20148_());
            if (resume != null) {
                TimedDimensionSessionManager.Admission admission = TimedDimensionSessionManager
                        .checkAdmission(server, resume.dimensionId());
                if (admission == TimedDimensionSessionManager.Admission.EXPIRED_PENDING_EXIT) {
                    TimedDimensionSession session = TimedDimensionSessionManager
                            .sessionForTarget(server, resume.dimensionId());
                    if (session != null) {
                        TimedSessionParticipant participant = session.participant(player.m_20148_());
                        obligation = participant == null
                                ? ensureConservativeObligation(server, player.m_20148_(), session, "login_expired_resume")
                                : forced.putIfAbsent(obligationFromParticipant(session, participant,
                                        server.m_129783_().m_46467_()));
                        // The resume entry is cleared only once an obligation is recorded, so a
                        // failed store leaves the player's resume data in place.
                        if (obligation != null) {
                            PlayerSessionResumeSavedData.get(server)
                                    .clearIfTarget(player.m_20148_(), resume.dimensionId());
                        }
                    }
                }
            }
        }
        if (obligation == null) return false;
        CLAIMED.add(player.m_20148_());
        // put replaces any earlier runtime state for this player with a fresh QUEUED state.
        RUNTIME.put(player.m_20148_(), RuntimeState.queued(server.m_129783_().m_46467_(), true));
        SolveZo.LOGGER.info("WDL FORCED_EXIT LOGIN_CLAIM player={} source={} session={} actual={}",
                player.m_20148_(), obligation.sourceDimension(), obligation.sourceSessionId(),
                player.m_284548_().m_46472_().m_135782_());
        return true;
    }

    /**
     * Handles only death clones. If the original level maps to a catalogued world whose session is
     * expiring and no obligation exists yet, one is created: full from the participant record, or
     * conservative otherwise. Any stored obligation is then claimed with a fresh QUEUED state.
     */
    public static boolean onClone(PlayerEvent.Clone event) {
        // PlayerEvent.Clone covers both death respawn and end-credit portal return.
        if (!event.isWasDeath()) return false;
        if (!(event.getOriginal() instanceof ServerPlayer original)) return false;
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return false;
        ResourceLocation originalDimension = original.m_9236_().m_46472_().m_135782_();
        RuntimeDimensionIdentity.Parsed originalPhysical = RuntimeDimensionIdentity.parse(originalDimension).orElse(null);
        if (originalPhysical != null && DimensionCatalog.get(originalPhysical.logicalId()).isPresent()) {
            // Checked first so a just-expired source session is observed before it is looked up.
            TimedDimensionSessionManager.checkAdmission(server, originalPhysical.logicalId());
            TimedDimensionSession session = TimedDimensionSessionManager.sessionForTarget(
                    server, originalPhysical.logicalId());
            if (session != null && session.state() == TimedDimensionSession.State.EXPIRED_PENDING_EXIT
                    && ForcedExitSavedData.get(server).get(player.m_20148_()) == null) {
                TimedSessionParticipant participant = session.participant(player.m_20148_());
                if (participant != null) {
                    ForcedExitSavedData.get(server).putIfAbsent(obligationFromParticipant(session, participant,
                            server.m_129783_().m_46467_()));
                } else {
                    ensureConservativeObligation(server, player.m_20148_(), session, "death_at_expiry");
                }
            }
        }
        ForcedExitObligation obligation = ForcedExitSavedData.get(server).get(player.m_20148_());
        if (obligation == null) return false;
        CLAIMED.add(player.m_20148_());
        // The replaced state would otherwise be lost while still holding its mount pin, so that
        // pin is released here.
        RuntimeState previousState = RUNTIME.put(player.m_20148_(),
                RuntimeState.queued(server.m_129783_().m_46467_(), true));
        if (previousState != null) releasePin(previousState);
        SolveZo.LOGGER.info("WDL FORCED_EXIT CLONE_CLAIM player={} session={} source={}",
                player.m_20148_(), obligation.sourceSessionId(), obligation.sourceDimension());
        return true;
    }

    /** Normally Clone handles the post-death persistent handoff. This is deliberately idempotent. */
    public static boolean onRespawn(ServerPlayer player) {
        if (player == null) return false;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return false;
        ForcedExitObligation obligation = ForcedExitSavedData.get(server).get(player.m_20148_());
        if (obligation == null) return false;
        CLAIMED.add(player.m_20148_());
        RUNTIME.putIfAbsent(player.m_20148_(), RuntimeState.queued(server.m_129783_().m_46467_(), true));
        return true;
    }

    /**
     * Releases the runtime recovery state. The claim stays while a persistent obligation exists.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        // Dropping the state, its pin and IN_FLIGHT means a returning player restarts from a new
        // QUEUED state in tick and holds no old mount pin.
        RuntimeState state = RUNTIME.remove(player.m_20148_());
        if (state != null) releasePin(state);
        IN_FLIGHT.remove(player.m_20148_());
        if (!hasPersistentObligation(player.m_284548_().m_7654_(), player.m_20148_())) {
            CLAIMED.remove(player.m_20148_());
        }
    }

    /**
     * Reconciles the change as an escape only when the player has an obligation, the change is not
     * the one attemptTeleport requested, and the player left the obligation's source dimension.
     * Any other change is ignored and tick keeps working the obligation.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        ForcedExitObligation obligation = ForcedExitSavedData.get(server).get(player.m_20148_());
        if (obligation == null) return;
        ResourceLocation requested = IN_FLIGHT.get(player.m_20148_());
        // A change to exactly the in-flight destination is this class's own teleport;
        // finalizeSuccess handles it instead.
        if (requested != null && requested.equals(event.getTo().m_135782_())) return;
        if (!samePersistentDimension(event.getFrom().m_135782_(), obligation.sourceDimension())) return;
        reconcileExternalEscape(server, player, obligation, event.getTo().m_135782_());
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ForcedExitSavedData data = ForcedExitSavedData.get(server);
        if (!data.authorityAvailable()) return;
        long now = server.m_129783_().m_46467_();
        // Iterates over an array copy because process can remove obligations from the saved data
        // while the loop runs.
        for (ForcedExitObligation obligation : data.all().toArray(ForcedExitObligation[]::new)) {
            ServerPlayer player = server.m_6846_().m_11259_(obligation.playerId());
            // Offline players are skipped and their obligations stay stored for onLogin. Online
            // ones are re-claimed on every tick.
            if (player == null) continue;
            CLAIMED.add(obligation.playerId());
            RuntimeState state = RUNTIME.computeIfAbsent(obligation.playerId(),
                    ignored -> RuntimeState.queued(now, false));
            // Only scheduleRetry moves nextAttemptGameTime, so the mount and reset waits are
            // polled every tick and only RETRY_WAIT really delays.
            if (now < state.nextAttemptGameTime) continue;
            process(server, player, obligation, state, now);
        }
    }

    private static void process(MinecraftServer server, ServerPlayer player,
            ForcedExitObligation obligation, RuntimeState state, long now) {
        // After a backoff the route is chosen again from the obligation. Unlike the QUEUED branch,
        // stageStartedGameTime is not reset here.
        if (state.stage == Stage.RETRY_WAIT) {
            state.stage = obligation.exitDestination() == DimensionTimeLimitDefinition.ExitDestination.PREVIOUS
                    ? Stage.PREVIOUS_RESOLVE : Stage.OVERWORLD_ATTEMPT;
        }
        if (state.stage == Stage.QUEUED) {
            state.stage = obligation.exitDestination() == DimensionTimeLimitDefinition.ExitDestination.PREVIOUS
                    ? Stage.PREVIOUS_RESOLVE : Stage.OVERWORLD_ATTEMPT;
            // Starting the stage clock here gives the mount and reset timeout its reference point.
            state.stageStartedGameTime = now;
        }
        // On a failed resolution or an uncommitted teleport, the pin is released and the stage
        // falls through to the overworld block below in this same call.
        if (state.stage == Stage.PREVIOUS_RESOLVE) {
            PreviousResolution resolution = resolvePrevious(server, obligation, state, now);
            if (resolution.waiting()) return;
            if (resolution.target() == null) {
                releasePin(state);
                state.stage = Stage.OVERWORLD_ATTEMPT;
            } else {
                AttemptResult attempt = attemptTeleport(server, player, obligation, state,
                        resolution.target(), false, "previous");
                if (attempt == AttemptResult.SUCCESS) return;
                logPreviousResolve(obligation, resolution.target().dimensionId(), "previous_teleport_not_committed");
                releasePin(state);
                state.stage = Stage.OVERWORLD_ATTEMPT;
            }
        }
        // Same handling as PREVIOUS_RESOLVE, for states that resolvePrevious moved into the mount
        // or reset wait on an earlier tick.
        if (state.stage == Stage.PREVIOUS_MOUNT_WAIT) {
            PreviousResolution resolution = resolvePrevious(server, obligation, state, now);
            if (resolution.waiting()) return;
            if (resolution.target() == null) {
                releasePin(state);
                state.stage = Stage.OVERWORLD_ATTEMPT;
            } else {
                AttemptResult attempt = attemptTeleport(server, player, obligation, state,
                        resolution.target(), false, "previous");
                if (attempt == AttemptResult.SUCCESS) return;
                logPreviousResolve(obligation, resolution.target().dimensionId(), "previous_teleport_not_committed");
                releasePin(state);
                state.stage = Stage.OVERWORLD_ATTEMPT;
            }
        }
        if (state.stage == Stage.OVERWORLD_ATTEMPT) {
            // emergencyLogged sits on the runtime state, so this line is logged once per state
            // even across retries.
            if (!state.emergencyLogged) {
                logPreviousResolve(obligation, Level.f_46428_.m_135782_(), "emergency_overworld");
                state.emergencyLogged = true;
            }
            TeleportTarget target = resolveEmergencyOverworld(player);
            AttemptResult attempt = attemptTeleport(server, player, obligation, state,
                    target, true, "overworld");
            if (attempt == AttemptResult.SUCCESS) return;
            // Only the overworld attempt schedules a retry. A previous route that fails always
            // falls through to this block first.
            scheduleRetry(server, obligation, state, "overworld_teleport_not_committed");
        }
    }

    private static PreviousResolution resolvePrevious(MinecraftServer server, ForcedExitObligation obligation,
            RuntimeState state, long now) {
        // A conservative obligation fails here at once, because previousAvailable is false and it
        // has no point, so the player goes to the overworld attempt.
        if (!obligation.previousAvailable() || obligation.previousExitPoint() == null) {
            logPreviousResolve(obligation, null, "missing_previous");
            return PreviousResolution.failed();
        }
        PreviousExitPoint previous = obligation.previousExitPoint();
        // An unparsable id yields null and is reported as previous_not_ready just below.
        ResourceLocation previousId = ResourceLocation.m_135820_(previous.dimensionId());
        ResourceLocation sourceId = ResourceLocation.m_135820_(obligation.sourceDimension());
        // A previous point in the same persistent dimension as the source is refused, so the
        // player is never sent back into the expired world.
        if (previousId == null || sourceId == null
                || samePersistentDimension(previousId, sourceId.toString())) {
            logPreviousResolve(obligation, previousId, "previous_not_ready");
            return PreviousResolution.failed();
        }
        if (!DimensionPolicyManager.checkTravel(sourceId, previousId).allowed()) {
            logPreviousResolve(obligation, previousId, "travel_policy_denied");
            return PreviousResolution.failed();
        }
        ImportedWorldInfo importedInfo = null;
        ServerLevel level;
        // Three cases follow. The Level.f_46428_ key uses the server level directly. An id that
        // parses as a runtime identity goes through the catalog, admission, reset and mount
        // checks. Any other id is looked up as a registered level key.
        if (Level.f_46428_.m_135782_().equals(previousId)) {
            level = server.m_129783_();
        } else if (RuntimeDimensionIdentity.parse(previousId).isPresent()) {
            RuntimeDimensionIdentity.Parsed previousPhysical = RuntimeDimensionIdentity.parse(previousId).orElse(null);
            String targetId = previousPhysical == null ? "" : previousPhysical.logicalId();
            // The catalog entry must exist, be enabled and be READY; otherwise the previous route
            // fails without waiting.
            importedInfo = DimensionCatalog.get(targetId).orElse(null);
            if (importedInfo == null || !importedInfo.definition().enabled()
                    || importedInfo.status() != ImportedWorldInfo.Status.READY) {
                logPreviousResolve(obligation, previousId, "previous_not_ready");
                return PreviousResolution.failed();
            }
            // A timed previous world admits only while its own session is ACTIVE. A rejection
            // drops any pin this state holds before failing.
            PreviousTimedAdmission timedAdmission = checkPreviousTimedAdmission(server, importedInfo);
            if (!timedAdmission.allowed()) {
                releasePin(state);
                logPreviousResolve(obligation, previousId, timedAdmission.reason());
                return PreviousResolution.failed();
            }
            // While a runtime reset blocks admission, the pin is dropped and the state waits in
            // PREVIOUS_MOUNT_WAIT. Entering the wait starts the clock, and once
            // PREVIOUS_MOUNT_TIMEOUT_TICKS pass the previous route is abandoned.
            if (RuntimeResetManager.blocksAdmission(server, targetId)) {
                if (state.pinnedTarget != null) releasePin(state);
                if (state.stage != Stage.PREVIOUS_MOUNT_WAIT) {
                    state.stage = Stage.PREVIOUS_MOUNT_WAIT;
                    state.stageStartedGameTime = now;
                    logPreviousResolve(obligation, previousId, "runtime_reset_wait");
                } else if (now - state.stageStartedGameTime > PREVIOUS_MOUNT_TIMEOUT_TICKS) {
                    logPreviousResolve(obligation, previousId, "runtime_reset_wait_timeout");
                    return PreviousResolution.failed();
                }
                return PreviousResolution.waitingResult();
            }
            // An empty result means the world is not loaded yet, not that it is refused.
            level = ExternalDimensionLoader.getLoadedWorld(targetId).orElse(null);
            // The first pass pins the world and requests the mount. Later passes repeat the
            // request until the world loads or the timeout expires. pinnedTarget guards against
            // pinning twice.
            if (level == null) {
                if (state.pinnedTarget == null) {
                    state.pinnedTarget = targetId;
                    // The token is built from the player and session ids, so releasePin removes
                    // exactly this pin.
                    state.pinToken = "forced_exit:" + obligation.playerId() + ":" + obligation.sourceSessionId();
                    RuntimeDimensionPins.pin(targetId, state.pinToken);
                    state.stage = Stage.PREVIOUS_MOUNT_WAIT;
                    state.stageStartedGameTime = now;
                    ExternalDimensionLoader.ensureLoaded(server, importedInfo);
                    logPreviousResolve(obligation, previousId, "mount_requested");
                    SolveZo.LOGGER.info("WDL FORCED_EXIT PREVIOUS_MOUNT player={} target={} timeout_at={}",
                            obligation.playerId(), targetId, now + PREVIOUS_MOUNT_TIMEOUT_TICKS);
                } else if (now - state.stageStartedGameTime > PREVIOUS_MOUNT_TIMEOUT_TICKS) {
                    logPreviousResolve(obligation, previousId, "mount_timeout");
                    return PreviousResolution.failed();
                } else {
                    ExternalDimensionLoader.ensureLoaded(server, importedInfo);
                }
                return PreviousResolution.waitingResult();
            }
        } else {
            // Non-runtime ids are used only if the server already has that level; nothing is
            // loaded for them.
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, previousId);
            level = server.m_129880_(key);
            if (level == null) {
                logPreviousResolve(obligation, previousId, "previous_not_ready");
                return PreviousResolution.failed();
            }
        }
        // Catalogued worlds resolve through PreviousReturnResolver. Any other level uses
        // GateTravelPointResolver.resolveSafe, whose empty result is logged as gate_local_unsafe.
        if (importedInfo != null) {
            GateTravelPointResolver.Target resolved = PreviousReturnResolver.resolveWdl(
                    server, level, importedInfo, previous, obligation.playerId()).orElse(null);
            if (resolved == null) return PreviousResolution.failed();
            return PreviousResolution.ready(new TeleportTarget(level, resolved.x(), resolved.y(), resolved.z(),
                    resolved.yaw(), resolved.pitch(), previousId));
        }
        GateTravelPointResolver.Target safe = GateTravelPointResolver.resolveSafe(level, previous).orElse(null);
        if (safe == null) {
            logPreviousResolve(obligation, previousId, "gate_local_unsafe");
            return PreviousResolution.failed();
        }
        logPreviousResolve(obligation, previousId, "gate_local_success");
        return PreviousResolution.ready(new TeleportTarget(level, safe.x(), safe.y(), safe.z(),
                safe.yaw(), safe.pitch(), previousId));
    }

    /**
     * Worlds with no enabled time limit are allowed. Otherwise only an ACTIVE session admits, and
     * every other admission value maps to its own rejection reason for the log.
     */
    private static PreviousTimedAdmission checkPreviousTimedAdmission(MinecraftServer server,
            ImportedWorldInfo importedInfo) {
        if (importedInfo == null) return PreviousTimedAdmission.reject("previous_not_ready");
        DimensionTimeLimitDefinition limit = importedInfo.definition().timeLimit();
        if (limit == null || !limit.enabled()) return PreviousTimedAdmission.allow();
        return switch (TimedDimensionSessionManager.checkAdmission(server, importedInfo.definition().id())) {
            case ACTIVE -> PreviousTimedAdmission.allow();
            case NO_SESSION -> PreviousTimedAdmission.reject("timed_previous_no_active_session");
            case EXPIRED_PENDING_EXIT -> PreviousTimedAdmission.reject("timed_previous_expired");
            case TARGET_QUARANTINED -> PreviousTimedAdmission.reject("timed_previous_target_quarantined");
            case AUTHORITY_UNAVAILABLE -> PreviousTimedAdmission.reject("timed_previous_authority_unavailable");
        };
    }

    private static void logPreviousResolve(ForcedExitObligation obligation, ResourceLocation previousId,
            String reason) {
        SolveZo.LOGGER.info("WDL FORCED_EXIT PREVIOUS_RESOLVE player={} target={} reason={}",
                obligation.playerId(), previousId == null ? "none" : previousId, reason);
    }

    /**
     * If OverworldReturnResolver throws anything, the BlockPos spawn of the server level is used,
     * centred on the block and lifted by 0.1, keeping the player's current facing. For example,
     * (10, 64, -3) gives (10.5, 64.1, -2.5).
     */
    private static TeleportTarget resolveEmergencyOverworld(ServerPlayer player) {
        MinecraftServer server = player.m_284548_().m_7654_();
        try {
            OverworldReturnResolver.Target normal = OverworldReturnResolver.resolve(player);
            return new TeleportTarget(normal.level(), normal.x(), normal.y(), normal.z(),
                    normal.yaw(), normal.pitch(), Level.f_46428_.m_135782_());
        } catch (Throwable ignored) {
            ServerLevel overworld = server.m_129783_();
            BlockPos spawn = overworld.m_220360_();
            return new TeleportTarget(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.1,
                    spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_(), Level.f_46428_.m_135782_());
        }
    }

    /**
     * Returns SUCCESS once the managed teleport reports a commit, even if later cleanup fails.
     * Before the commit, stacks removed by the cleanup plan are held in escrow and returned on any
     * other outcome.
     */
    private static AttemptResult attemptTeleport(MinecraftServer server, ServerPlayer player,
            ForcedExitObligation obligation, RuntimeState state, TeleportTarget target,
            boolean emergencyOverworld, String mode) {
        ResourceLocation source = ResourceLocation.m_135820_(obligation.sourceDimension());
        if (source == null) return AttemptResult.NOT_COMMITTED;
        RuntimeDimensionIdentity.Parsed targetPhysical = RuntimeDimensionIdentity.parse(target.dimensionId()).orElse(null);
        // Only previous-mode transfers into catalogued worlds repeat the readiness and
        // timed-admission checks right before the transfer. A rejection returns NOT_COMMITTED, and
        // process answers it with the overworld fallback.
        if ("previous".equals(mode) && targetPhysical != null
                && DimensionCatalog.get(targetPhysical.logicalId()).isPresent()) {
            String targetId = targetPhysical.logicalId();
            ImportedWorldInfo importedInfo = DimensionCatalog.get(targetId).orElse(null);
            if (importedInfo == null || !importedInfo.definition().enabled()
                    || importedInfo.status() != ImportedWorldInfo.Status.READY) {
                logPreviousResolve(obligation, target.dimensionId(), "previous_not_ready");
                return AttemptResult.NOT_COMMITTED;
            }
            PreviousTimedAdmission timedAdmission = checkPreviousTimedAdmission(server, importedInfo);
            if (!timedAdmission.allowed()) {
                logPreviousResolve(obligation, target.dimensionId(), timedAdmission.reason());
                SolveZo.LOGGER.info("WDL FORCED_EXIT PREVIOUS_COMMIT_GUARD player={} target={} reason={}",
                        obligation.playerId(), target.dimensionId(), timedAdmission.reason());
                return AttemptResult.NOT_COMMITTED;
            }
        }
        player.m_8127_();
        player.m_20153_();
        // The plan depends on both source and destination. begin takes the affected stacks into
        // escrow, and their count is later reported to the player.
        InventoryCleanupPlan plan = InventoryCleanupPlanner.plan(player, source, target.dimensionId());
        InventoryCleanupPlan.Escrow escrow = plan.begin(player);
        int removedStacks = escrow.stackCount();
        boolean committed = false;
        try {
            // Set before the teleport so that the dimension-change event it fires is recognised as
            // this transfer and not reconciled as an escape.
            IN_FLIGHT.put(player.m_20148_(), target.level().m_46472_().m_135782_());
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(player, target.level(),
                    target.x(), target.y(), target.z(), target.yaw(), target.pitch(),
                    "session_forced_exit_" + mode, true);
            committed = teleport.committed();
            // The escrow is committed only after the teleport commits. A failure inside
            // finalizeSuccess is contained, so the result stays SUCCESS.
            if (committed) {
                escrow.commit();
                try {
                    finalizeSuccess(server, player, obligation, state, emergencyOverworld,
                            target.dimensionId(), removedStacks);
                } catch (Throwable postCommitFailure) {
                    // The transfer stays committed; the obligation is dropped instead of being retried.
                    SolveZo.LOGGER.error(
                            "WDL FORCED_EXIT post-commit finalization fault player={} mode={} destination={}; transfer remains authoritative",
                            player.m_20148_(), mode, target.dimensionId(), postCommitFailure);
                    ForcedExitSavedData.get(server).remove(player.m_20148_(), obligation.sourceSessionId());
                    RUNTIME.remove(player.m_20148_());
                    CLAIMED.remove(player.m_20148_());
                    releasePin(state);
                    EnvironmentManager.markDirty(player);
                }
                return AttemptResult.SUCCESS;
            }
            return AttemptResult.NOT_COMMITTED;
        } catch (Throwable failure) {
            // Before commit the escrow is rolled back below; after commit the transfer stands.
            SolveZo.LOGGER.error("WDL FORCED_EXIT teleport attempt failed player={} mode={} destination={}",
                    player.m_20148_(), mode, target.dimensionId(), failure);
            return committed ? AttemptResult.SUCCESS : AttemptResult.NOT_COMMITTED;
        } finally {
            // Runs on every path: IN_FLIGHT is always cleared, and the escrow is rolled back onto
            // the player whenever no commit was reported, whether the teleport refused or threw.
            IN_FLIGHT.remove(player.m_20148_());
            if (!committed) escrow.rollback(player);
        }
    }

    /**
     * Each cleanup that calls another manager runs in its own try, so one failing step does not
     * stop the obligation, runtime state and claim from being removed.
     */
    private static void finalizeSuccess(MinecraftServer server, ServerPlayer player, ForcedExitObligation obligation,
            RuntimeState state, boolean emergencyOverworld, ResourceLocation actualDestination, int removedStacks) {
        releasePin(state);
        String targetId = sourceTargetId(obligation.sourceDimension());
        // sourceTargetId is null for sources that are not catalogued runtime worlds, and
        // participant and resume cleanup are then skipped.
        if (targetId != null) {
            try {
                TimedDimensionSessionManager.removeParticipant(server, targetId,
                        obligation.sourceSessionId(), player.m_20148_(), "forced_exit_committed");
            } catch (Throwable cleanupFailure) {
                SolveZo.LOGGER.error(
                        "WDL FORCED_EXIT participant detach failed after committed transfer player={} session={}",
                        player.m_20148_(), obligation.sourceSessionId(), cleanupFailure);
            }
            try {
                PlayerSessionResumeSavedData.get(server).clearIfTarget(player.m_20148_(), targetId);
            } catch (Throwable cleanupFailure) {
                SolveZo.LOGGER.error(
                        "WDL FORCED_EXIT resume cleanup failed after committed transfer player={} target={}",
                        player.m_20148_(), targetId, cleanupFailure);
            }
        }
        // Runs whatever the outcome of the cleanups above, so a completed transfer is never
        // retried.
        ForcedExitSavedData.get(server).remove(player.m_20148_(), obligation.sourceSessionId());
        RUNTIME.remove(player.m_20148_());
        CLAIMED.remove(player.m_20148_());
        try {
            // Arrival at the Level.f_46428_ destination clears the whole gate history. A return to
            // a previous point pops only the entry recorded with the obligation, and a blank entry
            // id pops nothing.
            if (emergencyOverworld || Level.f_46428_.m_135782_().equals(actualDestination)) {
                GateTravelHistoryManager.clear(server, player.m_20148_(), "session_forced_exit_overworld");
            } else if (obligation.relatedGateHistoryEntryId() != null
                    && !obligation.relatedGateHistoryEntryId().isBlank()) {
                GateTravelHistoryManager.popExpected(server, player.m_20148_(),
                        obligation.relatedGateHistoryEntryId(), "session_forced_exit_previous");
            }
        } catch (Throwable historyFailure) {
            SolveZo.LOGGER.error(
                    "WDL FORCED_EXIT history cleanup failed after committed transfer player={}",
                    player.m_20148_(), historyFailure);
        }
        try {
            EnvironmentManager.markDirty(player);
            PlayerPresentation.forcedExit(player, emergencyOverworld
                    || Level.f_46428_.m_135782_().equals(actualDestination));
            // The chat notice is sent only when the escrow actually took stacks.
            if (removedStacks > 0) {
                PlayerPresentation.chat(player, Component.m_237110_(
                        "message.solvezo.session.forced_exit_items_removed", new Object[]{removedStacks}));
            }
        } catch (Throwable presentationFailure) {
            SolveZo.LOGGER.warn(
                    "WDL FORCED_EXIT post-commit presentation failed player={}", player.m_20148_(), presentationFailure);
        }
        SolveZo.LOGGER.info(
                "WDL FORCED_EXIT COMPLETE player={} source={} session={} destination={} mode={} removed_stacks={}",
                player.m_20148_(), obligation.sourceDimension(), obligation.sourceSessionId(),
                actualDestination, emergencyOverworld ? "OVERWORLD" : "PREVIOUS", removedStacks);
    }

    /**
     * Ends an obligation when the player left the source by another route. The cleanup plan for
     * the actual destination is applied at once with no rollback. The runtime state, session
     * participant, resume entry and obligation are then removed as in finalizeSuccess, but without
     * per-step exception handling.
     */
    private static void reconcileExternalEscape(MinecraftServer server, ServerPlayer player,
            ForcedExitObligation obligation, ResourceLocation actual) {
        ResourceLocation source = ResourceLocation.m_135820_(obligation.sourceDimension());
        if (source == null) return;
        InventoryCleanupPlan plan = InventoryCleanupPlanner.plan(player, source, actual);
        InventoryCleanupPlan.Escrow escrow = plan.begin(player);
        int removed = escrow.stackCount();
        escrow.commit();
        RuntimeState state = RUNTIME.remove(player.m_20148_());
        if (state != null) releasePin(state);
        String targetId = sourceTargetId(obligation.sourceDimension());
        if (targetId != null) {
            TimedDimensionSessionManager.removeParticipant(server, targetId,
                    obligation.sourceSessionId(), player.m_20148_(), "external_escape");
            PlayerSessionResumeSavedData.get(server).clearIfTarget(player.m_20148_(), targetId);
        }
        // Gate history is cleared only on arrival at Level.f_46428_; other destinations keep it,
        // with no entry popped.
        if (Level.f_46428_.m_135782_().equals(actual)) {
            GateTravelHistoryManager.clear(server, player.m_20148_(), "session_forced_exit_external_overworld");
        }
        ForcedExitSavedData.get(server).remove(player.m_20148_(), obligation.sourceSessionId());
        CLAIMED.remove(player.m_20148_());
        EnvironmentManager.markDirty(player);
        SolveZo.LOGGER.info(
                "WDL FORCED_EXIT EXTERNAL_ESCAPE player={} source={} destination={} removed_stacks={}",
                player.m_20148_(), obligation.sourceDimension(), actual, removed);
    }

    /**
     * Example: the third failure gives index min(2, 4) = 2 and a 80-tick wait from the current
     * game time. The reason is written back to the saved obligation through withFailure and
     * replace, while failureCount lives only on the runtime state.
     */
    private static void scheduleRetry(MinecraftServer server, ForcedExitObligation obligation,
            RuntimeState state, String reason) {
        state.failureCount++;
        int index = Math.min(state.failureCount - 1, RETRY_BACKOFF.length - 1);
        long delay = RETRY_BACKOFF[index];
        state.stage = Stage.RETRY_WAIT;
        state.nextAttemptGameTime = server.m_129783_().m_46467_() + delay;
        ForcedExitSavedData data = ForcedExitSavedData.get(server);
        data.replace(obligation.withFailure(reason));
        SolveZo.LOGGER.warn(
                "WDL FORCED_EXIT RETRY player={} session={} reason={} retry_in_ticks={} failure_count={}",
                obligation.playerId(), obligation.sourceSessionId(), reason, delay, state.failureCount);
    }

    /**
     * Carries the participant's previous exit point and gate history entry, so a PREVIOUS
     * destination can return the player there and pop that entry afterwards.
     */
    private static ForcedExitObligation obligationFromParticipant(TimedDimensionSession session,
            TimedSessionParticipant participant, long createdGameTime) {
        return new ForcedExitObligation(
                participant.playerId(),
                session.sessionId(),
                sourceDimensionId(session.targetDimension()),
                session.exitDestination(),
                participant.previousAvailable(),
                participant.previousExitPoint(),
                participant.relatedGateHistoryEntryId(),
                createdGameTime,
                "");
    }

    /**
     * Has no previous point and a blank gate entry id, so resolvePrevious fails with
     * missing_previous and finalizeSuccess pops no history entry.
     */
    private static ForcedExitObligation conservativeObligation(TimedDimensionSession session,
            UUID playerId, long createdGameTime) {
        return new ForcedExitObligation(
                playerId,
                session.sessionId(),
                sourceDimensionId(session.targetDimension()),
                session.exitDestination(),
                false,
                null,
                "",
                createdGameTime,
                "");
    }

    /**
     * Turns a session target id into the persistent dimension id stored in obligations;
     * sourceTargetId and samePersistentDimension read that form back.
     */
    private static String sourceDimensionId(String targetId) {
        return RuntimeDimensionIdentity.canonicalLocation(targetId).toString();
    }

    /**
     * Works the other way: it yields the logical catalog id only when the stored dimension parses
     * as a runtime identity known to the catalog. It returns null for anything else, including ids
     * that fail to parse.
     */
    private static String sourceTargetId(String sourceDimension) {
        ResourceLocation id = ResourceLocation.m_135820_(sourceDimension);
        if (id == null) return null;
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(id).orElse(null);
        return parsed != null && DimensionCatalog.get(parsed.logicalId()).isPresent() ? parsed.logicalId() : null;
    }

    /**
     * Two ids that both parse to catalogued runtime identities match when their logical ids are
     * equal ignoring case, even if the full ids differ; otherwise exact ResourceLocation equality
     * decides. A null or unparsable stored id never matches.
     */
    private static boolean samePersistentDimension(ResourceLocation actual, String stored) {
        ResourceLocation storedId = ResourceLocation.m_135820_(stored);
        if (actual == null || storedId == null) return false;
        RuntimeDimensionIdentity.Parsed actualPhysical = RuntimeDimensionIdentity.parse(actual).orElse(null);
        RuntimeDimensionIdentity.Parsed storedPhysical = RuntimeDimensionIdentity.parse(storedId).orElse(null);
        if (actualPhysical != null && storedPhysical != null
                && DimensionCatalog.get(actualPhysical.logicalId()).isPresent()
                && DimensionCatalog.get(storedPhysical.logicalId()).isPresent()) {
            return actualPhysical.logicalId().equalsIgnoreCase(storedPhysical.logicalId());
        }
        return actual.equals(storedId);
    }

    /**
     * Can be called repeatedly: after the first call both fields are null and later calls return
     * at once.
     */
    private static void releasePin(RuntimeState state) {
        if (state == null || state.pinnedTarget == null || state.pinToken == null) return;
        RuntimeDimensionPins.unpin(state.pinnedTarget, state.pinToken);
        state.pinnedTarget = null;
        state.pinToken = null;
    }

    /**
     * Every held pin is unpinned before the maps are dropped, so no pin outlives the cleared
     * runtime state.
     */
    public static void clearRuntime() {
        for (RuntimeState state : RUNTIME.values()) releasePin(state);
        RUNTIME.clear();
        IN_FLIGHT.clear();
        CLAIMED.clear();
    }
}
