/*
 * Holds a respawn mode as a plain string, and the factory sets "INHERIT".
 */
package com.solvezo.wdl.config;

public record RespawnDefinition(
        String mode
) {
    public static RespawnDefinition inherit() {
        return new RespawnDefinition("INHERIT");
    }
}
