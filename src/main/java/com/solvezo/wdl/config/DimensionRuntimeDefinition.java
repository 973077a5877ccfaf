/*
 * Holds whether a dimension stays loaded and whether it resets once empty, with the reset delay in
 * seconds.
 */
package com.solvezo.wdl.config;

public record DimensionRuntimeDefinition(
        boolean keepLoaded,
        boolean resetOnEmpty,
        int resetDelaySeconds
) {
    public static final int DEFAULT_RESET_DELAY_SECONDS = 30;

    /**
     * The default keeps nothing loaded, does no reset, and uses a delay of 30 seconds.
     */
    public static DimensionRuntimeDefinition lazy() {
        return new DimensionRuntimeDefinition(
                false,
                false,
                DEFAULT_RESET_DELAY_SECONDS
        );
    }
}
