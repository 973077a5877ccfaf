/*
 * Records, per physical gate, the game time at which it may be used again, and persists them as a
 * versioned list of flat tags. load rejects a newer schema outright by keeping a copy of the root
 * and turning all queries and updates off, but skips single malformed entries and, when two
 * entries name the same gate, keeps the later time. check answers with a CheckResult and deletes
 * expired records as it goes, while putMax only ever moves a gate's time later.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gate.GateCooldownRecord;
import com.solvezo.wdl.gate.GateFrame;
import com.solvezo.wdl.gate.PhysicalGateId;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GateCooldownSavedData extends SavedData {
    public static final String DATA_ID = "solvezo_gate_cooldowns";
    public static final int SCHEMA_VERSION = 1;

    private final Map<PhysicalGateId, GateCooldownRecord> cooldowns = new LinkedHashMap<>();
    private boolean writable = true;
    /**
     * Set only when load meets a newer schema; m_7176_ then returns a copy of it in place of the
     * in-memory map.
     */
    private CompoundTag preservedNewerRoot;

    /**
     * Three shapes: usable now, cooling down with at least one tick left, or no answer because the
     * store rejected its data on load.
     */
    public record CheckResult(boolean available, long remainingTicks, boolean authorityAvailable) {
        public static CheckResult availableResult() {
            return new CheckResult(true, 0L, true);
        }

        public static CheckResult cooldown(long remainingTicks) {
            // Clamps to at least 1 so a cooldown result never reports zero ticks left; a remaining
            // of 0 or -5 becomes 1.
            return new CheckResult(false, Math.max(1L, remainingTicks), true);
        }

        public static CheckResult authorityUnavailable() {
            return new CheckResult(false, 0L, false);
        }
    }

    public static GateCooldownSavedData get(MinecraftServer server) {
        return server.m_129783_()
                .m_8895_()
                .m_164861_(GateCooldownSavedData::load, GateCooldownSavedData::new, DATA_ID);
    }

    public static GateCooldownSavedData load(CompoundTag root) {
        GateCooldownSavedData data = new GateCooldownSavedData();
        // A schemaVersion that is absent or fails the type check is taken as the current version.
        int schema = root.m_128425_("schemaVersion", 3) ? root.m_128451_("schemaVersion") : SCHEMA_VERSION;
        if (schema > SCHEMA_VERSION) {
            data.writable = false;
            data.preservedNewerRoot = root.m_6426_();
            SolveZo.LOGGER.error(
                    "WDL GATE_COOLDOWN rejected newer SavedData schema {} for {} (supported={}); normal Gate activation will fail closed until a compatible WDL version handles the data",
                    schema,
                    DATA_ID,
                    SCHEMA_VERSION);
            return data;
        }
        ListTag list = root.m_128437_("cooldowns", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            GateCooldownRecord record = readRecord(tag, index);
            if (record == null) {
                continue;
            }
            // Duplicate gate ids collapse to the record with the larger availableGameTime: for
            // 1200 and 900 the 1200 record stays, and on a tie the first one read stays.
            data.cooldowns.merge(record.gateId(), record,
                    (left, right) -> left.availableGameTime() >= right.availableGameTime() ? left : right);
        }
        return data;
    }

    private static GateCooldownRecord readRecord(CompoundTag tag, int index) {
        try {
            String rawSourceDimension = tag.m_128461_("sourceDimension");
            // A null parse result rejects the entry; otherwise the gate id is built from the
            // parsed location's toString rather than from the raw text.
            ResourceLocation parsedSourceDimension = ResourceLocation.m_135820_(rawSourceDimension);
            if (parsedSourceDimension == null) {
                warnMalformed(index, "invalid sourceDimension='" + rawSourceDimension + "'");
                return null;
            }
            String sourceDimension = parsedSourceDimension.toString();

            GateFrame.Plane plane;
            // valueOf throws on an unknown or empty name, and this inner catch turns that into a
            // logged skip that names the bad value.
            try {
                plane = GateFrame.Plane.valueOf(tag.m_128461_("plane"));
            } catch (IllegalArgumentException ignored) {
                warnMalformed(index, "invalid plane='" + tag.m_128461_("plane") + "'");
                return null;
            }

            int minU = tag.m_128451_("minU");
            int maxU = tag.m_128451_("maxU");
            int minY = tag.m_128451_("minY");
            int maxY = tag.m_128451_("maxY");
            int fixed = tag.m_128451_("fixed");
            // Each axis needs min strictly below max, so minU 4 with maxU 4 is rejected; fixed is
            // not checked.
            if (minU >= maxU || minY >= maxY) {
                warnMalformed(index, "invalid frame bounds");
                return null;
            }

            PhysicalGateId gateId = new PhysicalGateId(sourceDimension, plane, minU, maxU, minY, maxY, fixed);
            return new GateCooldownRecord(gateId, tag.m_128454_("availableGameTime"));
        } catch (Throwable malformed) {
            SolveZo.LOGGER.warn("Skipping malformed WDL Gate cooldown entry index={}",
                    index, malformed);
            return null;
        }
    }

    private static void warnMalformed(int index, String reason) {
        SolveZo.LOGGER.warn("Skipping malformed WDL Gate cooldown entry index={} reason={}",
                index, reason);
    }

    public CheckResult check(PhysicalGateId gateId, long nowGameTime) {
        if (!writable) {
            return CheckResult.authorityUnavailable();
        }
        GateCooldownRecord record = cooldowns.get(gateId);
        if (record == null) {
            return CheckResult.availableResult();
        }
        // A record counts as expired when its time is not after now: for availableGameTime 1000,
        // now 1000 is available and now 990 gives 10 ticks left.
        if (record.availableGameTime() <= nowGameTime) {
            // Expired records are dropped on first lookup.
            cooldowns.remove(gateId);
            m_77762_();
            return CheckResult.availableResult();
        }
        return CheckResult.cooldown(record.availableGameTime() - nowGameTime);
    }

    public void putMax(PhysicalGateId gateId, long availableGameTime) {
        if (!writable) {
            return;
        }
        GateCooldownRecord old = cooldowns.get(gateId);
        // An equal or earlier time leaves the record in place and skips m_77762_; only a later
        // time replaces it.
        if (old != null && old.availableGameTime() >= availableGameTime) {
            return;
        }
        cooldowns.put(gateId, new GateCooldownRecord(gateId, availableGameTime));
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (!writable && preservedNewerRoot != null) {
            return preservedNewerRoot.m_6426_();
        }
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        // Each record is flattened back into the same keys readRecord reads, so a save and load
        // rebuild the same fields.
        for (GateCooldownRecord record : cooldowns.values()) {
            PhysicalGateId id = record.gateId();
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("sourceDimension", id.sourceDimension());
            tag.m_128359_("plane", id.plane().name());
            tag.m_128405_("minU", id.minU());
            tag.m_128405_("maxU", id.maxU());
            tag.m_128405_("minY", id.minY());
            tag.m_128405_("maxY", id.maxY());
            tag.m_128405_("fixed", id.fixed());
            tag.m_128356_("availableGameTime", record.availableGameTime());
            list.add(tag);
        }
        root.m_128365_("cooldowns", list);
        return root;
    }
}
