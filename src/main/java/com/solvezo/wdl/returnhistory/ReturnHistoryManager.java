/*
 * Keeps each player's stack of return points in saved data, newest last, and caps its length at
 * the configured maximum. Each method that changes history copies the player's list, edits the
 * copy and writes it back with replace. Gate travel either pushes an entry or cuts a loop back.
 * Return travel peeks at the newest entry and then pops or prunes it only if its id still matches.
 */
package com.solvezo.wdl.returnhistory;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.saved.PlayerReturnHistorySavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class ReturnHistoryManager {
    private ReturnHistoryManager() {
    }

    /**
     * Reading also writes the trimmed list back, so a lowered maximum reaches the stored data
     * here.
     */
    public static List<ReturnHistoryEntry> getHistory(MinecraftServer server, UUID playerId) {
        List<ReturnHistoryEntry> entries = PlayerReturnHistorySavedData.get(server).copy(playerId);
        trim(entries);
        PlayerReturnHistorySavedData.get(server).replace(playerId, entries);
        return List.copyOf(entries);
    }

    /**
     * If any stored entry came from the destination dimension, that first match and everything
     * newer are dropped, and sourceEntry is not added. For example, history [A, B, C] with travel
     * to B leaves [A], while travel to D gives [A, B, C, D].
     */
    public static void recordSuccessfulGateTravel(MinecraftServer server, UUID playerId, ReturnHistoryEntry sourceEntry, String destinationDimension) {
        PlayerReturnHistorySavedData data = PlayerReturnHistorySavedData.get(server);
        List<ReturnHistoryEntry> entries = data.copy(playerId);
        int match = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).sourceDimension().equals(destinationDimension)) {
                match = i;
                break;
            }
        }
        if (match >= 0) {
            // Counts the matched entry and all entries after it: with size 3 and match 1, removed
            // is 2.
            int removed = entries.size() - match;
            entries.subList(match, entries.size()).clear();
            trim(entries);
            data.replace(playerId, entries);
            SolveZo.LOGGER.info("WDL HISTORY LOOP_COMPRESS player={} destination={} removed={} remaining={}", playerId, destinationDimension, removed, entries.size());
            return;
        }
        entries.add(sourceEntry);
        trim(entries);
        data.replace(playerId, entries);
        SolveZo.LOGGER.info("WDL HISTORY PUSH player={} entry={} source={} gate={} size={}", playerId, sourceEntry.entryId(), sourceEntry.sourceDimension(), sourceEntry.sourceGateId(), entries.size());
    }

    /**
     * Trims only the local copy without writing it back, and returns null when nothing remains.
     */
    public static ReturnHistoryEntry peekNewest(MinecraftServer server, UUID playerId) {
        List<ReturnHistoryEntry> entries = PlayerReturnHistorySavedData.get(server).copy(playerId);
        trim(entries);
        if (entries.isEmpty()) {
            return null;
        }
        return entries.get(entries.size() - 1);
    }

    /**
     * Compare-and-remove on the newest entry. Nothing changes unless its id equals
     * expectedEntryId, so a caller holding an entry that was replaced since it peeked removes
     * nothing.
     */
    public static boolean popExpected(MinecraftServer server, UUID playerId, String expectedEntryId) {
        PlayerReturnHistorySavedData data = PlayerReturnHistorySavedData.get(server);
        List<ReturnHistoryEntry> entries = data.copy(playerId);
        if (entries.isEmpty()) {
            return false;
        }
        ReturnHistoryEntry newest = entries.get(entries.size() - 1);
        if (!newest.entryId().equals(expectedEntryId)) {
            return false;
        }
        entries.remove(entries.size() - 1);
        data.replace(playerId, entries);
        SolveZo.LOGGER.info("WDL HISTORY POP player={} entry={} remaining={}", playerId, expectedEntryId, entries.size());
        return true;
    }

    /**
     * Same check and removal as popExpected, but logged as a warning with the reason and the
     * removed entry's dimension.
     */
    public static boolean pruneExpected(MinecraftServer server, UUID playerId, String expectedEntryId, String reason) {
        PlayerReturnHistorySavedData data = PlayerReturnHistorySavedData.get(server);
        List<ReturnHistoryEntry> entries = data.copy(playerId);
        if (entries.isEmpty()) {
            return false;
        }
        ReturnHistoryEntry newest = entries.get(entries.size() - 1);
        if (!newest.entryId().equals(expectedEntryId)) {
            return false;
        }
        entries.remove(entries.size() - 1);
        data.replace(playerId, entries);
        SolveZo.LOGGER.warn("WDL HISTORY PRUNE_STALE player={} entry={} source={} reason={}", playerId, expectedEntryId, newest.sourceDimension(), reason);
        return true;
    }

    public static void clear(MinecraftServer server, UUID playerId, String reason) {
        PlayerReturnHistorySavedData.get(server).clear(playerId);
        SolveZo.LOGGER.info("WDL HISTORY CLEAR player={} reason={}", playerId, reason);
    }

    public static boolean isMalformedDimension(String dimension) {
        // True when m_135820_ yields null for the given text.
        return ResourceLocation.m_135820_(dimension) == null;
    }

    /**
     * Removes entries from the front, the oldest, until the size fits. A maximum of zero or below
     * empties the list.
     */
    private static void trim(List<ReturnHistoryEntry> entries) {
        int max = WdlConfigManager.getGateHistoryMaxEntries();
        while (entries.size() > max) {
            entries.remove(0);
        }
    }
}
