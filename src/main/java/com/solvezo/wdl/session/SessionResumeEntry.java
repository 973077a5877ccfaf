/*
 * Holds one player's resume position and the runtime generation it was saved under, and turns it
 * into and out of a compound tag under fixed key names.
 */
package com.solvezo.wdl.session;

import net.minecraft.nbt.CompoundTag;

/** Per-player saved location in an external dimension. */
public record SessionResumeEntry(String dimensionId, long runtimeGeneration,
                                 double x, double y, double z, float yaw, float pitch) {
    /**
     * Marks records stored without a runtimeGeneration key; onLogin and tick accept it only while
     * the current generation is 0.
     */
    public static final long LEGACY_UNKNOWN_GENERATION = -1L;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimensionId", dimensionId);
        tag.m_128356_("runtimeGeneration", runtimeGeneration);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        return tag;
    }

    public static SessionResumeEntry load(CompoundTag tag) {
        String dimensionId = tag.m_128461_("dimensionId");
        // A record without a dimension id cannot be resumed, so loading fails loudly instead of
        // building an entry.
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("missing dimensionId");
        }
        // If the key is missing or stored with a different tag type, the entry counts as legacy
        // rather than generation 0.
        long generation = tag.m_128425_("runtimeGeneration", 4)
                ? tag.m_128454_("runtimeGeneration")
                : LEGACY_UNKNOWN_GENERATION;
        return new SessionResumeEntry(dimensionId, generation,
                tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"),
                tag.m_128457_("yaw"), tag.m_128457_("pitch"));
    }
}
