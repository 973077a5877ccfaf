/*
 * Keeps each player's gate travel history as a list of GateTravelHistoryEntry values and saves it
 * as a players list, each with a uuid and entries. The stored lists stay private: copy and view
 * hand out copies and replace stores a copy, so history changes only through replace,
 * purgeDimension or clear. A player whose list ends up empty is removed from the map rather than
 * kept with no entries.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gatehistory.GateTravelHistoryEntry;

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

public final class PlayerGateTravelHistorySavedData extends SavedData {
  public static final String DATA_ID = "solvezo_gate_history";
  private static final int SCHEMA_VERSION = 1;

  private final Map<UUID, List<GateTravelHistoryEntry>> histories = new LinkedHashMap<>();

  public static PlayerGateTravelHistorySavedData get(MinecraftServer server) {
    return server.m_129783_()
      .m_8895_()
      .m_164861_(PlayerGateTravelHistorySavedData::load, PlayerGateTravelHistorySavedData::new, DATA_ID);
  }

  public static PlayerGateTravelHistorySavedData load(CompoundTag root) {
    PlayerGateTravelHistorySavedData data = new PlayerGateTravelHistorySavedData();
    ListTag players = root.m_128437_("players", 10);
    for (int i = 0; i < players.size(); i++) {
      CompoundTag playerTag = players.m_128728_(i);
      UUID playerId;
      try {
        // A bad uuid skips that player's whole record, since its entries could not be filed under
        // anyone.
        playerId = UUID.fromString(playerTag.m_128461_("uuid"));
      } catch (Exception ex) {
        SolveZo.LOGGER.warn("WDL Gate History skipped malformed player UUID entry");
        continue;
      }
      List<GateTravelHistoryEntry> entries = new ArrayList<>();
      ListTag list = playerTag.m_128437_("entries", 10);
      for (int j = 0; j < list.size(); j++) {
        // A single bad entry is dropped and the rest of that player's list still loads.
        try {
          entries.add(GateTravelHistoryEntry.load(list.m_128728_(j)));
        } catch (Exception ex) {
          SolveZo.LOGGER.warn(
            "WDL Gate History skipped malformed entry for player {}: {}",
            playerId,
            ex.getMessage()
          );
        }
      }
      if (!entries.isEmpty()) {
        data.histories.put(playerId, entries);
      }
    }
    return data;
  }

  public List<GateTravelHistoryEntry> copy(UUID playerId) {
    List<GateTravelHistoryEntry> entries = this.histories.get(playerId);
    return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
  }

  public void replace(UUID playerId, List<GateTravelHistoryEntry> entries) {
    if (entries == null || entries.isEmpty()) {
      this.histories.remove(playerId);
    } else {
      this.histories.put(playerId, new ArrayList<>(entries));
    }
    // m_77762_ runs on every call, even when removing a player that had no history.
    this.m_77762_();
  }

  public int purgeDimension(String fullDimensionId) {
    if (fullDimensionId == null || fullDimensionId.isBlank()) {
      return 0;
    }
    int removed = 0;
    // Iterates over a snapshot of the keys because players are removed from the map inside the
    // loop.
    for (UUID playerId : new ArrayList<>(this.histories.keySet())) {
      List<GateTravelHistoryEntry> entries = this.histories.get(playerId);
      if (entries == null) continue;
      int before = entries.size();
      // Matching ignores case and removes an entry that touches the dimension at either end; a
      // player with 5 entries, 2 of them from or to that dimension, keeps 3 and adds 2 to removed.
      entries.removeIf(entry ->
        entry.sourceDimension().equalsIgnoreCase(fullDimensionId)
          || entry.destinationDimension().equalsIgnoreCase(fullDimensionId));
      removed += before - entries.size();
      if (entries.isEmpty()) {
        this.histories.remove(playerId);
      }
    }
    if (removed > 0) {
      this.m_77762_();
    }
    return removed;
  }

  public void clear(UUID playerId) {
    if (this.histories.remove(playerId) != null) {
      this.m_77762_();
    }
  }

  public Map<UUID, List<GateTravelHistoryEntry>> view() {
    Map<UUID, List<GateTravelHistoryEntry>> copy = new LinkedHashMap<>();
    // List.copyOf gives each player an immutable snapshot, so the returned map does not change
    // with later edits.
    this.histories.forEach((id, entries) -> copy.put(id, List.copyOf(entries)));
    return Collections.unmodifiableMap(copy);
  }

  @Override
  public CompoundTag m_7176_(CompoundTag root) {
    root.m_128405_("schemaVersion", SCHEMA_VERSION);
    ListTag players = new ListTag();
    this.histories.forEach((uuid, entries) -> {
      CompoundTag playerTag = new CompoundTag();
      playerTag.m_128359_("uuid", uuid.toString());
      ListTag list = new ListTag();
      for (GateTravelHistoryEntry entry : entries) {
        list.add(entry.save());
      }
      playerTag.m_128365_("entries", list);
      players.add(playerTag);
    });
    root.m_128365_("players", players);
    return root;
  }
}
