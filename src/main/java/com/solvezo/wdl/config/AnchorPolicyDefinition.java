/*
 * Holds a single on/off anchor flag, and the factory returns it switched on.
 */
package com.solvezo.wdl.config;

public record AnchorPolicyDefinition(boolean enabled) {
    public static AnchorPolicyDefinition enabledByDefault() {
        return new AnchorPolicyDefinition(true);
    }
}
