/*
 * Stores ActiveGate objects keyed by their own key() in insertion order and saves them as one
 * nested tag named gates. On load the child tag names are ignored and each gate is filed under the
 * key it reports, so two children with the same key() leave only the later one.
 */
package com.solvezo.wdl.saved;

import com.solvezo.wdl.gate.ActiveGate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GateSavedData extends SavedData {
  public static final String DATA_ID = "solvezo_gates";
  private final Map<String, ActiveGate> gates = new LinkedHashMap<>();

  public static GateSavedData get(MinecraftServer server) {
    return server.m_129783_()
      .m_8895_()
      .m_164861_(GateSavedData::load, GateSavedData::new, DATA_ID);
  }

  public static GateSavedData load(CompoundTag root) {
    GateSavedData data = new GateSavedData();
    CompoundTag all = root.m_128469_("gates");
    for (String key : all.m_128431_()) {
      if (!all.m_128425_(key, 10)) continue;
      ActiveGate gate = ActiveGate.load(all.m_128469_(key));
      data.gates.put(gate.key(), gate);
    }
    return data;
  }

  public Collection<ActiveGate> all() {
    return Collections.unmodifiableCollection(this.gates.values());
  }

  public ActiveGate get(String key) {
    return this.gates.get(key);
  }

  public void put(ActiveGate gate) {
    this.gates.put(gate.key(), gate);
    this.m_77762_();
  }

  /**
   * Returns the removed gate or null, and calls m_77762_ only when something was removed.
   */
  public ActiveGate remove(String key) {
    ActiveGate removed = this.gates.remove(key);
    if (removed != null) {
      this.m_77762_();
    }
    return removed;
  }

  public CompoundTag m_7176_(CompoundTag root) {
    CompoundTag all = new CompoundTag();
    // Each gate is written under its map key, which put and load both take from gate.key().
    this.gates.forEach((key, gate) -> all.m_128365_(key, gate.save()));
    root.m_128365_("gates", all);
    return root;
  }
}
