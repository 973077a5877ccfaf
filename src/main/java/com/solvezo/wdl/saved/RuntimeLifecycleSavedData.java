/*
 * Persists one RuntimeDimensionState per dimension, keyed by the trimmed lower-case dimension id.
 * Loading is all-or-nothing: a newer schema, or any malformed or duplicate entry, clears every
 * state, turns off writing and keeps the loaded root. Saving then writes that root back unchanged.
 * While writing is off, put is ignored and ensure hands back an unstored initial state, so callers
 * check authorityAvailable before trusting results. Missing dimensions read as an initial state
 * that is not stored.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.world.runtime.reset.RuntimeDimensionState;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-global persisted runtime lifecycle state per dimension. */
public final class RuntimeLifecycleSavedData extends SavedData {
	public static final String DATA_ID = "solvezo_runtime_lifecycle";
	public static final int SCHEMA_VERSION = 3;
	private final Map<String, RuntimeDimensionState> states = new LinkedHashMap<>();
	/**
	 * Cleared when loading fails; it gates put, ensure's insertion and the normal save path.
	 */
	private boolean writable = true;
	/**
	 * Holds the loaded root when writing is off, so the unreadable content is saved back as it was
	 * found.
	 */
	private CompoundTag preservedRoot;

	public static RuntimeLifecycleSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(RuntimeLifecycleSavedData::load,
				RuntimeLifecycleSavedData::new, DATA_ID);
	}

	public static RuntimeLifecycleSavedData load(CompoundTag root) {
		RuntimeLifecycleSavedData data = new RuntimeLifecycleSavedData();
		// 3 = int tag type
		int schema = root.m_128425_("schemaVersion", 3) ? root.m_128451_("schemaVersion") : 1;
		if (schema > SCHEMA_VERSION) {
			data.writable = false;
			data.preservedRoot = root.m_6426_();
			SolveZo.LOGGER.error(
					"WDL RESET authority unavailable reason=newer_schema schema={} supported={}",
					schema, SCHEMA_VERSION);
			return data;
		}
		// 10 = compound tag type
		ListTag list = root.m_128437_("dimensions", 10);
		for (int i = 0; i < list.size(); i++) {
			try {
				RuntimeDimensionState state = RuntimeDimensionState.load(list.m_128728_(i));
				String key = normalize(state.dimensionId());
				// Two entries whose ids differ only by case or surrounding spaces normalize to the
				// same key and count as duplicates.
				if (key == null || data.states.putIfAbsent(key, state) != null) {
					throw new IllegalArgumentException("duplicate/invalid dimension");
				}
			}
			catch (Throwable malformed) {
				data.writable = false;
				data.preservedRoot = root.m_6426_();
				// Drops the states already read, so no partial view is exposed alongside the
				// preserved root.
				data.states.clear();
				SolveZo.LOGGER.error(
						"WDL RESET authority unavailable reason=malformed_saved_state index={} "
								+ "detail={}", i, malformed.getMessage());
				return data;
			}
		}
		return data;
	}

	public boolean authorityAvailable() { return writable; }

	public RuntimeDimensionState state(String dimensionId) {
		String id = normalize(dimensionId);
		if (id == null) return null;
		// The default initial state is built per call and not stored; containsState is the way to
		// tell a real entry from this default.
		return states.getOrDefault(id, RuntimeDimensionState.initial(id));
	}

	public boolean containsState(String dimensionId) {
		String id = normalize(dimensionId);
		return id != null && states.containsKey(id);
	}

	public long generation(String dimensionId) {
		RuntimeDimensionState state = state(dimensionId);
		// A null or blank id yields generation 0.
		return state == null ? 0L : state.runtimeGeneration();
	}

	public long physicalGeneration(String dimensionId) {
		RuntimeDimensionState state = state(dimensionId);
		return state == null ? 0L : state.physicalGeneration();
	}

	public Collection<RuntimeDimensionState> all() {
		// A read-only live view that reflects later puts.
		return Collections.unmodifiableCollection(states.values());
	}

	public void put(RuntimeDimensionState state) {
		if (!writable || state == null) return;
		String id = normalize(state.dimensionId());
		if (id == null) return;
		states.put(id, state);
		m_77762_();
	}

	public RuntimeDimensionState ensure(String dimensionId) {
		String id = normalize(dimensionId);
		if (id == null) return null;
		RuntimeDimensionState current = states.get(id);
		if (current != null) return current;
		RuntimeDimensionState created = RuntimeDimensionState.initial(id);
		// Without write authority, the created state is returned but not stored or marked dirty.
		if (writable) {
			states.put(id, created);
			m_77762_();
		}
		return created;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		// Ignores the passed root and returns the preserved content, so a failed load never
		// overwrites the file.
		if (!writable && preservedRoot != null) return preservedRoot.m_6426_();
		root.m_128405_("schemaVersion", SCHEMA_VERSION);
		ListTag list = new ListTag();
		for (RuntimeDimensionState state : states.values()) list.add(state.save());
		root.m_128365_("dimensions", list);
		return root;
	}

	private static String normalize(String id) {
		// Example: "  Foo:Bar " becomes "foo:bar"; null or blank becomes null, which every caller
		// treats as no dimension.
		return (id == null || id.isBlank()) ? null : id.trim().toLowerCase(Locale.ROOT);
	}
}
