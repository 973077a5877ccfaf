/*
 * Keeps, for each player UUID, an ordered list of ReturnHistoryEntry values in one server-wide
 * SavedData tag. get returns the shared instance, with load rebuilding it from a saved tag and the
 * no-argument constructor creating it when none exists. copy, replace, clear and view read or
 * change the in-memory map, and the override at the end writes it back as a "players" list.
 * Players with no entries are not kept: load drops them and replace removes them.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.returnhistory.ReturnHistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Stores each player's return stack inside the overworld SavedData directory. */
public final class PlayerReturnHistorySavedData extends SavedData {
    /** Data id used for the shared return-history file. */
    public static final String DATA_ID = "solvezo_return_history";
    /**
     * Written as "schemaVersion" on save; load never reads it back.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Insertion order is kept, so save and view list players in the order they were first added;
     * no stored list is empty.
     */
    private final Map<UUID, List<ReturnHistoryEntry>> histories = new LinkedHashMap<>();

    /** Gets or creates the single server return-history collection. */
    public static PlayerReturnHistorySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PlayerReturnHistorySavedData::load,
                PlayerReturnHistorySavedData::new,
                DATA_ID);
    }

    /** Loads the collection, skipping malformed players or entries. */
    public static PlayerReturnHistorySavedData load(CompoundTag root) {
        PlayerReturnHistorySavedData data = new PlayerReturnHistorySavedData();
        ListTag players = root.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            UUID playerId;
            try {
                // A malformed UUID string makes fromString throw, so that whole player is skipped
                // instead of failing the load.
                playerId = UUID.fromString(playerTag.m_128461_("uuid"));
            } catch (Exception malformedUuid) {
                SolveZo.LOGGER.warn("WDL history skipped malformed player UUID entry");
                continue;
            }
            List<ReturnHistoryEntry> entries = new ArrayList<>();
            ListTag list = playerTag.m_128437_("entries", 10);
            for (int j = 0; j < list.size(); j++) {
                try {
                    // A bad entry is dropped on its own and the rest keep their order; for
                    // example, entries 0, 1 and 2 with entry 1 malformed load as 0 and 2.
                    entries.add(ReturnHistoryEntry.load(list.m_128728_(j)));
                } catch (Exception malformedEntry) {
                    SolveZo.LOGGER.warn(
                            "WDL history skipped malformed entry for player {}: {}",
                            playerId,
                            malformedEntry.getMessage());
                }
            }
            // A player whose entries all failed, or who had none, is left out, which keeps every
            // stored list non-empty.
            if (!entries.isEmpty()) {
                data.histories.put(playerId, entries);
            }
        }
        return data;
    }

    /** Returns an owned copy of the player's stack. */
    public List<ReturnHistoryEntry> copy(UUID playerId) {
        List<ReturnHistoryEntry> entries = histories.get(playerId);
        // A fresh list is returned each time, so callers can edit it freely; stored state changes
        // only when they pass it to replace.
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    /** Replaces the player's stack; an empty or null list removes it. */
    public void replace(UUID playerId, List<ReturnHistoryEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            histories.remove(playerId);
        } else {
            // The list is copied so later edits to the caller's list do not reach the stored
            // history.
            histories.put(playerId, new ArrayList<>(entries));
        }
        // Runs on both branches, even when there was nothing to remove, unlike clear.
        m_77762_();
    }

    /** Clears one player's stack. */
    public void clear(UUID playerId) {
        // Only an actual removal triggers the follow-up call.
        if (histories.remove(playerId) != null) {
            m_77762_();
        }
    }

    /** Returns a defensive read view of all loaded players. */
    public Map<UUID, List<ReturnHistoryEntry>> view() {
        Map<UUID, List<ReturnHistoryEntry>> copy = new LinkedHashMap<>();
        // Each list is an immutable copy inside an unmodifiable map, so the stored history cannot
        // be changed through the view.
        histories.forEach((id, entries) -> copy.put(id, List.copyOf(entries)));
        return Collections.unmodifiableMap(copy);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        ListTag players = new ListTag();
        // Each player becomes a compound holding a "uuid" string and an "entries" list, the same
        // shape that load reads.
        histories.forEach((uuid, entries) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128359_("uuid", uuid.toString());
            ListTag list = new ListTag();
            for (ReturnHistoryEntry entry : entries) {
                list.add(entry.save());
            }
            playerTag.m_128365_("entries", list);
            players.add(playerTag);
        });
        root.m_128365_("players", players);
        return root;
    }
}
