package com.solvezo.wdl.admin;

import com.solvezo.wdl.admin.dto.GateCostEditableDto;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds a dimensions.toml or gates.toml as text plus the spans of its [[dimensions]] / [[gates]]
 * definitions, their tables and keys. Edits are collected as spans over the original text and
 * applied by render, so every byte outside them, comments and line breaks included, stays as it
 * was. Shapes these spans cannot describe for the keys of WdlTomlManagedSchema are rejected
 * during parsing.
 */
public final class WdlLosslessTomlDocument {
    public enum Kind {
        DIMENSIONS, GATES;
        String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * assignments are already-encoded TOML literals, written in map order.
     */
    public record SectionFragment(List<String> path, Map<String, String> assignments) {}

    /**
     * The line range includes its break; the value range leaves out surrounding whitespace and
     * any inline comment, and may span lines for multi-line values.
     */
    private record Assignment(int lineStart, int lineEnd, int valueStart, int valueEnd) {}
    /**
     * breakFirst inserts a line break first when the output so far does not end with one, e.g.
     * when adding lines after a last line that has none.
     */
    private record Edit(int start, int end, String replacement, boolean breakFirst) {
        Edit(int start, int end, String replacement) { this(start, end, replacement, false); }
    }

    /**
     * keysEnd is just past the table's last own assignment (its header when it has none), where
     * new keys go. activeEnd also covers sub-tables, which only matters for a [[gates.costs]] row.
     */
    private static final class Table {
        final int start; int keysEnd; int activeEnd; final Map<String, Assignment> keys = new HashMap<>();
        Table(int start, int headerEnd) { this.start = start; keysEnd = headerEnd; activeEnd = headerEnd; }
    }

    private final Kind kind;
    private final boolean bom;
    private final String text;
    private final String newline;
    private final List<Definition> definitions = new ArrayList<>();
    private final List<Edit> edits = new ArrayList<>();
    /** Parse cursor. */
    private int at;

    private WdlLosslessTomlDocument(Kind kind, boolean bom, String text) {
        this.kind = kind; this.bom = bom; this.text = text; this.newline = firstNewline(text);
    }

    public static WdlLosslessTomlDocument parse(byte[] raw, Kind kind) throws WdlLosslessTomlException {
        if (raw == null) raw = new byte[0];
        // The BOM is noted and skipped before decoding, so that encode can put it back.
        boolean bom = raw.length >= 3 && (raw[0]&0xff)==0xef && (raw[1]&0xff)==0xbb && (raw[2]&0xff)==0xbf;
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw, bom ? 3 : 0, raw.length - (bom ? 3 : 0))).toString();
        } catch (CharacterCodingException e) { throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.INVALID_UTF8, kind.key() + ".toml is not strict UTF-8", e); }
        WdlLosslessTomlDocument document = new WdlLosslessTomlDocument(kind, bom, text);
        document.scan();
        return document;
    }

    public String newline() { return newline; }

    /**
     * semanticCount is the size of the parsed array (-1 when the key is not an array, 0 when it
     * is absent). Definition ordinals are shared with that list only when the counts agree.
     */
    public void requireDefinitionCount(int semanticCount) throws WdlLosslessTomlException {
        if (semanticCount != definitions.size()) throw ambiguous("Found " + definitions.size() + " [[" + kind.key() + "]] headers but the parsed array has " + semanticCount + " entries");
    }

    public Definition definition(int ordinal) throws WdlLosslessTomlException {
        if (ordinal < 0 || ordinal >= definitions.size()) throw ambiguous("No [[" + kind.key() + "]] block #" + ordinal);
        return definitions.get(ordinal);
    }

    /**
     * fragment starts with its [[kind]] header. It goes at the end of the file after a blank line.
     */
    public void appendDefinition(String fragment) {
        edits.add(new Edit(text.length(), text.length(), (text.isEmpty() ? "" : newline) + fragment, true));
    }

    public byte[] render() throws WdlLosslessTomlException { return encode(splice(0, text.length(), edits)); }

    /**
     * One [[kind]] block: its root table, its sub-tables by path relative to the block, and for
     * gates its [[gates.costs]] rows in order. Edits are added to the document.
     */
    public final class Definition {
        private final int start;
        private int activeEnd;
        private final Table root;
        private final Map<List<String>, Table> sections = new HashMap<>();
        private final List<Table> costs = new ArrayList<>();

        private Definition(int start, int headerEnd) { this.start = start; activeEnd = headerEnd; root = new Table(start, headerEnd); }

        /**
         * Replaces the value span, or adds a line after the table's last key. path [] is the
         * [[kind]] table itself.
         */
        public void setAssignment(List<String> path, String key, String encodedValue) throws WdlLosslessTomlException {
            edits.add(assign(table(path, key), key, encodedValue));
        }

        public void removeAssignment(List<String> path, String key) throws WdlLosslessTomlException {
            Assignment a = table(path, key).keys.get(key);
            if (a == null) throw unsupported(name(path) + " has no written " + key + " to remove");
            edits.add(new Edit(a.lineStart(), a.lineEnd(), ""));
        }

        public void appendMissingSection(List<String> path, Map<String, String> assignments) throws WdlLosslessTomlException {
            appendMissingSections(List.of(new SectionFragment(path, assignments)));
        }

        /**
         * New [kind.path] tables go after this block's last line, so they stay inside it, before
         * any trailing comments and the next header.
         */
        public void appendMissingSections(List<SectionFragment> fragments) throws WdlLosslessTomlException {
            if (fragments.isEmpty()) return;
            StringBuilder out = new StringBuilder();
            for (SectionFragment f : fragments) {
                Set<String> managed = f.path().isEmpty() ? Set.of() : managed(f.path());
                if (managed.isEmpty()) throw unsupported(name(f.path()) + " is not a managed table");
                if (sections.containsKey(f.path())) throw ambiguous(name(f.path()) + " is already written");
                out.append(newline).append(name(f.path())).append(newline);
                for (var e : f.assignments().entrySet()) {
                    if (!managed.contains(e.getKey())) throw unsupported(e.getKey() + " is not managed in " + name(f.path()));
                    out.append(e.getKey()).append(" = ").append(e.getValue()).append(newline);
                }
            }
            edits.add(new Edit(activeEnd, activeEnd, out.toString(), true));
        }

        /**
         * Mirrors WdlGateTomlEditor.rewriteCosts: the i-th written row is replaced by the i-th
         * requested row. A row with a source ordinal is that row's text with only its changed keys
         * rewritten (in place when it keeps its position), -1 is a new row, and rows nobody refers
         * to are deleted. Blank lines and comments between rows stay where they are.
         */
        public void rewriteGateCosts(List<GateCostEditableDto> source, List<GateCostEditableDto> requested) throws WdlLosslessTomlException {
            if (kind != Kind.GATES || costs.size() != source.size()) throw unsupported("Written [[gates.costs]] rows do not match the source rows");
            Map<Integer, GateCostEditableDto> sourceByOrdinal = new HashMap<>();
            for (GateCostEditableDto s : source) if (s.sourceOrdinal() < 0 || s.sourceOrdinal() >= costs.size() || sourceByOrdinal.put(s.sourceOrdinal(), s) != null) throw unsupported("Invalid cost source ordinal " + s.sourceOrdinal());
            Set<Integer> used = new HashSet<>();
            StringBuilder appended = new StringBuilder();
            for (int i = 0; i < requested.size(); i++) {
                GateCostEditableDto r = requested.get(i); int ordinal = r.sourceOrdinal(); String row;
                if (ordinal >= 0) {
                    GateCostEditableDto s = sourceByOrdinal.get(ordinal);
                    if (s == null || !used.add(ordinal)) throw unsupported("Cost row " + ordinal + " cannot be reused");
                    Table t = costs.get(ordinal); List<Edit> patch = new ArrayList<>();
                    patchCost(patch, t, "type", s.type(), r.type()); patchCost(patch, t, "item", s.item(), r.item());
                    patchCost(patch, t, "amount_mode", s.amountMode(), r.amountMode()); patchCost(patch, t, "amount", s.amount(), r.amount());
                    patchCost(patch, t, "min", s.min(), r.min()); patchCost(patch, t, "max", s.max(), r.max());
                    if (ordinal == i) { edits.addAll(patch); continue; }
                    row = splice(t.start, t.activeEnd, patch);
                } else row = costRow(r);
                if (i >= costs.size()) { appended.append(newline).append(row).append(endsWithBreak(row) ? "" : newline); continue; }
                // The replacement ends with a line break exactly when the replaced row did.
                Table slot = costs.get(i);
                boolean slotBreak = isBreak(text.charAt(slot.activeEnd - 1));
                if (slotBreak && !endsWithBreak(row)) row += newline;
                if (!slotBreak) row = row.stripTrailing();
                edits.add(new Edit(slot.start, slot.activeEnd, row));
            }
            for (int i = requested.size(); i < costs.size(); i++) edits.add(new Edit(blankLinesBefore(costs.get(i).start), costs.get(i).activeEnd, ""));
            if (appended.length() > 0) {
                int end = costs.isEmpty() ? activeEnd : costs.get(costs.size() - 1).activeEnd;
                edits.add(new Edit(end, end, appended.toString(), true));
            }
        }

        /**
         * Removes the block from its header to its last line, with the blank lines just before
         * it. Comments after its last line are kept, since they may belong to what follows.
         */
        public void deleteActiveSyntax() { edits.add(new Edit(blankLinesBefore(start), activeEnd, "")); }

        private Table table(List<String> path, String key) throws WdlLosslessTomlException {
            Table t = path.isEmpty() ? root : sections.get(path);
            if (t == null || !managed(path).contains(key)) throw unsupported(name(path) + " " + key + " is not written in an editable table");
            return t;
        }

        private void patchCost(List<Edit> patch, Table row, String key, Object before, Object after) {
            if (!Objects.equals(before, after)) patch.add(assign(row, key, WdlTomlValueCodec.encode(after)));
        }
    }

    private Edit assign(Table t, String key, String encodedValue) {
        Assignment a = t.keys.get(key);
        if (a != null) return new Edit(a.valueStart(), a.valueEnd(), encodedValue);
        return new Edit(t.keysEnd, t.keysEnd, key + " = " + encodedValue + newline, true);
    }

    /**
     * Key order and optional keys follow WdlGateTomlEditor.newCost.
     */
    private String costRow(GateCostEditableDto c) {
        StringBuilder out = new StringBuilder("[[gates.costs]]").append(newline);
        out.append("type = ").append(WdlTomlValueCodec.encode(c.type())).append(newline);
        if ("ITEM".equals(c.type()) || !c.item().isBlank()) out.append("item = ").append(WdlTomlValueCodec.encode(c.item())).append(newline);
        out.append("amount_mode = ").append(WdlTomlValueCodec.encode(c.amountMode())).append(newline);
        if ("RANGE".equals(c.amountMode())) out.append("min = ").append(c.min()).append(newline).append("max = ").append(c.max()).append(newline);
        else out.append("amount = ").append(c.amount()).append(newline);
        return out.toString();
    }

    /**
     * Edits are applied in offset order; zero-width inserts at one offset keep their call order
     * and come before an edit starting there. An edit starting inside an earlier one aborts.
     */
    private String splice(int from, int to, List<Edit> list) throws WdlLosslessTomlException {
        List<Edit> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt(Edit::start).thenComparingInt(e -> e.end() == e.start() ? 0 : 1));
        StringBuilder out = new StringBuilder(); int pos = from;
        for (Edit e : sorted) {
            if (e.start() < pos || e.end() > to) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.OVERLAPPING_EDIT, "Overlapping " + kind.key() + " TOML edit");
            out.append(text, pos, e.start());
            if (e.breakFirst() && out.length() > 0 && !isBreak(out.charAt(out.length() - 1))) out.append(newline);
            out.append(e.replacement()); pos = e.end();
        }
        return out.append(text, pos, to).toString();
    }

    private void scan() throws WdlLosslessTomlException {
        String arrayKey = kind.key(); int n = text.length();
        Definition def = null; Table table = null, owner = null; List<String> path = List.of(); boolean inDefinition = false, beforeHeaders = true;
        while (at < n) {
            int lineStart = at; skipBlank();
            if (at >= n || isBreak(text.charAt(at)) || text.charAt(at) == '#') { endLine(); continue; }
            if (text.charAt(at) == '[') {
                boolean array = text.startsWith("[[", at); at += array ? 2 : 1;
                List<String> name = key(']');
                if (array && !text.startsWith("]", at++)) throw unsupported("Malformed array-of-tables header");
                endLine(); beforeHeaders = false;
                // Other headers end the current block: a later [kind.x] could not be told apart.
                if (!name.get(0).equals(arrayKey)) { inDefinition = false; table = owner = null; continue; }
                List<String> rel = List.copyOf(name.subList(1, name.size()));
                if (rel.isEmpty()) {
                    if (!array) throw unsupported("[" + arrayKey + "] is not an array of tables");
                    def = new Definition(lineStart, at); definitions.add(def); table = owner = def.root; path = rel; inDefinition = true; continue;
                }
                if (!inDefinition) throw ambiguous(String.join(".", name) + " header outside its [[" + arrayKey + "]] block");
                def.activeEnd = at;
                boolean cost = kind == Kind.GATES && rel.get(0).equals("costs");
                if (cost && rel.size() == 1) {
                    if (!array) throw unsupported("[gates.costs] is not an array of tables");
                    table = owner = new Table(lineStart, at); def.costs.add(table);
                } else if (cost) {
                    // A sub-table of a cost row belongs to that row.
                    if (def.costs.isEmpty()) throw unsupported(String.join(".", name) + " without a [[gates.costs]] row");
                    owner = def.costs.get(def.costs.size() - 1); owner.activeEnd = at; table = null;
                } else if (array) {
                    if (WdlTomlManagedSchema.managedSectionName(kind, rel.get(0))) throw unsupported("[[" + String.join(".", name) + "]] replaces a managed table");
                    table = owner = null;
                } else {
                    table = owner = new Table(lineStart, at);
                    if (def.sections.put(rel, table) != null) throw ambiguous("Duplicate table " + name(rel));
                }
                path = rel; continue;
            }
            List<String> name = key('=');
            skipBlank();
            if (at >= n || isBreak(text.charAt(at))) throw unsupported("Missing value for " + String.join(".", name));
            int valueStart = at; skipValue(); int valueEnd = at; endLine();
            if (beforeHeaders && name.get(0).equals(arrayKey)) throw unsupported(arrayKey + " is not written as [[" + arrayKey + "]] blocks");
            if (!inDefinition) continue;
            def.activeEnd = at; if (owner != null) owner.activeEnd = at;
            if (table == null) continue;
            table.keysEnd = at;
            // Dotted keys or inline tables that reach a managed key or table could not be edited
            // as spans, so they are rejected rather than skipped.
            String first = name.get(0); List<String> sub = new ArrayList<>(path); sub.add(first);
            if (path.isEmpty() ? WdlTomlManagedSchema.managedSectionName(kind, first) : !WdlTomlManagedSchema.managedSection(kind, sub).isEmpty()) throw unsupported(name(sub) + " is not written as a table header");
            if (name.size() > 1 && managed(path).contains(first)) throw unsupported("Dotted managed key " + String.join(".", name) + " in " + name(path));
            if (name.size() == 1 && table.keys.put(first, new Assignment(lineStart, at, valueStart, valueEnd)) != null) throw ambiguous("Duplicate key " + first + " in " + name(path));
        }
    }

    /**
     * Reads a dotted key up to stop and leaves the cursor after it. Bare, "basic" without escapes
     * and 'literal' segments are accepted.
     */
    private List<String> key(char stop) throws WdlLosslessTomlException {
        List<String> parts = new ArrayList<>();
        while (true) {
            skipBlank();
            char c = at < text.length() ? text.charAt(at) : '\n';
            if (c == '"' || c == '\'') {
                if (text.startsWith(String.valueOf(c).repeat(3), at)) throw unsupported("Multi-line string as key at offset " + at);
                int end = stringEnd(at); String part = text.substring(at + 1, end - 1);
                if (c == '"' && part.indexOf('\\') >= 0) throw unsupported("Escaped key at offset " + at);
                parts.add(part); at = end;
            } else {
                int s = at; while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) && text.charAt(at) < 128 || text.charAt(at) == '_' || text.charAt(at) == '-')) at++;
                if (s == at) throw unsupported("Unrecognised syntax at offset " + s);
                parts.add(text.substring(s, at));
            }
            skipBlank();
            char next = at < text.length() ? text.charAt(at) : '\n';
            at++;
            if (next == stop) return parts;
            if (next != '.') throw unsupported("Unrecognised key syntax at offset " + (at - 1));
        }
    }

    /**
     * Moves the cursor past one value: a string (multi-line too), an array or inline table
     * (nested, spanning lines, with comments inside arrays) or a bare scalar.
     */
    private void skipValue() throws WdlLosslessTomlException {
        int depth = 0, n = text.length();
        while (at < n) {
            char c = text.charAt(at);
            if (c == '"' || c == '\'') { at = stringEnd(at); if (depth == 0) return; }
            else if (c == '[' || c == '{') { depth++; at++; }
            else if (c == ']' || c == '}') { if (--depth < 0) throw unsupported("Unbalanced bracket at offset " + at); at++; if (depth == 0) return; }
            else if (depth > 0) { if (c == '#') while (at < n && !isBreak(text.charAt(at))) at++; else at++; }
            else if (c == ' ' || c == '\t' || c == '#' || isBreak(c)) return;
            else at++;
        }
        if (depth > 0) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNTERMINATED_LEXEME, "Unterminated array or inline table");
    }

    /**
     * Returns the offset just past the string starting at from. A multi-line string may end with
     * up to two extra quotes that belong to its content.
     */
    private int stringEnd(int from) throws WdlLosslessTomlException {
        char q = text.charAt(from); String triple = String.valueOf(q).repeat(3);
        boolean multi = text.startsWith(triple, from); int i = from + (multi ? 3 : 1);
        while (i < text.length()) {
            char c = text.charAt(i);
            if (q == '"' && c == '\\') { i += 2; continue; }
            if (!multi && isBreak(c)) break;
            if (multi ? text.startsWith(triple, i) : c == q) {
                if (!multi) return i + 1;
                i += 3; for (int extra = 0; extra < 2 && i < text.length() && text.charAt(i) == q; extra++) i++;
                return i;
            }
            i++;
        }
        throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNTERMINATED_LEXEME, "Unterminated string at offset " + from);
    }

    /**
     * Skips whitespace and an optional comment, requires the end of the line and moves past its
     * break (\r\n, \n or \r).
     */
    private void endLine() throws WdlLosslessTomlException {
        skipBlank();
        if (at < text.length() && text.charAt(at) == '#') while (at < text.length() && !isBreak(text.charAt(at))) at++;
        if (at < text.length() && !isBreak(text.charAt(at))) throw unsupported("Unexpected text at offset " + at);
        if (at < text.length() && text.charAt(at) == '\r') at++;
        if (at < text.length() && text.charAt(at) == '\n') at++;
    }

    private void skipBlank() { while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\t')) at++; }

    /**
     * Moves a line start back over the whole blank lines just before it.
     */
    private int blankLinesBefore(int pos) {
        while (pos > 0) {
            int breakStart = pos - 1; if (text.charAt(breakStart) == '\n' && breakStart > 0 && text.charAt(breakStart - 1) == '\r') breakStart--;
            int lineStart = breakStart; while (lineStart > 0 && !isBreak(text.charAt(lineStart - 1))) lineStart--;
            if (!text.substring(lineStart, breakStart).isBlank()) return pos;
            pos = lineStart;
        }
        return pos;
    }


    private Set<String> managed(List<String> path) { return path.isEmpty() ? WdlTomlManagedSchema.managedRoot(kind) : WdlTomlManagedSchema.managedSection(kind, path); }
    private String name(List<String> path) { return "[" + kind.key() + (path.isEmpty() ? "" : "." + String.join(".", path)) + "]"; }
    private static boolean isBreak(char c) { return c == '\n' || c == '\r'; }
    private static boolean endsWithBreak(String s) { return !s.isEmpty() && isBreak(s.charAt(s.length() - 1)); }
    /**
     * If the text has no line break, "\n" is used.
     */
    private static String firstNewline(String s) { for (int i=0;i<s.length();i++) if (s.charAt(i)=='\r') return i+1<s.length()&&s.charAt(i+1)=='\n'?"\r\n":"\r"; else if (s.charAt(i)=='\n') return "\n"; return "\n"; }
    private byte[] encode(String s) { byte[] body = s.getBytes(StandardCharsets.UTF_8); if (!bom) return body; byte[] r = new byte[body.length+3]; r[0]=(byte)0xef;r[1]=(byte)0xbb;r[2]=(byte)0xbf; System.arraycopy(body,0,r,3,body.length); return r; }
    private static WdlLosslessTomlException ambiguous(String m){return new WdlLosslessTomlException(WdlLosslessTomlException.Reason.AMBIGUOUS_MANAGED_SHAPE,m);}
    private static WdlLosslessTomlException unsupported(String m){return new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNSUPPORTED_MANAGED_SHAPE,m);}
}
