// Stand-in of the host (Minecraft / Forge) for this project: a component whose siblings and formatting can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    enum Kind { LITERAL, TRANSLATABLE, EMPTY }

    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final Kind kind;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(Kind kind, String text, Object[] args) {
        this.kind = kind;
        this.text = Objects.requireNonNull(text);
        this.args = args;
    }

    /** append(sibling) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        // Each call appends to a list, so applying the same format twice leaves two entries, and
        // the component then differs from one styled once. The game's withStyle folds the format
        // into a single Style, where a repeat changes nothing and a new colour replaces the old
        // one.
        formatting.add(format);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(kind, text, args.clone());
        copy.siblings.addAll(siblings);
        copy.formatting.addAll(formatting);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String contents() {
        switch (kind) {
            case LITERAL: return text;
            case EMPTY: return "";
            default: return format(LanguageTable.get(text));
        }
    }

    /** %s takes the next argument, %N$s argument N, %% is a percent sign; any other form leaves the text unformatted. */
    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            String conv = m.group(2);
            if ("%".equals(conv) && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(conv)) return pattern;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return pattern;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        out.append(pattern.substring(last));
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.kind == kind && c.text.equals(text) && Arrays.equals(c.args, args)
                && c.siblings.equals(siblings) && c.formatting.equals(formatting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, text, Arrays.hashCode(args), siblings, formatting);
    }

    @Override
    public String toString() {
        String contents = switch (kind) {
            case LITERAL -> "literal{" + text + "}";
            case EMPTY -> "empty";
            case TRANSLATABLE -> "translation{key='" + text + "', args=" + Arrays.deepToString(args) + "}";
        };
        if (siblings.isEmpty() && formatting.isEmpty()) return contents;
        return contents + "[siblings=" + siblings + ", style=" + formatting + "]";
    }
}
