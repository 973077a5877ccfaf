/*
 * Builds the cleanup plan for a move from source to destination. It gathers the slots that break
 * the source dimension's export rule and the destination's import rule.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.config.InventoryRuleDefinition;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.policy.InventoryPolicyEvaluator;
import com.solvezo.wdl.policy.ManagedInventorySlot;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class InventoryCleanupPlanner {
    private InventoryCleanupPlanner() {
    }

    public static InventoryCleanupPlan plan(ServerPlayer player, ResourceLocation source,
                                             ResourceLocation destination) {
        // The set merges both results, so a slot that breaks both rules is listed once, with
        // export violations first. A dimension without a rule adds nothing, and with neither rule
        // the plan is empty.
        Set<ManagedInventorySlot> slots = new LinkedHashSet<>();
        InventoryRuleDefinition exportRule = DimensionPolicyManager.inventoryExportRule(source);
        if (exportRule != null) {
            slots.addAll(InventoryPolicyEvaluator.violatingSlots(player, exportRule));
        }
        InventoryRuleDefinition importRule = DimensionPolicyManager.inventoryImportRule(destination);
        if (importRule != null) {
            slots.addAll(InventoryPolicyEvaluator.violatingSlots(player, importRule));
        }
        return new InventoryCleanupPlan(slots.stream().toList());
    }
}
