/*
 * Holds at most one ForcedExitObligation per player UUID, in insertion order, and persists them as
 * a list with a schema version. Loading is all-or-nothing: a newer schema, a duplicate player or
 * any entry that throws leaves the map empty, sets writable to false and keeps a copy of the
 * loaded root. While writable is false, every mutator returns without change and m_7176_ hands
 * back that copy, so the stored data is written back as it was read. authorityAvailable lets
 * callers tell an empty store from an unusable one.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.timedsession.ForcedExitObligation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ForcedExitSavedData extends SavedData {
    public static final String DATA_ID = "solvezo_forced_exits";
    public static final int SCHEMA_VERSION = 1;

    private final Map<UUID, ForcedExitObligation> obligations = new LinkedHashMap<>();
    /**
     * Set to false only by a rejected load and never set back in this class, so the state lasts
     * for the lifetime of the instance.
     */
    private boolean writable = true;
    private CompoundTag preservedRoot;

    public static ForcedExitSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ForcedExitSavedData::load, ForcedExitSavedData::new, DATA_ID);
    }

    public static ForcedExitSavedData load(CompoundTag root) {
        ForcedExitSavedData data = new ForcedExitSavedData();
        // A root whose schemaVersion is absent or fails the type check is read as version 1.
        int schema = root.m_128425_("schemaVersion", 3) ? root.m_128451_("schemaVersion") : 1;
        if (schema > SCHEMA_VERSION) {
            data.writable = false;
            data.preservedRoot = root.m_6426_();
            SolveZo.LOGGER.error(
                    "WDL FORCED_EXIT authority unavailable reason=newer_schema schema={} supported={}",
                    schema, SCHEMA_VERSION);
            return data;
        }

        ListTag list = root.m_128437_("obligations", 10);
        for (int index = 0; index < list.size(); index++) {
            try {
                ForcedExitObligation obligation = ForcedExitObligation.load(list.m_128728_(index));
                // putIfAbsent keeps the first entry, so a second entry for the same player is
                // detected here instead of silently replacing it.
                ForcedExitObligation previous = data.obligations.putIfAbsent(obligation.playerId(), obligation);
                if (previous != null) {
                    data.writable = false;
                    data.preservedRoot = root.m_6426_();
                    data.obligations.clear();
                    SolveZo.LOGGER.error(
                            "WDL FORCED_EXIT authority unavailable reason=duplicate_player player={}",
                            obligation.playerId());
                    return data;
                }
            } catch (Throwable ex) {
                data.writable = false;
                data.preservedRoot = root.m_6426_();
                data.obligations.clear();
                SolveZo.LOGGER.error(
                        "WDL FORCED_EXIT authority unavailable reason=malformed_entry index={} detail={}",
                        index, ex.getMessage());
                return data;
            }
        }
        return data;
    }

    public boolean authorityAvailable() {
        return writable;
    }

    public ForcedExitObligation get(UUID playerId) {
        return playerId == null ? null : obligations.get(playerId);
    }

    public Collection<ForcedExitObligation> all() {
        return Collections.unmodifiableCollection(obligations.values());
    }

    public ForcedExitObligation putIfAbsent(ForcedExitObligation obligation) {
        if (!writable || obligation == null) {
            return null;
        }
        // Same player and same sourceSessionId returns the stored obligation unchanged, so
        // repeating the call has no further effect; a different session returns null and keeps the
        // older entry.
        ForcedExitObligation existing = obligations.get(obligation.playerId());
        if (existing != null) {
            if (!existing.sourceSessionId().equals(obligation.sourceSessionId())) {
                SolveZo.LOGGER.error(
                        "WDL FORCED_EXIT obligation conflict player={} existing_session={} new_session={}; preserving older authority",
                        obligation.playerId(), existing.sourceSessionId(), obligation.sourceSessionId());
                return null;
            }
            return existing;
        }
        obligations.put(obligation.playerId(), obligation);
        m_77762_();
        return obligation;
    }

    /**
     * Unlike putIfAbsent, overwrites any stored obligation for the player without comparing
     * session ids.
     */
    public void replace(ForcedExitObligation obligation) {
        if (!writable || obligation == null) {
            return;
        }
        obligations.put(obligation.playerId(), obligation);
        m_77762_();
    }

    public ForcedExitObligation remove(UUID playerId, UUID expectedSessionId) {
        if (!writable || playerId == null) {
            return null;
        }
        ForcedExitObligation current = obligations.get(playerId);
        if (current == null) {
            return null;
        }
        // A null expectedSessionId removes whatever is stored; a non-null one must equal
        // sourceSessionId, otherwise nothing is removed and null is returned.
        if (expectedSessionId != null && !expectedSessionId.equals(current.sourceSessionId())) {
            return null;
        }
        obligations.remove(playerId);
        m_77762_();
        return current;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Returns a fresh copy of the preserved root on each call and ignores the passed-in root,
        // so the data read earlier is neither lost nor altered.
        if (!writable && preservedRoot != null) {
            return preservedRoot.m_6426_();
        }
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (ForcedExitObligation obligation : obligations.values()) {
            list.add(obligation.save());
        }
        root.m_128365_("obligations", list);
        return root;
    }
}
