/*
 * Describes an optional stay limit for a dimension as a unit, an amount, and where the player is
 * sent when the limit runs out.
 */
package com.solvezo.wdl.config;

public record DimensionTimeLimitDefinition(
        DurationUnit durationUnit,
        int durationValue,
        ExitDestination exitDestination
) {
    public enum DurationUnit {
        NONE,
        SECONDS,
        MINUTES,
        HOURS,
        MINECRAFT_DAYS
    }

    public enum ExitDestination {
        PREVIOUS,
        OVERWORLD
    }

    public static DimensionTimeLimitDefinition disabled() {
        return new DimensionTimeLimitDefinition(
                DurationUnit.NONE,
                0,
                ExitDestination.PREVIOUS
        );
    }

    /**
     * The limit is on only with a non-null unit other than NONE and a value of at least 1. So the
     * disabled() pair of NONE and 0 is off, and SECONDS with 0 is off too.
     */
    public boolean enabled() {
        return durationUnit != null && durationUnit != DurationUnit.NONE && durationValue >= 1;
    }
}
