/*
 * Persisted baseline game mode and game time at lease creation.
 */
package com.solvezo.wdl.environment;

import net.minecraft.world.level.GameType;

public record PlayerGameModeLease(GameType baselineGameMode, long createdGameTime) {
}
