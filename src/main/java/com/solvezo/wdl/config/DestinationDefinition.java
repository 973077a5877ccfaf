/*
 * Carries where a player lands: flags to prefer an anchor or the world spawn, plus fixed
 * coordinates with yaw and pitch as a fallback.
 */
package com.solvezo.wdl.config;

public record DestinationDefinition(boolean preferAnchor,
                                    boolean preferWorldSpawn,
                                    int fallbackX,
                                    int fallbackY,
                                    int fallbackZ,
                                    float fallbackYaw,
                                    float fallbackPitch) {
}
