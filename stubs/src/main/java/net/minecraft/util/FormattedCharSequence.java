// Stand-in of the host (Minecraft / Forge) for this project: one laid-out line of text (kept as its plain string).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Stand-in: the plain text of the sequence. */
    String getString();

    static FormattedCharSequence ofText(String text) {
        String s = text == null ? "" : text;
        return () -> s;
    }
}
