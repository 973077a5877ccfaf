/*
 * Holds an item-list mode and its item ids.
 */
package com.solvezo.wdl.config;

import java.util.List;

public record InventoryRuleDefinition(String mode, List<String> items) {
    /**
     * A null mode becomes "BLACKLIST" and a null list becomes empty. A given list is copied into
     * an unmodifiable one, so later edits to the caller's list do not leak in.
     */
    public InventoryRuleDefinition {
        mode = mode == null ? "BLACKLIST" : mode;
        items = items == null ? List.of() : List.copyOf(items);
    }

    public static InventoryRuleDefinition allowAll() {
        return new InventoryRuleDefinition("BLACKLIST", List.of());
    }
}
