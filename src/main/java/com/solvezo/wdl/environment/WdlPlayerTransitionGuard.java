/*
 * Reports whether a forced exit, a session resume or a bed respawn is pending for a player, and a
 * null id counts as not pending. EnvironmentManager checks it to put off enforcing or restoring
 * game modes until these finish.
 */
package com.solvezo.wdl.environment;

import com.solvezo.wdl.respawn.RespawnManager;
import com.solvezo.wdl.session.PlayerSessionResumeManager;
import com.solvezo.wdl.timedsession.ForcedExitManager;

import java.util.UUID;

public final class WdlPlayerTransitionGuard {
    private WdlPlayerTransitionGuard() {
    }

    public static boolean isEnvironmentTransitionPending(UUID playerId) {
        return playerId != null && (
                ForcedExitManager.isPending(playerId)
                        || PlayerSessionResumeManager.isPending(playerId)
                        || RespawnManager.isBedRespawnPending(playerId));
    }
}
