/*
 * Keeps, in one static concurrent map, a set of string tokens for each dimension id; a dimension
 * counts as pinned while its set is non-empty. pin and unpin change entries inside compute calls,
 * so an entry is created or dropped atomically per key. Readers look up sets without locking, and
 * tokens and rotationBlockingTokens hand out copies. clearRuntime removes every entry at once.
 */
package com.solvezo.wdl.world.runtime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RuntimeDimensionPins {
    /**
     * This token never blocks rotation.
     */
    public static final String KEEP_LOADED_TOKEN = "config:keep_loaded";

    private static final ConcurrentHashMap<String, Set<String>> PINS = new ConcurrentHashMap<>();

    private RuntimeDimensionPins() {
    }

    /**
     * A null or blank id or token is silently ignored; a repeated token collapses into the set.
     */
    public static void pin(String dimensionId, String token) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return;
        }
        if (token == null || token.isBlank()) {
            return;
        }
        PINS.compute(dimensionId, (ignored, tokens) -> {
            Set<String> set = tokens == null ? ConcurrentHashMap.newKeySet() : tokens;
            set.add(token);
            return set;
        });
    }

    /**
     * Unlike pin, blank values are not filtered here; an unknown id or token changes nothing.
     */
    public static void unpin(String dimensionId, String token) {
        if (dimensionId == null || token == null) {
            return;
        }
        // The entry is dropped atomically, only when its last token is removed.
        PINS.computeIfPresent(dimensionId, (ignored, current) -> {
            current.remove(token);
            return current.isEmpty() ? null : current;
        });
    }

    public static boolean isPinned(String dimensionId) {
        Set<String> tokens = PINS.get(dimensionId);
        return tokens != null && !tokens.isEmpty();
    }

    /**
     * Returns true at the first token that differs from ignoredToken; a null ignoredToken lets any
     * token count.
     */
    public static boolean hasPinsOtherThan(String dimensionId, String ignoredToken) {
        Set<String> tokens = PINS.get(dimensionId);
        if (tokens == null || tokens.isEmpty()) {
            return false;
        }

        for (String token : tokens) {
            if (ignoredToken != null && ignoredToken.equals(token)) {
                continue;
            }
            return true;
        }

        return false;
    }

    public static Set<String> tokens(String dimensionId) {
        Set<String> tokens = PINS.get(dimensionId);
        return tokens == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(tokens));
    }

    /**
     * Skips the keep-loaded token and any "gate:" token with a non-empty suffix, so "gate:x" does
     * not block but a bare "gate:" does. The result keeps the set's iteration order.
     */
    public static Set<String> rotationBlockingTokens(String dimensionId) {
        Set<String> tokens = PINS.get(dimensionId);
        if (tokens == null || tokens.isEmpty()) {
            return Set.of();
        }

        Set<String> blocked = new LinkedHashSet<>();
        for (String token : tokens) {
            if (KEEP_LOADED_TOKEN.equals(token)) {
                continue;
            }

            if (token != null
                    && token.startsWith("gate:")
                    && token.length() > "gate:".length()) {
                continue;
            }

            blocked.add(token);
        }

        return Collections.unmodifiableSet(blocked);
    }

    public static boolean hasRotationBlockingPins(String dimensionId) {
        return !rotationBlockingTokens(dimensionId).isEmpty();
    }

    /**
     * Because unpin removes emptied entries, this equals the number of pinned dimensions.
     */
    public static int getPinnedDimensionCount() {
        return PINS.size();
    }

    public static int getPinTokenCount() {
        return PINS.values().stream()
                .mapToInt(Set::size)
                .sum();
    }

    public static void clearRuntime() {
        PINS.clear();
    }
}
