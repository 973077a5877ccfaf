/*
 * Keeps one AnchorPoint per dimension id string and saves the map as a nested tag named anchors,
 * with one child tag per key. get fetches the shared instance from the server through m_164861_,
 * passing it load for stored data and the constructor for a fresh one. setAnchor always calls
 * m_77762_, while clearAnchor calls it only after an actual removal.
 */
package com.solvezo.wdl.saved;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class AnchorSavedData extends SavedData {
  public static final String DATA_ID = "solvezo_anchors";
  private final Map<String, AnchorPoint> anchors = new HashMap<>();

  public static AnchorSavedData get(MinecraftServer server) {
    return server.m_129783_()
      .m_8895_()
      .m_164861_(AnchorSavedData::load, AnchorSavedData::new, DATA_ID);
  }

  public static AnchorSavedData load(CompoundTag root) {
    AnchorSavedData data = new AnchorSavedData();
    CompoundTag anchorTag = root.m_128469_("anchors");
    for (String key : anchorTag.m_128431_()) {
      // Children that fail the m_128425_ check against 10 are skipped rather than parsed, so one
      // odd entry does not stop the load.
      if (!anchorTag.m_128425_(key, 10)) continue;
      data.anchors.put(key, AnchorPoint.load(anchorTag.m_128469_(key)));
    }
    return data;
  }

  public Optional<AnchorPoint> getAnchor(String dimensionId) {
    return Optional.ofNullable(this.anchors.get(dimensionId));
  }

  public Map<String, AnchorPoint> viewAnchors() {
    // Read-only view backed by the live map, so later setAnchor or clearAnchor calls show through
    // it.
    return Collections.unmodifiableMap(this.anchors);
  }

  public void setAnchor(String dimensionId, AnchorPoint point) {
    this.anchors.put(dimensionId, point);
    this.m_77762_();
  }

  public boolean clearAnchor(String dimensionId) {
    boolean removed = this.anchors.remove(dimensionId) != null;
    if (removed) {
      this.m_77762_();
    }
    return removed;
  }

  public CompoundTag m_7176_(CompoundTag root) {
    CompoundTag anchorTag = new CompoundTag();
    this.anchors.forEach((key, point) -> anchorTag.m_128365_(key, point.save()));
    root.m_128365_("anchors", anchorTag);
    return root;
  }
}
