/*
 * Immutable position-and-facing value that converts to and from a tag under the keys x, y, z, yaw
 * and pitch; load reads back exactly the keys save writes.
 */
package com.solvezo.wdl.saved;

import net.minecraft.nbt.CompoundTag;

public record AnchorPoint(double x, double y, double z, float yaw, float pitch) {
  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.m_128347_("x", this.x);
    tag.m_128347_("y", this.y);
    tag.m_128347_("z", this.z);
    tag.m_128350_("yaw", this.yaw);
    tag.m_128350_("pitch", this.pitch);
    return tag;
  }

  public static AnchorPoint load(CompoundTag tag) {
    return new AnchorPoint(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"), tag.m_128457_("yaw"), tag.m_128457_("pitch"));
  }
}
