/*
 * Groups the per-dimension settings: id and display name, enable flag, folder, rarity, a nullable
 * weight override, and one nested record for each policy area such as respawn, time limit,
 * inventory, travel and return gate.
 */
package com.solvezo.wdl.config;

public record DimensionDefinition(
        String id,
        String displayName,
        boolean enabled,
        String folder,
        String rarity,
        Integer weightOverride,
        DestinationDefinition destination,
        RespawnDefinition respawn,
        DimensionEnvironmentDefinition environment,
        DimensionTimeLimitDefinition timeLimit,
        DimensionRuntimeDefinition runtime,
        BedRespawnDefinition bed,
        ReturnScrollDefinition returnScroll,
        AnchorPolicyDefinition anchor,
        InventoryPolicyDefinition inventory,
        TravelPolicyDefinition travel,
        ReturnGateDefinition returnGate
) {
}
