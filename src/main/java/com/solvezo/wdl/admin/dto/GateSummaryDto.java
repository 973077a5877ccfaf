/*
 * A read-only summary of one gate that holds counts (destinationCount, costRuleCount) in place of
 * the full dimension and cost lists that GateEditableDto carries; it has no encode or decode of
 * its own.
 */
package com.solvezo.wdl.admin.dto;

public record GateSummaryDto(String id,
                             String displayName,
                             boolean enabled,
                             String frameBlock,
                             String cornerBlock,
                             String selectionMode,
                             int destinationCount,
                             int openTimeSeconds,
                             int reopenCooldownSeconds,
                             int costRuleCount) {
}
