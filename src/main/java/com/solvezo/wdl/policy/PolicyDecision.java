/*
 * Result of a policy check: whether it passed, a reason code, and a player-facing message.
 */
package com.solvezo.wdl.policy;

import net.minecraft.network.chat.Component;

public record PolicyDecision(boolean allowed, String reason, Component message) {
    public static PolicyDecision allow() {
        // An allow uses the reason `allowed` and the `Component.m_237119_` message.
        return new PolicyDecision(true, "allowed", Component.m_237119_());
    }

    public static PolicyDecision deny(String reason, Component message) {
        return new PolicyDecision(false, reason, message);
    }
}
