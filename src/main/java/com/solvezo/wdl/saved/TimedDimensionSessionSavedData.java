/*
 * Persists at most one TimedDimensionSession per normalized target dimension and validates each
 * saved entry strictly on load. A newer schema, or an entry whose target cannot be read, disables
 * the whole store. In that case saving writes the loaded root back unchanged. A malformed or
 * duplicate entry only quarantines its target: its raw tags are kept and saved again, no session
 * is exposed for it, and put and remove ignore it. Saving writes live sessions first, then every
 * quarantined tag, so no saved entry is dropped.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionTimeLimitDefinition;
import com.solvezo.wdl.gate.GateDestinationResolver;
import com.solvezo.wdl.timedsession.TimedDimensionSession;
import com.solvezo.wdl.timedsession.TimedSessionParticipant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-global, schema-versioned timed session authority. */
public final class TimedDimensionSessionSavedData extends SavedData {
	public static final String DATA_ID = "solvezo_timed_sessions";
	public static final int SCHEMA_VERSION = 2;
	/**
	 * Valid sessions only, keyed by normalizeTarget; a target is never here and in
	 * quarantinedTargets at once after load.
	 */
	private final Map<String, TimedDimensionSession> sessions = new LinkedHashMap<>();
	/**
	 * Targets whose saved data conflicted or failed validation; they stay blocked for the life of
	 * this instance.
	 */
	private final Set<String> quarantinedTargets = new LinkedHashSet<>();
	/**
	 * All tags kept for each quarantined target, written back on save so the conflicting data
	 * survives for inspection.
	 */
	private final Map<String, List<CompoundTag>> quarantinedEntries = new LinkedHashMap<>();
	private boolean writable = true;
	private CompoundTag preservedRoot;

	public static TimedDimensionSessionSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				TimedDimensionSessionSavedData::load, TimedDimensionSessionSavedData::new,
				DATA_ID);
	}

	public static TimedDimensionSessionSavedData load(CompoundTag root) {
		TimedDimensionSessionSavedData data = new TimedDimensionSessionSavedData();
		// 3 = int tag type
		int schema = root.m_128425_("schemaVersion", 3)
				? root.m_128451_("schemaVersion") : 1;
		if (schema > SCHEMA_VERSION) {
			data.failGlobal(root, "newer schema " + schema + " > " + SCHEMA_VERSION);
			return data;
		}
		// 10 = compound tag type
		ListTag list = root.m_128437_("sessions", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag raw = list.m_128728_(i);
			// The target is read before full parsing because it decides which quarantine an entry
			// belongs to.
			String target = normalizeTarget(raw.m_128461_("targetDimension"));
			if (target == null) {
				// An entry without a usable target cannot be tied to any one dimension, so the
				// whole store is disabled instead.
				data.failGlobal(root, "unidentifiable malformed session entry index=" + i);
				return data;
			}
			// Once a target is quarantined, later entries for it are kept raw without being
			// parsed.
			if (data.quarantinedTargets.contains(target)) {
				data.quarantine(target, raw, "additional entry for already-quarantined target");
				continue;
			}
			TimedDimensionSession session;
			try {
				session = readSession(raw, target);
			}
			catch (Throwable malformed) {
				// The log reason falls back to the exception class name when the exception has no
				// message.
				data.quarantine(target, raw, malformed.getMessage() == null
						? malformed.getClass().getSimpleName() : malformed.getMessage());
				// An earlier valid session for the same target joins the quarantine as a written
				// tag, so it is neither used nor lost.
				TimedDimensionSession prior = data.sessions.remove(target);
				if (prior != null) {
					data.quarantinedEntries.computeIfAbsent(
							target, ignored -> new ArrayList<>()).add(writeSession(prior));
				}
				continue;
			}
			// Example: two valid entries for target T leave no session for T, and both tags go to
			// quarantine; a third entry for T takes the raw path above.
			TimedDimensionSession previous = data.sessions.putIfAbsent(target, session);
			if (previous != null) {
				data.sessions.remove(target);
				data.quarantinedTargets.add(target);
				data.quarantinedEntries.computeIfAbsent(
						target, ignored -> new ArrayList<>()).add(writeSession(previous));
				data.quarantinedEntries.get(target).add(raw.m_6426_());
				SolveZo.LOGGER.error(
						"WDL TIMED_SESSION quarantined target={} reason="
								+ "duplicate_saved_session", target);
			}
		}
		return data;
	}

	private static TimedDimensionSession readSession(CompoundTag tag, String target) {
		// Each check throws, through IllegalArgumentException or a failing UUID or enum parse, and
		// the caller turns that into a quarantine of the target.
		UUID sessionId = UUID.fromString(requireText(tag, "sessionId"));
		TimedDimensionSession.State state = TimedDimensionSession.State.valueOf(
				requireText(tag, "state"));
		DimensionTimeLimitDefinition.DurationUnit unit =
				DimensionTimeLimitDefinition.DurationUnit.valueOf(
						requireText(tag, "configuredUnit"));
		if (unit == DimensionTimeLimitDefinition.DurationUnit.NONE) {
			throw new IllegalArgumentException("configuredUnit=NONE");
		}
		int value = tag.m_128451_("configuredValue");
		if (value < 1) throw new IllegalArgumentException("configuredValue must be >= 1");
		TimedDimensionSession.Clock clock = TimedDimensionSession.Clock.valueOf(
				requireText(tag, "clock"));
		// MINECRAFT_DAYS must use the non-wall clock and every other unit must use WALL_CLOCK; any
		// other pairing is rejected.
		boolean wallExpected = unit != DimensionTimeLimitDefinition.DurationUnit.MINECRAFT_DAYS;
		if (wallExpected != (clock == TimedDimensionSession.Clock.WALL_CLOCK)) {
			throw new IllegalArgumentException("clock does not match configuredUnit");
		}
		long openedEpoch = tag.m_128454_("openedEpochMillis");
		long expiresEpoch = tag.m_128454_("expiresEpochMillis");
		long openedGame = tag.m_128454_("openedGameTime");
		long expiresGame = tag.m_128454_("expiresGameTime");
		// Only the deadline pair for the chosen clock is checked; expiry equal to opening is
		// allowed, and the other pair is not validated.
		if (clock == TimedDimensionSession.Clock.WALL_CLOCK) {
			if (openedEpoch < 0L || expiresEpoch < openedEpoch) {
				throw new IllegalArgumentException("invalid wall-clock deadline");
			}
		}
		else if (openedGame < 0L || expiresGame < openedGame) {
			throw new IllegalArgumentException("invalid gameTime deadline");
		}
		DimensionTimeLimitDefinition.ExitDestination exit =
				DimensionTimeLimitDefinition.ExitDestination.valueOf(
						requireText(tag, "exitDestination"));
		String originGateKey = requireText(tag, "originGateKey");
		String originGateDefinitionId = requireText(tag, "originGateDefinitionId");
		String originSourceDimension = requireText(tag, "originSourceDimension");
		// The origin dimension must parse as a resource location, not merely be non-blank.
		if (ResourceLocation.m_135820_(originSourceDimension) == null) {
			throw new IllegalArgumentException("invalid originSourceDimension");
		}
		Map<UUID, TimedSessionParticipant> participants = new LinkedHashMap<>();
		ListTag participantList = tag.m_128437_("participants", 10);
		for (int i = 0; i < participantList.size(); i++) {
			TimedSessionParticipant participant =
					TimedSessionParticipant.load(participantList.m_128728_(i));
			// Every participant must name this session's id and target (ignoring case), and a
			// player may appear only once.
			if (!sessionId.equals(participant.sourceSessionId())) {
				throw new IllegalArgumentException("participant sourceSessionId mismatch");
			}
			if (!target.equalsIgnoreCase(participant.targetDimension())) {
				throw new IllegalArgumentException("participant targetDimension mismatch");
			}
			if (participants.putIfAbsent(participant.playerId(), participant) != null) {
				throw new IllegalArgumentException("duplicate participant " + participant.playerId());
			}
		}
		return new TimedDimensionSession(target, sessionId, state, unit, value, clock,
				openedEpoch, expiresEpoch, openedGame, expiresGame, exit, originGateKey,
				originGateDefinitionId, originSourceDimension, participants);
	}

	private static String requireText(CompoundTag tag, String key) {
		String value = tag.m_128461_(key);
		// Treats missing, null and whitespace-only strings alike as absent.
		if (value == null || value.isBlank()) throw new IllegalArgumentException("missing/blank " + key);
		return value;
	}

	/**
	 * Clears every map so that no partial or quarantined state sits alongside the preserved root.
	 */
	private void failGlobal(CompoundTag root, String reason) {
		writable = false;
		preservedRoot = root.m_6426_();
		sessions.clear();
		quarantinedTargets.clear();
		quarantinedEntries.clear();
		SolveZo.LOGGER.error(
				"WDL TIMED_SESSION authority unavailable for {} reason={}; "
						+ "WDL-managed imported-Dimension admission will fail closed",
				DATA_ID, reason);
	}

	private void quarantine(String target, CompoundTag raw, String reason) {
		quarantinedTargets.add(target);
		// Keeps the raw tag as read, not a re-serialized form, so unparseable fields are saved
		// back as they were.
		quarantinedEntries.computeIfAbsent(target, ignored -> new ArrayList<>()).add(raw.m_6426_());
		SolveZo.LOGGER.error(
				"WDL TIMED_SESSION quarantined target={} reason={}", target, reason);
	}

	public boolean authorityAvailable() { return writable; }
	public boolean targetQuarantined(String targetId) {
		// Lookups normalize their input the same way the keys were built, so callers may pass any
		// accepted form of the id.
		String target = normalizeTarget(targetId);
		return target != null && quarantinedTargets.contains(target);
	}
	public TimedDimensionSession getSession(String targetId) {
		String target = normalizeTarget(targetId);
		// Returns null both for an unknown target and for a quarantined one.
		return target == null ? null : sessions.get(target);
	}
	public Collection<TimedDimensionSession> allSessions() {
		return Collections.unmodifiableCollection(sessions.values());
	}

	public void put(TimedDimensionSession session) {
		// Silently does nothing when the store is disabled, the target cannot be normalized or the
		// target is quarantined; callers cannot tell this from a successful put.
		if (!writable || session == null) return;
		String target = normalizeTarget(session.targetDimension());
		if (target == null || quarantinedTargets.contains(target)) return;
		sessions.put(target, session);
		m_77762_();
	}

	public TimedDimensionSession remove(String targetId) {
		// Returns null when blocked as well as when there was no session, and marks dirty only
		// after an actual removal.
		if (!writable) return null;
		String target = normalizeTarget(targetId);
		if (target == null || quarantinedTargets.contains(target)) return null;
		TimedDimensionSession removed = sessions.remove(target);
		if (removed != null) m_77762_();
		return removed;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		// A disabled store writes back exactly what it loaded rather than its own empty state.
		if (!writable && preservedRoot != null) return preservedRoot.m_6426_();
		root.m_128405_("schemaVersion", SCHEMA_VERSION);
		ListTag list = new ListTag();
		for (TimedDimensionSession session : sessions.values()) list.add(writeSession(session));
		// Quarantined tags are saved after the live sessions and in their original groups, so a
		// reload quarantines the same targets again rather than picking one entry.
		for (List<CompoundTag> entries : quarantinedEntries.values()) {
			for (CompoundTag entry : entries) list.add(entry.m_6426_());
		}
		root.m_128365_("sessions", list);
		return root;
	}

	/**
	 * Uses the same keys that readSession requires, so a session it writes passes validation on
	 * reload.
	 */
	private static CompoundTag writeSession(TimedDimensionSession session) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("targetDimension", session.targetDimension());
		tag.m_128359_("sessionId", session.sessionId().toString());
		tag.m_128359_("state", session.state().name());
		tag.m_128359_("configuredUnit", session.configuredUnit().name());
		tag.m_128405_("configuredValue", session.configuredValue());
		tag.m_128359_("clock", session.clock().name());
		tag.m_128356_("openedEpochMillis", session.openedEpochMillis());
		tag.m_128356_("expiresEpochMillis", session.expiresEpochMillis());
		tag.m_128356_("openedGameTime", session.openedGameTime());
		tag.m_128356_("expiresGameTime", session.expiresGameTime());
		tag.m_128359_("exitDestination", session.exitDestination().name());
		tag.m_128359_("originGateKey", session.originGateKey());
		tag.m_128359_("originGateDefinitionId", session.originGateDefinitionId());
		tag.m_128359_("originSourceDimension", session.originSourceDimension());
		ListTag participants = new ListTag();
		for (TimedSessionParticipant participant : session.participants().values()) {
			participants.add(participant.save());
		}
		tag.m_128365_("participants", participants);
		return tag;
	}

	public static String normalizeTarget(String value) {
		if (value == null || value.isBlank()) return null;
		// Resolves the reference through GateDestinationResolver, then lower-cases it; returns
		// null if the resolver rejects the value or it is blank.
		String normalized = GateDestinationResolver.normalizeWdlRef(value);
		return normalized == null ? null : normalized.toLowerCase(Locale.ROOT);
	}
}
