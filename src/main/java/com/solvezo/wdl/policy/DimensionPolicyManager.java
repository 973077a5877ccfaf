/*
 * Decides whether a trip between dimensions, and the player's inventory on that trip, is allowed,
 * using the dimension definitions from `WdlConfigManager`. Each two-sided check applies the
 * source's export rule first, then the destination's import rule, and returns the first denial. A
 * side with no matching definition imposes nothing. Dimension ids are parsed by
 * `RuntimeDimensionIdentity` into a logical id that is matched case-insensitively against
 * configured ids. Results are `PolicyDecision` values with a reason code and a translatable
 * message.
 */
package com.solvezo.wdl.policy;

import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.InventoryRuleDefinition;
import com.solvezo.wdl.config.TravelRuleDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class DimensionPolicyManager {
    private DimensionPolicyManager() {
    }

    /**
     * Returns true unless both the definition and its anchor exist and the anchor is disabled, so
     * a null definition counts as enabled.
     */
    public static boolean isAnchorEnabled(DimensionDefinition definition) {
        return definition == null || definition.anchor() == null || definition.anchor().enabled();
    }

    /**
     * Denies only when the source has a definition whose return gate exists and is disabled. An
     * unknown source is allowed.
     */
    public static PolicyDecision checkReturnGate(ResourceLocation source) {
        DimensionDefinition sourceDefinition = definition(source);
        if (sourceDefinition != null && sourceDefinition.returnGate() != null && !sourceDefinition.returnGate().enabled()) {
            return PolicyDecision.deny(
                "return_gate_disabled",
                Component.m_237115_("message.solvezo.policy_return_gate_disabled")
            );
        }
        return PolicyDecision.allow();
    }

    public static PolicyDecision checkTravel(ResourceLocation source, DimensionDefinition destination) {
        // The definition becomes solvezo:<lowercased id>. A null definition gives a null id and
        // the `invalid_destination_id` denial.
        ResourceLocation destinationId = dimensionId(destination);
        if (destinationId == null) {
            return PolicyDecision.deny(
                "invalid_destination_id",
                Component.m_237115_("message.solvezo.policy_invalid_destination")
            );
        }
        return checkTravel(source, destinationId);
    }

    public static PolicyDecision checkTravel(ResourceLocation source, ResourceLocation destination) {
        if (destination == null) {
            return PolicyDecision.deny(
                "invalid_destination_id",
                Component.m_237115_("message.solvezo.policy_invalid_destination")
            );
        }
        // Both ends are canonicalized first. The export rule is then compared against the
        // canonical destination, and the import rule against the canonical source.
        ResourceLocation policySource = canonicalPolicyIdentity(source);
        ResourceLocation policyDestination = canonicalPolicyIdentity(destination);
        DimensionDefinition sourceDefinition = definition(policySource);
        if (sourceDefinition != null) {
            PolicyDecision export = checkTravelRule(
                sourceDefinition.travel().exportRule(),
                policyDestination,
                "travel_export_denied",
                "message.solvezo.policy_travel_export_denied",
                policyDestination.toString()
            );
            // A denied export returns immediately, so the destination's import rule is not
            // consulted.
            if (!export.allowed()) {
                return export;
            }
        }

        DimensionDefinition destinationDefinition = definition(policyDestination);
        if (destinationDefinition != null) {
            // The import decision is returned as it is, whether allow or deny.
            return checkTravelRule(
                destinationDefinition.travel().importRule(),
                policySource,
                "travel_import_denied",
                "message.solvezo.policy_travel_import_denied",
                policySource == null ? "" : policySource.toString()
            );
        }
        return PolicyDecision.allow();
    }

    public static PolicyDecision checkInventory(ServerPlayer player, ResourceLocation source, ResourceLocation destination) {
        if (destination == null) {
            return PolicyDecision.deny(
                "invalid_destination_id",
                Component.m_237115_("message.solvezo.policy_invalid_destination")
            );
        }
        // Unlike `checkTravel`, the ids are looked up as given without canonicalization, though
        // `definition` still resolves the logical id.
        DimensionDefinition sourceDefinition = definition(source);
        if (sourceDefinition != null) {
            PolicyDecision export = checkInventoryRule(
                player,
                sourceDefinition.inventory().exportRule(),
                "inventory_export_denied",
                "message.solvezo.policy_inventory_export_denied"
            );
            if (!export.allowed()) {
                return export;
            }
        }

        DimensionDefinition destinationDefinition = definition(destination);
        if (destinationDefinition != null) {
            return checkInventoryRule(
                player,
                destinationDefinition.inventory().importRule(),
                "inventory_import_denied",
                "message.solvezo.policy_inventory_import_denied"
            );
        }
        return PolicyDecision.allow();
    }

    public static PolicyDecision checkNormalInventory(
        ServerPlayer player,
        ResourceLocation source,
        DimensionDefinition destination
    ) {
        return checkInventory(player, source, dimensionId(destination));
    }

    /**
     * Checks only the source's export rule. A source without a definition allows.
     */
    public static PolicyDecision checkSourceInventoryExport(ServerPlayer player, ResourceLocation source) {
        DimensionDefinition sourceDefinition = definition(source);
        if (sourceDefinition == null) {
            return PolicyDecision.allow();
        }
        return checkInventoryRule(
            player,
            sourceDefinition.inventory().exportRule(),
            "inventory_export_denied",
            "message.solvezo.policy_inventory_export_denied"
        );
    }

    private static PolicyDecision checkTravelRule(
        TravelRuleDefinition rule,
        ResourceLocation otherDimension,
        String reason,
        String messageKey,
        String messageArgument
    ) {
        // A null rule or mode `ALLOW_ALL` allows without consulting the list. Modes are compared
        // case-sensitively.
        if (rule == null || "ALLOW_ALL".equals(rule.mode())) {
            return PolicyDecision.allow();
        }

        // Configured names and the other dimension are both lowercased, so `Solvezo:Mining` in the
        // list matches solvezo:mining.
        Set<String> configured = rule.dimensions().stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());
        // A null other dimension counts as unlisted, so `WHITELIST` denies it and `BLACKLIST`
        // allows it.
        boolean listed = otherDimension != null
            && configured.contains(otherDimension.toString().toLowerCase(Locale.ROOT));
        boolean allowed = switch (rule.mode()) {
            case "WHITELIST" -> listed;
            case "BLACKLIST" -> !listed;
            // Any mode string other than these two allows.
            default -> true;
        };
        return allowed ? PolicyDecision.allow() : PolicyDecision.deny(
            reason,
            Component.m_237110_(messageKey, messageArgument)
        );
    }

    private static PolicyDecision checkInventoryRule(
        ServerPlayer player,
        InventoryRuleDefinition rule,
        String reason,
        String messageKey
    ) {
        if (rule == null) {
            return PolicyDecision.allow();
        }
        // Only the first offending stack is reported; its `m_41786_` becomes the message argument
        // in `denyInventory`.
        ItemStack first = InventoryPolicyEvaluator.firstViolation(player, rule);
        // `m_41619_` on the stack from `firstViolation` picks between allow and a denial naming
        // that stack.
        return first.m_41619_() ? PolicyDecision.allow() : denyInventory(reason, messageKey, first);
    }

    private static PolicyDecision denyInventory(String reason, String messageKey, ItemStack stack) {
        return PolicyDecision.deny(reason, Component.m_237110_(messageKey, stack.m_41786_()));
    }

    /**
     * Returns null when the source has no definition, and otherwise the configured export rule
     * itself.
     */
    public static InventoryRuleDefinition inventoryExportRule(ResourceLocation source) {
        DimensionDefinition sourceDefinition = definition(source);
        return sourceDefinition == null ? null : sourceDefinition.inventory().exportRule();
    }

    public static InventoryRuleDefinition inventoryImportRule(ResourceLocation destination) {
        DimensionDefinition destinationDefinition = definition(destination);
        return destinationDefinition == null ? null : destinationDefinition.inventory().importRule();
    }

    private static DimensionDefinition definition(ResourceLocation dimension) {
        if (dimension == null) {
            return null;
        }
        // Ids that `RuntimeDimensionIdentity` cannot parse never have a definition, so every check
        // treats them as unconfigured.
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(dimension).orElse(null);
        if (parsed == null) {
            return null;
        }
        String id = parsed.logicalId();
        // The first configured entry whose id matches ignoring case wins, and later duplicates are
        // never reached.
        return WdlConfigManager.getDimensions().stream()
            .filter(definition -> definition.id().equalsIgnoreCase(id))
            .findFirst()
            .orElse(null);
    }

    /**
     * When the parsed logical id has a definition, returns `canonicalLocation` for it. Otherwise
     * the input comes back unchanged, so unconfigured dimensions keep their own id.
     */
    private static ResourceLocation canonicalPolicyIdentity(ResourceLocation dimension) {
        if (dimension == null) {
            return null;
        }
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(dimension).orElse(null);
        if (parsed == null || WdlConfigManager.getDimensions().stream()
            .noneMatch(definition -> definition.id().equalsIgnoreCase(parsed.logicalId()))) {
            return dimension;
        }
        return RuntimeDimensionIdentity.canonicalLocation(parsed.logicalId());
    }

    /**
     * A null definition gives null, which the public checks turn into the `invalid_destination_id`
     * denial.
     */
    private static ResourceLocation dimensionId(DimensionDefinition definition) {
        // For example, a definition with id "Mining" becomes solvezo:mining.
        return definition == null ? null : ResourceLocation.m_135820_("solvezo:" + definition.id().toLowerCase(Locale.ROOT));
    }
}
