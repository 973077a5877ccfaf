/*
 * Pairs import and export travel rules, so neither component is ever null.
 */
package com.solvezo.wdl.config;

public record TravelPolicyDefinition(
        TravelRuleDefinition importRule,
        TravelRuleDefinition exportRule
) {
    /**
     * A null rule on either side is swapped for TravelRuleDefinition.allowAll(), mode "ALLOW_ALL"
     * with no dimensions, and a non-null rule is kept as given.
     */
    public TravelPolicyDefinition {
        importRule = importRule == null ? TravelRuleDefinition.allowAll() : importRule;
        exportRule = exportRule == null ? TravelRuleDefinition.allowAll() : exportRule;
    }

    public static TravelPolicyDefinition allowAll() {
        return new TravelPolicyDefinition(
                TravelRuleDefinition.allowAll(),
                TravelRuleDefinition.allowAll()
        );
    }
}
