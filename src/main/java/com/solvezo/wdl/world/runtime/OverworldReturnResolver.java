/*
 * Picks the place in the server's overworld level where a player is sent back to, using two config
 * switches tried in order. The player's own respawn position comes first, then the level's shared
 * spawn. Block positions are moved to the block centre in x and z and raised 0.1 in y. If neither
 * switch gives a target, it throws.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.config.WdlConfigManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class OverworldReturnResolver {
    private OverworldReturnResolver() {
    }

    public static Target resolve(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) throw new IllegalStateException("Server is not available");
        ServerLevel overworld = server.m_129783_();
        // The personal position is used only when player.m_8963_() equals Level.f_46428_ and
        // m_8961_() returns a position. Otherwise the code falls through to the world-spawn check.
        if (WdlConfigManager.preferOverworldPlayerSpawn()
                && Level.f_46428_.equals(player.m_8963_())) {
            BlockPos personal = player.m_8961_();
            if (personal != null) {
                // Yaw comes from m_8962_() here but from m_146908_() in the world-spawn branch;
                // pitch comes from m_146909_() in both.
                return new Target(overworld,
                        personal.m_123341_() + 0.5D,
                        personal.m_123342_() + 0.1D,
                        personal.m_123343_() + 0.5D,
                        player.m_8962_(),
                        player.m_146909_());
            }
        }
        if (WdlConfigManager.fallbackToOverworldWorldSpawn()) {
            BlockPos spawn = overworld.m_220360_();
            return new Target(
                overworld,
                spawn.m_123341_() + 0.5D,
                spawn.m_123342_() + 0.1D,
                spawn.m_123343_() + 0.5D,
                player.m_146908_(),
                player.m_146909_());
        }
        // Reached when both switches are off, or when only the personal switch is on and no
        // personal position qualified.
        throw new IllegalStateException("No Overworld return target is enabled. Enable respawn.prefer_overworld_player_spawn and/or respawn.fallback_to_overworld_world_spawn.");
    }

    public record Target(ServerLevel level, double x, double y, double z, float yaw, float pitch) {}
}
