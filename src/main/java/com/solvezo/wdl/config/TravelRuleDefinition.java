/*
 * Holds a travel mode and a list of dimension ids.
 */
package com.solvezo.wdl.config;

import java.util.List;

public record TravelRuleDefinition(String mode, List<String> dimensions) {
    /**
     * A null mode becomes "ALLOW_ALL" and a null list becomes empty. A supplied list is copied
     * unmodifiable, and List.copyOf rejects null entries.
     */
    public TravelRuleDefinition {
        mode = mode == null ? "ALLOW_ALL" : mode;
        dimensions = dimensions == null ? List.of() : List.copyOf(dimensions);
    }

    public static TravelRuleDefinition allowAll() {
        return new TravelRuleDefinition("ALLOW_ALL", List.of());
    }
}
