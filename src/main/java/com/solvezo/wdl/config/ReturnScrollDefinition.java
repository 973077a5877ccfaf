/*
 * Holds whether the return scroll is enabled and a nullable XP level cost override, and the
 * factory enables it with no override.
 */
package com.solvezo.wdl.config;

public record ReturnScrollDefinition(
        boolean enabled,
        Integer xpLevelCostOverride
) {
    public static ReturnScrollDefinition inherit() {
        return new ReturnScrollDefinition(true, null);
    }
}
