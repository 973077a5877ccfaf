/*
 * Keeps one session resume entry per player UUID and persists it as a "players" list of
 * uuid/resume pairs plus a schema version. get loads the stored file through load or starts empty
 * through the constructor. load skips malformed entries one by one. A newer schema leaves the map
 * empty and makes put a no-op, so the removal methods find nothing to remove. The mutators mark
 * the data dirty only when an entry was actually added or removed.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.session.SessionResumeEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-authoritative per-player session resume entries. */
public final class PlayerSessionResumeSavedData extends SavedData {
	public static final String DATA_ID = "solvezo_session_resume";
	private static final int SCHEMA_VERSION = 2;
	private final Map<UUID, SessionResumeEntry> entries = new LinkedHashMap<>();
	// Set when the file has a newer schema; the data is then never changed, so it is never saved over.
	private boolean readOnly;

	/**
	 * Fetches the stored instance under DATA_ID, using load when a saved file exists and the
	 * no-argument constructor otherwise.
	 */
	public static PlayerSessionResumeSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				PlayerSessionResumeSavedData::load, PlayerSessionResumeSavedData::new, DATA_ID);
	}

	public static PlayerSessionResumeSavedData load(CompoundTag root) {
		PlayerSessionResumeSavedData data = new PlayerSessionResumeSavedData();
		// 3 = int tag type
		int schema = root.m_128425_("schemaVersion", 3)
				? root.m_128451_("schemaVersion") : 1;
		// Example: a file with schema 3 against supported 2 returns with no entries at all rather
		// than a partial read.
		if (schema > SCHEMA_VERSION) {
			SolveZo.LOGGER.error(
					"WDL SESSION_RESUME newer SavedData schema={} supported={}; "
					+ "saved entries will not be trusted", schema, SCHEMA_VERSION);
			data.readOnly = true;
			return data;
		}
		// 10 = compound tag type
		ListTag players = root.m_128437_("players", 10);
		for (int i = 0; i < players.size(); i++) {
			CompoundTag playerTag = players.m_128728_(i);
			// A bad UUID string or a failing entry load drops only that player; later players
			// still load, and a repeated UUID keeps the last entry read.
			try {
				UUID playerId = UUID.fromString(playerTag.m_128461_("uuid"));
				SessionResumeEntry entry = SessionResumeEntry.load(playerTag.m_128469_("resume"));
				data.entries.put(playerId, entry);
			} catch (Exception malformed) {
				SolveZo.LOGGER.warn(
						"WDL SESSION_RESUME skipped malformed saved entry: {}",
						malformed.getMessage());
			}
		}
		return data;
	}

	/**
	 * Returns null when the player has no entry.
	 */
	public SessionResumeEntry getEntry(UUID playerId) { return entries.get(playerId); }

	/** Read-only target lookup; never marks the data dirty. */
	public boolean hasTargetDimension(String targetId) {
		if (targetId == null || targetId.isBlank()) return false;
		// Dimension ids compare ignoring case, so "Foo:Bar" matches a stored "foo:bar".
		return entries.values().stream()
				.anyMatch(entry -> entry.dimensionId().equalsIgnoreCase(targetId));
	}

	/**
	 * Callers get an unmodifiable snapshot that later puts and removals do not change.
	 */
	public Map<UUID, SessionResumeEntry> allEntries() { return Map.copyOf(entries); }

	public boolean clearIfTarget(UUID playerId, String targetId) {
		if (playerId == null || targetId == null) return false;
		SessionResumeEntry current = entries.get(playerId);
		// Only an entry that points at the given target is removed, so a stale request for another
		// dimension leaves the player's current entry intact.
		if (current == null || !current.dimensionId().equalsIgnoreCase(targetId)) return false;
		entries.remove(playerId);
		m_77762_();
		return true;
	}

	public int purgeGenerationMismatch(String targetId, long currentGeneration) {
		if (targetId == null || targetId.isBlank()) return 0;
		int removed = 0;
		// Iterates over a copy of the keys because entries are removed from the map inside the
		// loop.
		for (UUID playerId : new ArrayList<>(entries.keySet())) {
			SessionResumeEntry entry = entries.get(playerId);
			if (entry == null || !entry.dimensionId().equalsIgnoreCase(targetId)) continue;
			// an entry with generation -1 is only accepted while the target is still at generation 0
			boolean valid = entry.runtimeGeneration() == currentGeneration
					|| (entry.runtimeGeneration() == -1L
							&& currentGeneration == 0L);
			if (!valid) {
				entries.remove(playerId);
				removed++;
			}
		}
		// Marks dirty once, after all removals, and only if something was removed.
		if (removed > 0) m_77762_();
		return removed;
	}

	public void put(UUID playerId, SessionResumeEntry entry) {
		if (playerId == null || entry == null || readOnly) return;
		entries.put(playerId, entry);
		m_77762_();
	}

	public void clear(UUID playerId) {
		if (entries.remove(playerId) != null) m_77762_();
	}

	/**
	 * Always writes the current schema version, with players in map insertion order.
	 */
	@Override public CompoundTag m_7176_(CompoundTag root) {
		root.m_128405_("schemaVersion", SCHEMA_VERSION);
		ListTag players = new ListTag();
		entries.forEach((uuid, entry) -> {
			CompoundTag playerTag = new CompoundTag();
			playerTag.m_128359_("uuid", uuid.toString());
			playerTag.m_128365_("resume", entry.save());
			players.add(playerTag);
		});
		root.m_128365_("players", players);
		return root;
	}
}
