/*
 * Describes environment overrides for a dimension: game mode, a fixed time value and difficulty.
 * Each override can be left to inherit, marked by INHERIT or by null, and the has checks report
 * whether a real override is set. The fixed accessors map the policy enums onto the game's
 * GameType and Difficulty and return null for inherit.
 */
package com.solvezo.wdl.config;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

public record DimensionEnvironmentDefinition(
        GameModePolicy gameMode,
        Integer fixedTime,
        DifficultyPolicy difficulty
) {
    public static DimensionEnvironmentDefinition inherit() {
        return new DimensionEnvironmentDefinition(
                GameModePolicy.INHERIT,
                null,
                DifficultyPolicy.INHERIT
        );
    }

    /**
     * A null gameMode counts the same as INHERIT, so a record built without it still reports no
     * override.
     */
    public boolean hasFixedGameMode() {
        return gameMode != null && gameMode != GameModePolicy.INHERIT;
    }

    public boolean hasFixedTime() {
        return fixedTime != null;
    }

    public boolean hasFixedDifficulty() {
        return difficulty != null && difficulty != DifficultyPolicy.INHERIT;
    }

    public GameType fixedGameType() {
        // Null is treated as INHERIT so the switch cannot throw. The result is null exactly when
        // hasFixedGameMode is false.
        GameModePolicy effectivePolicy = gameMode == null ? GameModePolicy.INHERIT : gameMode;
        return switch (effectivePolicy) {
            case INHERIT -> null;
            case SURVIVAL -> GameType.SURVIVAL;
            case CREATIVE -> GameType.CREATIVE;
            case ADVENTURE -> GameType.ADVENTURE;
            case SPECTATOR -> GameType.SPECTATOR;
        };
    }

    public Difficulty fixedDifficulty() {
        // Returns null exactly when hasFixedDifficulty is false, with null and INHERIT handled
        // alike.
        DifficultyPolicy effectivePolicy = difficulty == null ? DifficultyPolicy.INHERIT : difficulty;
        return switch (effectivePolicy) {
            case INHERIT -> null;
            case PEACEFUL -> Difficulty.PEACEFUL;
            case EASY -> Difficulty.EASY;
            case NORMAL -> Difficulty.NORMAL;
            case HARD -> Difficulty.HARD;
        };
    }

    public enum GameModePolicy {
        INHERIT,
        SURVIVAL,
        CREATIVE,
        ADVENTURE,
        SPECTATOR
    }

    public enum DifficultyPolicy {
        INHERIT,
        PEACEFUL,
        EASY,
        NORMAL,
        HARD
    }
}
