/*
 * Holds one gate's settings: frame and corner blocks, inner size bounds, allowed igniters, a
 * selection mode over a dimension list, open and cooldown times in seconds, costs and a legacy
 * alias flag.
 */
package com.solvezo.wdl.config;

import java.util.List;

public record GateDefinition(
        String id,
        String displayName,
        boolean enabled,
        String frameBlock,
        String cornerBlock,
        int minInnerWidth,
        int minInnerHeight,
        int maxInnerWidth,
        int maxInnerHeight,
        List<String> allowedIgniters,
        String selectionMode,
        List<String> dimensions,
        int openTimeSeconds,
        int reopenCooldownSeconds,
        List<GateCostDefinition> costs,
        boolean legacyReturnAlias
) {
}
