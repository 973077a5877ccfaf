// Stand-in of the host (Minecraft / Forge) for this project: NBT end tag (id 0).
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override public byte m_7060_() { return TAG_END; }
    @Override public EndTag m_6426_() { return this; }
    @Override public void write(DataOutput out) { }
    @Override public String toString() { return "END"; }
}
