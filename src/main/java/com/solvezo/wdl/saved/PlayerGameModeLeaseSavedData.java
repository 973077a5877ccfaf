/*
 * Keeps, per player UUID, a PlayerGameModeLease holding a baseline GameType and a creation game
 * time, saved as a versioned players list. A newer schema leaves the map empty and isWritable
 * false, after which putIfAbsent returns null and clear does nothing; single malformed entries are
 * logged and skipped. putIfAbsent never overwrites, so the first lease stored for a player wins.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.environment.PlayerGameModeLease;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerGameModeLeaseSavedData extends SavedData {
  public static final String DATA_ID = "solvezo_game_mode_leases";
  private static final int SCHEMA_VERSION = 1;

  private final Map<UUID, PlayerGameModeLease> entries = new LinkedHashMap<>();
  private boolean writable = true;

  public static PlayerGameModeLeaseSavedData get(MinecraftServer server) {
    return server.m_129783_()
      .m_8895_()
      .m_164861_(PlayerGameModeLeaseSavedData::load, PlayerGameModeLeaseSavedData::new, DATA_ID);
  }

  public static PlayerGameModeLeaseSavedData load(CompoundTag root) {
    PlayerGameModeLeaseSavedData data = new PlayerGameModeLeaseSavedData();
    // A missing schemaVersion counts as the current version, so data without one is read as
    // version 1.
    int schema = root.m_128425_("schemaVersion", 3)
      ? root.m_128451_("schemaVersion")
      : SCHEMA_VERSION;
    if (schema > SCHEMA_VERSION) {
      data.writable = false;
      SolveZo.LOGGER.warn(
        "WDL ENV_GM rejected newer SavedData schema {} for {} (supported={}); fixed GameMode authority will fail safe until the data is handled by a compatible WDL version",
        schema,
        DATA_ID,
        SCHEMA_VERSION
      );
      return data;
    }
    ListTag players = root.m_128437_("players", 10);
    for (int i = 0; i < players.size(); i++) {
      CompoundTag tag = players.m_128728_(i);
      // UUID.fromString and GameType.valueOf throw on bad text; catching Exception here drops just
      // that player's entry and keeps the rest.
      try {
        UUID uuid = UUID.fromString(tag.m_128461_("uuid"));
        GameType baseline = GameType.valueOf(tag.m_128461_("baselineGameMode"));
        long created = tag.m_128454_("createdGameTime");
        // A later entry with the same uuid replaces an earlier one.
        data.entries.put(uuid, new PlayerGameModeLease(baseline, created));
      } catch (Exception ex) {
        SolveZo.LOGGER.warn(
          "WDL ENV_GM skipped malformed lease SavedData entry: {}",
          ex.getMessage()
        );
      }
    }
    return data;
  }

  public PlayerGameModeLease getLease(UUID playerId) {
    return this.entries.get(playerId);
  }

  public boolean isWritable() {
    return this.writable;
  }

  public PlayerGameModeLease putIfAbsent(UUID playerId, PlayerGameModeLease lease) {
    // The existing lease is returned before the writable check; with writable false the map is
    // empty after load, so this path then returns null.
    PlayerGameModeLease existing = this.entries.get(playerId);
    if (existing != null) {
      return existing;
    }
    if (!this.writable) {
      return null;
    }
    this.entries.put(playerId, lease);
    this.m_77762_();
    return lease;
  }

  public void clear(UUID playerId) {
    if (!this.writable) {
      return;
    }
    if (this.entries.remove(playerId) != null) {
      this.m_77762_();
    }
  }

  @Override
  public CompoundTag m_7176_(CompoundTag root) {
    // Entries are written in insertion order with the GameType stored by name, matching what load
    // parses.
    root.m_128405_("schemaVersion", SCHEMA_VERSION);
    ListTag players = new ListTag();
    this.entries.forEach((uuid, lease) -> {
      CompoundTag tag = new CompoundTag();
      tag.m_128359_("uuid", uuid.toString());
      tag.m_128359_("baselineGameMode", lease.baselineGameMode().name());
      tag.m_128356_("createdGameTime", lease.createdGameTime());
      players.add(tag);
    });
    root.m_128365_("players", players);
    return root;
  }
}
