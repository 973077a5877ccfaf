/*
 * Keeps each player's stack of gate crossings in saved data, capped at a configured size, and
 * clears it when the player changes dimension by a move that was not announced in advance. Gate
 * code calls beginManagedDimensionChange before moving a player; onPlayerChangedDimension then
 * consumes that marker and keeps the history only if the move matches it. push appends an entry,
 * while peekReverse and popExpected look at and remove only the newest one. Dimension ids are
 * canonicalized to logical ids before they are stored or compared, and reads, pushes and pops drop
 * the oldest entries beyond the cap.
 */
package com.solvezo.wdl.gatehistory;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.saved.PlayerGateTravelHistorySavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Server-side facade for cross-dimension gate history.
 *
 * <p>The newest entry is always the end of the persisted list.</p>
 */
public final class GateTravelHistoryManager {
    /**
     * Holds one pending marker per player, and a second begin before the event overwrites the
     * first. Markers live only in memory and are not saved.
     */
    private static final Map<UUID, ManagedDimensionChange> MANAGED_CHANGES = new ConcurrentHashMap<>();

    private GateTravelHistoryManager() {}

    /**
     * Returns an immutable copy after trimming, so callers cannot change the stored list.
     */
    public static List<GateTravelHistoryEntry> getHistory(MinecraftServer server, UUID playerId) {
        return List.copyOf(readTrimmed(server, playerId));
    }

    public static GateTravelHistoryEntry peekNewest(MinecraftServer server, UUID playerId) {
        List<GateTravelHistoryEntry> entries = readTrimmed(server, playerId);
        if (entries.isEmpty()) return null;
        return entries.get(entries.size() - 1);
    }

    /** Returns newest only when it is the exact reverse of currentDimension -> destinationDimension. */
    public static GateTravelHistoryEntry peekReverse(
        MinecraftServer server,
        UUID playerId,
        ResourceLocation currentDimension,
        ResourceLocation destinationDimension
    ) {
        // Suppose the newest entry is overworld -> foo: a player in foo asking for the way to the
        // overworld gets it back. Any other pair yields null, and so does an older matching entry
        // below the newest. Both arguments are canonicalized the same way as stored entries, so
        // runtime ids compare equal.
        GateTravelHistoryEntry newest = peekNewest(server, playerId);
        if (newest == null || currentDimension == null || destinationDimension == null) return null;
        ResourceLocation currentIdentity = canonicalPersistent(currentDimension);
        ResourceLocation destinationIdentity = canonicalPersistent(destinationDimension);
        return newest.sourceDimension().equals(destinationIdentity.toString())
            && newest.destinationDimension().equals(currentIdentity.toString())
            ? newest
            : null;
    }

    public static void push(MinecraftServer server, UUID playerId, GateTravelHistoryEntry entry) {
        if (server == null || playerId == null || entry == null) return;
        // Canonicalizing before storing keeps stored ids in the same form that peekReverse
        // compares against.
        entry = canonicalizeEntry(entry);
        PlayerGateTravelHistorySavedData data = PlayerGateTravelHistorySavedData.get(server);
        // Works on a copy and writes the whole list back with replace. Because the entry is added
        // before trimming, a full list drops its oldest entry to make room.
        List<GateTravelHistoryEntry> entries = data.copy(playerId);
        entries.add(entry);
        trim(entries);
        data.replace(playerId, entries);
        SolveZo.LOGGER.info(
            "WDL GATE_HISTORY PUSH player={} entry={} source={} destination={} gate={} size={}",
            playerId,
            entry.entryId(),
            entry.sourceDimension(),
            entry.destinationDimension(),
            entry.sourceGateId(),
            entries.size()
        );
    }

    /** Removes only if expectedEntryId is still the newest entry. This prevents wrong pops. */
    public static boolean popExpected(MinecraftServer server, UUID playerId, String expectedEntryId, String reason) {
        if (server == null || playerId == null || expectedEntryId == null) return false;
        PlayerGateTravelHistorySavedData data = PlayerGateTravelHistorySavedData.get(server);
        List<GateTravelHistoryEntry> entries = data.copy(playerId);
        trim(entries);
        // An empty list, or a newest entry with a different id, returns false and writes nothing
        // back.
        if (entries.isEmpty()) return false;
        GateTravelHistoryEntry newest = entries.get(entries.size() - 1);
        if (!newest.entryId().equals(expectedEntryId)) return false;
        entries.remove(entries.size() - 1);
        data.replace(playerId, entries);
        SolveZo.LOGGER.info(
            "WDL GATE_HISTORY POP player={} entry={} reason={} remaining={}",
            playerId,
            expectedEntryId,
            reason,
            entries.size()
        );
        return true;
    }

    public static void clear(MinecraftServer server, UUID playerId, String reason) {
        if (server == null || playerId == null) {
            return;
        }
        PlayerGateTravelHistorySavedData data = PlayerGateTravelHistorySavedData.get(server);
        // Checked before clearing so that a log line is written only when something was actually
        // removed.
        boolean hadEntries = !data.copy(playerId).isEmpty();
        data.clear(playerId);
        if (hadEntries) {
            SolveZo.LOGGER.info("WDL GATE_HISTORY CLEAR player={} reason={}", playerId, reason);
        }
    }

    public static int purgeDimension(MinecraftServer server, String dimensionId, String reason) {
        if (server == null || dimensionId == null || dimensionId.isBlank()) return 0;
        // Bare ids get the mod namespace, so "foo" becomes "solvezo:foo". Ids that
        // already contain ":" are used unchanged.
        String full = dimensionId.contains(":") ? dimensionId : "solvezo:" + dimensionId;
        // The saved data reports how many entries it removed, and only a non-zero count is logged.
        int removed = PlayerGateTravelHistorySavedData.get(server).purgeDimension(full);
        if (removed > 0) {
            SolveZo.LOGGER.info("WDL GATE_HISTORY PURGE dimension={} removed={} reason={}", full, removed, reason);
        }
        return removed;
    }

    /**
     * Maps a runtime dimension location to the canonical location of its logical id, but only when
     * DimensionCatalog has an entry for that id. Any other location is returned as given, and null
     * stays null.
     */
    private static ResourceLocation canonicalPersistent(ResourceLocation location) {
        if (location == null) return null;
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        if (parsed != null && !DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
            return RuntimeDimensionIdentity.canonicalLocation(parsed.logicalId());
        }
        return location;
    }

    private static GateTravelHistoryEntry canonicalizeEntry(GateTravelHistoryEntry entry) {
        ResourceLocation source = ResourceLocation.m_135820_(entry.sourceDimension());
        ResourceLocation destination = ResourceLocation.m_135820_(entry.destinationDimension());
        ResourceLocation cSource = canonicalPersistent(source);
        ResourceLocation cDestination = canonicalPersistent(destination);
        // If either stored string does not parse as a location, the entry is kept as it is. If
        // both are already canonical, the same instance is returned; otherwise a copy is made with
        // only the two dimension fields changed.
        if (cSource == null || cDestination == null) return entry;
        if (cSource.toString().equals(entry.sourceDimension()) && cDestination.toString().equals(entry.destinationDimension())) {
            return entry;
        }
        return new GateTravelHistoryEntry(
            entry.entryId(), cSource.toString(), cDestination.toString(), entry.sourceGateId(),
            entry.plane(), entry.minU(), entry.maxU(), entry.minY(), entry.maxY(), entry.fixed(),
            entry.sideSign(), entry.x(), entry.y(), entry.z(), entry.yaw(), entry.pitch(), entry.createdGameTime()
        );
    }

    /**
     * Convenience form that finds the server through the player's level.
     */
    public static void clear(ServerPlayer player, String reason) {
        if (player == null) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server != null) clear(server, player.m_20148_(), reason);
    }

    public static void beginManagedDimensionChange(UUID playerId, ResourceLocation from, ResourceLocation to, String cause) {
        if (playerId == null || from == null || to == null) return;
        MANAGED_CHANGES.put(playerId, new ManagedDimensionChange(from, to, cause == null ? "unknown" : cause));
    }

    /**
     * Drops a marker that no dimension-change event consumed, so a stale marker cannot approve a
     * later move.
     */
    public static void endManagedDimensionChange(UUID playerId) {
        if (playerId != null) MANAGED_CHANGES.remove(playerId);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID playerId = player.m_20148_();
        ResourceLocation from = event.getFrom().m_135782_();
        ResourceLocation to = event.getTo().m_135782_();
        // remove consumes the marker whether or not it matches, so each announced change covers
        // only one event. A match needs both from and to to be equal: a marker for overworld ->
        // foo does not cover overworld -> nether, and that move clears history with the reason
        // managed_dimension_mismatch.
        ManagedDimensionChange managed = MANAGED_CHANGES.remove(playerId);
        if (managed != null && managed.from().equals(from) && managed.to().equals(to)) {
            SolveZo.LOGGER.debug("WDL GATE_HISTORY PRESERVE player={} from={} to={} cause={}", playerId, from, to, managed.cause());
            return;
        }
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server != null) {
            clear(server, playerId, managed == null ? "external_dimension_change:" + from + "->" + to : "managed_dimension_mismatch:" + from + "->" + to);
        }
    }

    /**
     * Empties every pending marker at once and leaves the history in saved data untouched.
     */
    public static void clearRuntimeMarkers() {
        MANAGED_CHANGES.clear();
    }

    /**
     * Writes the trimmed list back only when trimming removed something, so plain reads do not
     * rewrite saved data.
     */
    private static List<GateTravelHistoryEntry> readTrimmed(MinecraftServer server, UUID playerId) {
        PlayerGateTravelHistorySavedData data = PlayerGateTravelHistorySavedData.get(server);
        List<GateTravelHistoryEntry> entries = data.copy(playerId);
        int before = entries.size();
        trim(entries);
        if (entries.size() != before) data.replace(playerId, entries);
        return entries;
    }

    /**
     * Removes from index 0, the oldest end, and a configured maximum of zero or less empties the
     * list.
     */
    private static void trim(List<GateTravelHistoryEntry> entries) {
        int max = WdlConfigManager.getGateHistoryMaxEntries();
        while (entries.size() > max) entries.remove(0);
    }

    private record ManagedDimensionChange(ResourceLocation from, ResourceLocation to, String cause) {}
}
