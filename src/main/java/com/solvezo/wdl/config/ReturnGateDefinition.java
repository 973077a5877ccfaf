/*
 * Holds a single on/off flag for the return gate, and the factory turns it on.
 */
package com.solvezo.wdl.config;

public record ReturnGateDefinition(
        boolean enabled
) {
    public static ReturnGateDefinition enabledByDefault() {
        return new ReturnGateDefinition(true);
    }
}
