/*
 * Pairs a physical gate with the game time it becomes available again.
 */
package com.solvezo.wdl.gate;

public record GateCooldownRecord(PhysicalGateId gateId, long availableGameTime) {
}
