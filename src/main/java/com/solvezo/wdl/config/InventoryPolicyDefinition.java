/*
 * Pairs an import rule and an export rule for items, so neither component is ever null.
 */
package com.solvezo.wdl.config;

public record InventoryPolicyDefinition(
        InventoryRuleDefinition importRule,
        InventoryRuleDefinition exportRule
) {
    /**
     * A null rule on either side is replaced by InventoryRuleDefinition.allowAll(), a BLACKLIST
     * with no items, and a non-null rule is kept as given.
     */
    public InventoryPolicyDefinition {
        importRule = importRule == null ? InventoryRuleDefinition.allowAll() : importRule;
        exportRule = exportRule == null ? InventoryRuleDefinition.allowAll() : exportRule;
    }

    public static InventoryPolicyDefinition allowAll() {
        return new InventoryPolicyDefinition(
                InventoryRuleDefinition.allowAll(),
                InventoryRuleDefinition.allowAll()
        );
    }
}
