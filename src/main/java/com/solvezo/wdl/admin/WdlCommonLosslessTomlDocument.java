/*
 * Edits a TOML config as text and keeps the bytes outside the changed spots as they were. parse
 * decodes strict UTF-8, records a leading BOM and the first line-break style, then scans line by
 * line. It records where each managed table ends and where each managed key's value text sits.
 * Shapes it cannot map to one span raise an exception instead: duplicate managed tables or keys,
 * dotted or inline-table forms aimed at managed tables, and empty values. render turns a map of
 * changes into offset edits, applies them from the end of the text backwards, and re-encodes with
 * the original BOM.
 */
package com.solvezo.wdl.admin;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WdlCommonLosslessTomlDocument {
    /**
     * Only these table names are tracked; keys in any other table, and root keys other than the
     * shapes refused in parse, are passed over untouched.
     */
    private static final Set<String> MANAGED_TABLES = Set.of("general", "paths", "items", "runtime", "respawn", "return_scroll", "gate_history", "rarity_weights");

    /**
     * With present false, render deletes the key's whole line; with present true, it sets the key
     * to value, either replacing the existing value text or adding a new key line.
     */
    public record Change(boolean present, Object value) {}

    /**
     * headerEnd is the offset just past the header line. end is where the next table header of any
     * kind starts, or the text length, so blank lines and comments before that header count as
     * part of this table.
     */
    private record TableSpan(int headerEnd, int end) {}
    /**
     * All four are absolute offsets into text. The line span includes its line break; the value
     * span excludes surrounding spaces and any inline comment, e.g. the line   mode = "a" # c
     * starting at offset 100 gives a value span of 109 to 112.
     */
    private record Assignment(int lineStart, int lineEnd, int valueStart, int valueEnd) {}
    /**
     * Replaces text from start up to end with replacement; start equal to end is a pure insertion.
     */
    private record Edit(int start, int end, String replacement) {}

    /**
     * Records whether the input began with the UTF-8 byte order mark; encode puts it back, so the
     * output keeps the same prefix.
     */
    private final boolean bom;
    private final String text;
    /**
     * The first line-break style found in the text, used for every line that render adds.
     */
    private final String newline;
    private final Map<String, TableSpan> tables;
    private final EnumMap<AdminCommonField, Assignment> assignments;

    /**
     * Only parse builds instances; tables is copied into an unmodifiable map, while assignments is
     * kept as passed.
     */
    private WdlCommonLosslessTomlDocument(boolean bom, String text, String newline, Map<String, TableSpan> tables, EnumMap<AdminCommonField, Assignment> assignments) {
        this.bom = bom; this.text = text; this.newline = newline; this.tables = Map.copyOf(tables); this.assignments = assignments;
    }

    public static WdlCommonLosslessTomlDocument parse(byte[] raw) throws WdlLosslessTomlException {
        if (raw == null) raw = new byte[0];
        // EF BB BF is the UTF-8 byte order mark; it is skipped before decoding and remembered
        // rather than kept in text, so offsets count from the first real character.
        boolean bom = raw.length >= 3 && (raw[0]&0xff)==0xef && (raw[1]&0xff)==0xbb && (raw[2]&0xff)==0xbf;
        String text;
        try {
            // REPORT makes a malformed byte sequence throw instead of becoming a replacement
            // character, so text re-encodes to exactly the bytes that were read.
            CharsetDecoder d = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
            CharBuffer cb = d.decode(ByteBuffer.wrap(raw, bom ? 3 : 0, raw.length - (bom ? 3 : 0)));
            text = cb.toString();
        } catch (CharacterCodingException e) { throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.INVALID_UTF8, "common.toml is not strict UTF-8", e); }
        String nl = firstNewline(text);
        Map<String, MutableTable> tables = new LinkedHashMap<>();
        EnumMap<AdminCommonField, Assignment> assignments = new EnumMap<>(AdminCommonField.class);
        // table is the name from the latest header, or null before any header; current is non-null
        // only while inside a managed table.
        String table = null; MutableTable current = null; int i=0;
        while (i < text.length()) {
            // A line ends at \n, \r or \r\n; contentEnd excludes the break while lineEnd includes
            // it, so deleting lineStart..lineEnd also removes the break.
            int lineStart = i; while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') i++;
            int contentEnd = i; if (i < text.length() && text.charAt(i) == '\r') i++; if (i < text.length() && text.charAt(i) == '\n') i++;
            int lineEnd = i; String line = text.substring(lineStart, contentEnd); String stripped = line.trim();
            if (stripped.isEmpty() || stripped.startsWith("#")) continue;
            if (stripped.startsWith("[")) {
                // Any header, managed or not, closes the open managed table at the start of this
                // header line.
                if (current != null) current.end = lineStart;
                // parseTableHeader gives null for arrays of tables, for names that are not one
                // simple key and for trailing text, so such headers never match a managed table.
                table = parseTableHeader(stripped); current = null;
                if (table != null && MANAGED_TABLES.contains(table)) {
                    if (tables.containsKey(table)) throw ambiguous("Duplicate managed table [" + table + "]");
                    current = new MutableTable(lineEnd, text.length());
                    tables.put(table, current);
                }
                continue;
            }
            // Lines without an '=' outside quotes are skipped, and so is a line where a '#' comes
            // before any '='.
            int eq = findEquals(line); if (eq < 0) continue;
            String keyText = line.substring(0, eq).trim(); String key = parseSimpleKey(keyText); String value = line.substring(eq+1);
            if (table == null) {
                // At root level, general.x = 1 or general = { ... } would set managed values
                // outside their table header, where no recorded span could reach them, so these
                // forms are refused.
                String target = managedDottedTarget(keyText); if (target != null) throw unsupported("Managed dotted assignment outside [" + target + "]");
                if (key != null && MANAGED_TABLES.contains(key) && value.stripLeading().startsWith("{")) throw unsupported("Managed inline table replacement: " + key);
                continue;
            }
            if (!MANAGED_TABLES.contains(table)) continue;
            // A key that is not one simple segment, such as a dotted key, is refused when its
            // first segment names a managed field of this table; otherwise it is ignored.
            if (key == null) { String first = firstKeySegment(keyText); if (managedKey(table, first) != null) throw unsupported("Managed dotted/ambiguous key in [" + table + "]"); continue; }
            AdminCommonField field = managedKey(table, key); if (field == null) continue;
            if (assignments.containsKey(field)) throw ambiguous("Duplicate managed key " + field.path());
            // vs and ve are relative to the line; skipping leading spaces here and trailing spaces
            // after the comment cut leaves exactly the value text.
            int vs = eq+1; while (vs < line.length() && Character.isWhitespace(line.charAt(vs))) vs++;
            int commentRel = findInlineComment(line, vs);
            int ve = commentRel < 0 ? line.length() : commentRel; while (ve > vs && Character.isWhitespace(line.charAt(ve-1))) ve--;
            // vs >= ve means that only spaces or a comment follow '=', e.g. key = # note.
            if (vs >= ve) throw unsupported("Missing value for " + field.path());
            assignments.put(field, new Assignment(lineStart, lineEnd, lineStart+vs, lineStart+ve));
        }
        if (current != null) current.end = text.length();
        Map<String, TableSpan> resultTables = new HashMap<>(); tables.forEach((n,t)->resultTables.put(n,new TableSpan(t.headerEnd,t.end)));
        return new WdlCommonLosslessTomlDocument(bom,text,nl,resultTables,assignments);
    }

    public String newline() { return newline; }
    public boolean has(AdminCommonField field) { return assignments.containsKey(field); }

    public byte[] render(Map<AdminCommonField, Change> changes) throws WdlLosslessTomlException {
        // With nothing to change, the output is the original text re-encoded, which is byte for
        // byte the input because decoding was strict.
        if (changes == null || changes.isEmpty()) return encode(text);
        List<Edit> edits = new ArrayList<>();
        Map<String, List<AdminCommonField>> newKeys = new LinkedHashMap<>();
        Map<String, List<AdminCommonField>> newTables = new LinkedHashMap<>();
        // Walking the enum rather than the map fixes the order of new keys and new tables to enum
        // declaration order, whatever map the caller passes.
        for (AdminCommonField f : AdminCommonField.values()) {
            Change c = changes.get(f); if (c == null) continue;
            Assignment existing = assignments.get(f);
            // Deleting a key that is absent needs no edit.
            if (!c.present()) { if (existing != null) edits.add(new Edit(existing.lineStart, existing.lineEnd, "")); continue; }
            String encoded;
            // Each present value is encoded here first, so an encoding failure surfaces as
            // SEMANTIC_MISMATCH before any text is built.
            try { encoded = WdlTomlValueCodec.encode(c.value()); } catch (RuntimeException e) { throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH, "Cannot encode " + f.path(), e); }
            // Only the value span is replaced, so the key spelling, the spacing and any inline
            // comment stay as they were.
            if (existing != null) edits.add(new Edit(existing.valueStart, existing.valueEnd, encoded));
            else if (tables.containsKey(f.table())) newKeys.computeIfAbsent(f.table(), ignored -> new ArrayList<>()).add(f);
            else newTables.computeIfAbsent(f.table(), ignored -> new ArrayList<>()).add(f);
        }
        for (var e : newKeys.entrySet()) {
            TableSpan span = tables.get(e.getKey()); StringBuilder sb = new StringBuilder();
            // When the table runs to the end of a text that has no final line break, one is added
            // so the new key does not join the last line.
            if (span.end > 0 && span.end <= text.length() && !endsWithNewlineBefore(span.end)) sb.append(newline);
            for (AdminCommonField f : e.getValue()) { Change c = changes.get(f); sb.append(f.key()).append(" = ").append(WdlTomlValueCodec.encode(c.value())).append(newline); }
            // Inserting at span.end puts new keys after the table's trailing comments and blank
            // lines, directly before the next header.
            edits.add(new Edit(span.end, span.end, sb.toString()));
        }
        if (!newTables.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Makes sure the text ends with a line break, then adds one blank line before the
            // first new table; each new table is followed by a blank line too.
            if (!text.isEmpty() && !endsWithAnyNewline(text)) sb.append(newline);
            if (!text.isEmpty()) sb.append(newline);
            for (var e : newTables.entrySet()) {
                sb.append('[').append(e.getKey()).append(']').append(newline);
                for (AdminCommonField f : e.getValue()) { Change c = changes.get(f); sb.append(f.key()).append(" = ").append(WdlTomlValueCodec.encode(c.value())).append(newline); }
                sb.append(newline);
            }
            // Listed first, it is applied before keys added at the end of the last table, so those
            // keys stay above the new tables.
            edits.add(0, new Edit(text.length(), text.length(), sb.toString()));
        }
        // Sorted by descending start and applied from the end, each edit leaves the offsets of the
        // edits still to come valid; List.sort is stable, so edits with equal starts keep their
        // list order.
        edits.sort(Comparator.comparingInt(Edit::start).reversed()); int lastStart = text.length()+1; StringBuilder out = new StringBuilder(text);
        // lastStart is the start of the previously applied, later edit. Edits 110..115 then
        // 100..120 fail because 120 > 110, while two insertions at one offset pass because end
        // equals lastStart.
        for (Edit ed : edits) { if (ed.start()<0||ed.end()<ed.start()||ed.end()>text.length()||ed.end()>lastStart) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.OVERLAPPING_EDIT,"Overlapping Common TOML edit"); out.replace(ed.start(), ed.end(), ed.replacement()); lastStart = ed.start(); }
        return encode(out.toString());
    }

    /**
     * Returns the first line break found, either CRLF, a lone CR or LF, and defaults to LF when
     * the text has none.
     */
    private static String firstNewline(String s) { for (int i=0;i<s.length();i++) if (s.charAt(i)=='\r') return i+1<s.length()&&s.charAt(i+1)=='\n'?"\r\n":"\r"; else if (s.charAt(i)=='\n') return "\n"; return "\n"; }
    /**
     * Re-adds the byte order mark only when the input had one.
     */
    private byte[] encode(String s) { byte[] body = s.getBytes(StandardCharsets.UTF_8); if (!bom) return body; byte[] r = new byte[body.length+3]; r[0]=(byte)0xef;r[1]=(byte)0xbb;r[2]=(byte)0xbf; System.arraycopy(body,0,r,3,body.length); return r; }
    private boolean endsWithNewlineBefore(int pos) { return pos>0 && (text.charAt(pos-1)=='\n' || text.charAt(pos-1)=='\r'); }
    private static boolean endsWithAnyNewline(String s) { return !s.isEmpty() && (s.charAt(s.length()-1)=='\n' || s.charAt(s.length()-1)=='\r'); }

    /**
     * Returns the index of the first '=' outside basic and literal quoted strings, or -1 when a
     * '#' comes first or there is no '='. Backslash escapes count only inside double quotes, and a
     * quote still open at the end of the line throws.
     */
    private static int findEquals(String line) throws WdlLosslessTomlException {
        boolean quote=false, lit=false, escape=false;
        for (int i=0;i<line.length();i++) { char c=line.charAt(i); if(quote){ if(escape)escape=false; else if(c=='\\')escape=true; else if(c=='"')quote=false; continue; } if(lit){ if(c=='\'')lit=false; continue; } if(c=='"'){quote=true;continue;} if(c=='\''){lit=true;continue;} if(c=='#') return -1; if(c=='=') return i; }
        if(quote||lit) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNTERMINATED_LEXEME,"Unterminated key quote"); return -1;
    }
    /**
     * Finds where an inline comment starts after the value: a '#' outside strings and outside any
     * [ ] or { } nesting. Closing brackets never drive the depth below zero, and a quote still
     * open at the end of the line throws.
     */
    private static int findInlineComment(String line, int from) throws WdlLosslessTomlException {
        boolean quote=false, lit=false, escape=false; int square=0, brace=0;
        for (int i=from;i<line.length();i++) { char c=line.charAt(i); if(quote){ if(escape)escape=false; else if(c=='\\')escape=true; else if(c=='"')quote=false; continue; } if(lit){ if(c=='\'')lit=false; continue; } if(c=='"'){quote=true;continue;} if(c=='\''){lit=true;continue;} if(c=='['){square++;continue;} if(c==']'){square=Math.max(0,square-1);continue;} if(c=='{'){brace++;continue;} if(c=='}'){brace=Math.max(0,brace-1);continue;} if(c=='#'&&square==0&&brace==0) return i; }
        if(quote||lit) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNTERMINATED_LEXEME,"Unterminated value quote"); return -1;
    }
    /**
     * Returns the simple table name, or null for [[...]] arrays of tables, for names that are not
     * one simple key, and when anything but a comment follows the closing bracket.
     */
    private static String parseTableHeader(String line) throws WdlLosslessTomlException {
        if (line.startsWith("[[")) return null;
        int close = findBracketClose(line); if (close < 0) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNTERMINATED_LEXEME, "Unterminated table header");
        String rest = line.substring(close+1).trim(); if (!rest.isEmpty() && !rest.startsWith("#")) return null; String inner = line.substring(1, close).trim(); return parseSimpleKey(inner);
    }
    /**
     * Index of the first ']' after the opening bracket that lies outside a double-quoted string,
     * or -1.
     */
    private static int findBracketClose(String line) { boolean q=false, esc=false; for(int i=1;i<line.length();i++){ char c=line.charAt(i); if(q){ if(esc)esc=false; else if(c=='\\')esc=true; else if(c=='"')q=false; } else if(c=='"')q=true; else if(c==']')return i; } return -1; }
    /**
     * Accepts a double-quoted key with no inner quote or backslash, a single-quoted key taken as
     * is, or a bare key of letters, digits, '_' and '-'. Anything else, dotted keys included,
     * gives null; for example "general" in quotes yields general, while a.b yields null.
     */
    private static String parseSimpleKey(String raw) {
        if (raw == null) return null; String s = raw.trim(); if (s.isEmpty()) return null; if ((s.startsWith("\"") && s.endsWith("\"") && s.length()>=2)) { String inner = s.substring(1,s.length()-1); if(inner.indexOf('"')>=0||inner.indexOf('\\')>=0)return null; return inner; } if (s.startsWith("'") && s.endsWith("'") && s.length()>=2) return s.substring(1,s.length()-1); if (!s.matches("[A-Za-z0-9_-]+")) return null; return s;
    }
    /**
     * Only called for keys that failed parseSimpleKey, so a key without a dot yields null here
     * too.
     */
    private static String firstKeySegment(String raw) { int dot = raw.indexOf('.'); return parseSimpleKey(dot < 0 ? raw : raw.substring(0, dot)); }
    private static String managedDottedTarget(String raw) { int dot=raw.indexOf('.'); if(dot<0)return null; String first=parseSimpleKey(raw.substring(0,dot)); return first!=null&&MANAGED_TABLES.contains(first)?first:null; }
    /**
     * Searches every field in turn; returns null when the table and key pair is not managed.
     */
    private static AdminCommonField managedKey(String table,String key){ if(key==null)return null; for(AdminCommonField f:AdminCommonField.values()) if(f.table().equals(table)&&f.key().equals(key))return f; return null; }
    private static WdlLosslessTomlException ambiguous(String m){return new WdlLosslessTomlException(WdlLosslessTomlException.Reason.AMBIGUOUS_MANAGED_SHAPE,m);} 
    private static WdlLosslessTomlException unsupported(String m){return new WdlLosslessTomlException(WdlLosslessTomlException.Reason.UNSUPPORTED_MANAGED_SHAPE,m);} 
    /**
     * headerEnd stays fixed; end starts at the text length and is cut back when a later header
     * appears.
     */
    private static final class MutableTable { final int headerEnd; int end; MutableTable(int h,int e){headerEnd=h;end=e;} }
}
