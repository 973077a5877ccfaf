/*
 * Decides whether two parsed TOML values mean the same thing. Both entry points delegate to one
 * recursive comparison that walks nested tables and lists and sends numbers to a kind-aware
 * numeric check. Table comparison ignores key order because entries are first copied into hash
 * maps. Any other value falls back to its own equals.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Structural comparison of parsed TOML values: tables by key set and values, lists in order, and
 * numbers by value within the same kind, so an integer never equals a floating-point number.
 * Non-finite floating-point values fall back to {@link Double#compare}.
 */
final class WdlTomlSemanticEquality {
    private WdlTomlSemanticEquality() {
    }

    static boolean equals(final Config expected, final Config actual) {
        return equalValue(expected, actual);
    }

    static boolean valuesEqual(final Object left, final Object right) {
        return equalValue(left, right);
    }

    /**
     * Identity is checked before null, so two nulls are equal and a single null is not. The
     * branches require both sides to be the same shape, so a config against a list falls through
     * to equals.
     */
    private static boolean equalValue(final Object left, final Object right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left instanceof UnmodifiableConfig leftConfig
                && right instanceof UnmodifiableConfig rightConfig) {
            final Map<String, Object> leftEntries = entries(leftConfig);
            final Map<String, Object> rightEntries = entries(rightConfig);
            // Differing key sets fail before any value is compared; otherwise each key is compared
            // recursively, so nested tables are checked at every depth.
            if (!leftEntries.keySet().equals(rightEntries.keySet())) {
                return false;
            }
            for (final String key : leftEntries.keySet()) {
                if (!equalValue(leftEntries.get(key), rightEntries.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof List<?> leftList && right instanceof List<?> rightList) {
            // Lists are ordered, so [a, b] and [b, a] are unequal even though they have the same
            // elements.
            if (leftList.size() != rightList.size()) {
                return false;
            }
            for (int i = 0; i < leftList.size(); i++) {
                if (!equalValue(leftList.get(i), rightList.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            return equalNumber(leftNumber, rightNumber);
        }
        return left.equals(right);
    }

    /**
     * Copies one level of entries into a HashMap so that key sets can be compared as sets. Nested
     * tables stay as values and are handled by the recursion in equalValue.
     */
    private static Map<String, Object> entries(final UnmodifiableConfig config) {
        final Map<String, Object> out = new HashMap<>();
        for (final UnmodifiableConfig.Entry entry : config.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * Integral kinds compare exactly through BigInteger, so Integer 5 equals Long 5 but never
     * Double 5.0. Other numbers compare through BigDecimal built from toString, where compareTo
     * ignores scale, so Float 1.0 equals Double 1.0. Text such as "NaN" or "Infinity" makes the
     * BigDecimal constructor throw, and Double.compare then treats NaN as equal to NaN.
     */
    private static boolean equalNumber(final Number left, final Number right) {
        final boolean leftIntegral = integral(left);
        final boolean rightIntegral = integral(right);
        if (leftIntegral != rightIntegral) {
            return false;
        }
        try {
            if (leftIntegral) {
                return integralValue(left).equals(integralValue(right));
            }
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        } catch (final NumberFormatException ex) {
            return Double.compare(left.doubleValue(), right.doubleValue()) == 0;
        }
    }

    private static boolean integral(final Number number) {
        return number instanceof Byte || number instanceof Short || number instanceof Integer
                || number instanceof Long || number instanceof BigInteger;
    }

    private static BigInteger integralValue(final Number number) {
        // Byte, Short, Integer and Long fit in a long without loss, so longValue keeps the exact
        // value.
        return number instanceof BigInteger bigInteger ? bigInteger : BigInteger.valueOf(number.longValue());
    }
}
