/*
 * Moves a player to a position in a target level and reports whether the move really took effect.
 * That is judged by which level the player is in afterwards, not by whether the call threw. With
 * preserveGateHistory set, the move is wrapped in paired begin and end calls to
 * GateTravelHistoryManager, with end in a finally block. Each outcome is logged and returned with
 * the source, requested and actual dimension ids.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ManagedPlayerTeleport {
    private ManagedPlayerTeleport() {
    }

    public static Result teleport(ServerPlayer player, ServerLevel target, double x, double y, double z,
                                  float yaw, float pitch, String cause, boolean preserveGateHistory) {
        // Null inputs return an uncommitted Result with no failure and no dimension ids, and
        // nothing is logged.
        if (player == null || target == null) {
            return new Result(false, false, null, null, null, null);
        }

        ServerLevel fromLevel = player.m_284548_();
        ResourceLocation from = fromLevel.m_46472_().m_135782_();
        ResourceLocation requested = target.m_46472_().m_135782_();
        // Holds a RuntimeException from the move so the outcome can be judged afterwards.
        // Throwables that are not RuntimeExceptions still escape, after the finally block has run.
        RuntimeException failure = null;

        if (preserveGateHistory) {
            GateTravelHistoryManager.beginManagedDimensionChange(player.m_20148_(), from, requested,
                    cause == null ? "unknown" : cause);
        }
        try {
            // Exceptions are captured so the actual resulting level can decide whether the teleport committed.
            player.m_8999_(target, x, y, z, yaw, pitch);
        } catch (RuntimeException runtimeFailure) {
            failure = runtimeFailure;
        } finally {
            // Runs whether or not the move threw, so every begin call made above is matched by an
            // end call.
            if (preserveGateHistory) {
                GateTravelHistoryManager.endManagedDimensionChange(player.m_20148_());
            }
        }

        ServerLevel actualLevel = player.m_284548_();
        ResourceLocation actual = actualLevel == null ? null : actualLevel.m_46472_().m_135782_();
        // Compared by reference: the same ServerLevel instance means the move stays in one level.
        boolean crossDimension = fromLevel != target;
        // For a cross-level move, ending up in target is enough even after a caught exception. For
        // a same-level move the player was already in target, so the level proves nothing and any
        // exception means not committed. Example: moving from level A to B, an exception is caught
        // and the player is now in B, which gives committed and recoveredAfterException both true.
        boolean committed = actualLevel == target && (crossDimension || failure == null);
        boolean recoveredAfterException = committed && failure != null;
        if (committed) {
            // Done only for committed moves; a move that did not commit leaves it untouched.
            player.f_19789_ = 0.0f;
            if (recoveredAfterException) {
                SolveZo.LOGGER.warn(
                        "WDL TELEPORT COMMITTED_WITH_EXTERNAL_EXCEPTION cause={} player={} from={} requested={} actual={} exception={}",
                        cause, player.m_20148_(), from, requested, actual, failure.toString(), failure);
            } else {
                SolveZo.LOGGER.info("WDL TELEPORT COMMITTED cause={} player={} from={} requested={} actual={}",
                        cause, player.m_20148_(), from, requested, actual);
            }
        } else if (failure != null) {
            SolveZo.LOGGER.error("WDL TELEPORT NOT_COMMITTED cause={} player={} from={} requested={} actual={} exception={}",
                    cause, player.m_20148_(), from, requested, actual, failure.toString(), failure);
        } else {
            SolveZo.LOGGER.error("WDL TELEPORT NOT_COMMITTED cause={} player={} from={} requested={} actual={} exception=none",
                    cause, player.m_20148_(), from, requested, actual);
        }
        return new Result(committed, recoveredAfterException, failure, from, requested, actual);
    }

    public record Result(
            boolean committed,
            boolean recoveredAfterException,
            RuntimeException failure,
            ResourceLocation fromDimension,
            ResourceLocation requestedDestination,
            ResourceLocation actualDimension) {
    }
}
