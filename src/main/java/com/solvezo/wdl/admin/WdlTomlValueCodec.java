/*
 * Renders Java values as TOML literal text: strings as quoted basic strings, booleans, integer
 * types, finite floats, and flat lists whose elements are all strings. Any other input, including
 * null, nested lists, BigInteger and non-finite floats, throws IllegalArgumentException. Lists
 * reuse the string encoder for each element.
 */
package com.solvezo.wdl.admin;

import java.util.List;
import java.util.Locale;

final class WdlTomlValueCodec {
    private WdlTomlValueCodec() {
    }

    static String encode(final Object value) {
        if (value instanceof String s) {
            return encodeString(s);
        }
        if (value instanceof Boolean b) {
            return b.booleanValue() ? "true" : "false";
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            return value.toString();
        }
        if (value instanceof Float f) {
            if (!Float.isFinite(f)) {
                throw new IllegalArgumentException("Non-finite TOML float");
            }
            // Float.toString always includes a decimal point or an exponent, so 3.0f is written as
            // "3.0" and reads back as a float, not an integer.
            return Float.toString(f.floatValue());
        }
        if (value instanceof Double d) {
            if (!Double.isFinite(d)) {
                throw new IllegalArgumentException("Non-finite TOML float");
            }
            return Double.toString(d.doubleValue());
        }
        // An empty list encodes as "[]", because the separator is written only before the second
        // and later elements.
        if (value instanceof List<?> list) {
            final StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                // A non-string element throws partway through; the partly built text is discarded
                // with the builder.
                if (!(list.get(i) instanceof String text)) {
                    throw new IllegalArgumentException("Only string lists are supported");
                }
                out.append(encodeString(text));
            }
            return out.append(']').toString();
        }
        throw new IllegalArgumentException(
                "Unsupported TOML Admin value: "
                        + (value == null ? "null" : value.getClass().getName()));
    }

    static String encodeString(final String value) {
        final StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        // The loop advances by code points, so a surrogate pair moves the index by two chars and
        // is appended as one character.
        for (int i = 0; i < value.length(); ) {
            final int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            switch (cp) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\b' -> out.append("\\b");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\f' -> out.append("\\f");
                case '\r' -> out.append("\\r");
                default -> {
                    if (cp < 0x20 || cp == 0x7F) {
                        if (cp <= 0xFFFF) {
                            out.append(String.format(Locale.ROOT, "\\u%04X", cp));
                        } else {
                            out.append(String.format(Locale.ROOT, "\\U%08X", cp));
                        }
                    } else {
                        out.appendCodePoint(cp);
                    }
                }
            }
        }
        return out.append('"').toString();
    }
}
