/*
 * Holds one gate cost as raw strings and numbers: type, item, amount mode, an amount, and a min
 * and max pair.
 */
package com.solvezo.wdl.config;

public record GateCostDefinition(
        String type,
        String item,
        String amountMode,
        int amount,
        int min,
        int max
) {
}
