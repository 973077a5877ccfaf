// Stand-in of the host (Minecraft / Forge) for this project: which game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    /** False if the player already is in that mode; otherwise switches and updates abilities. */
    public boolean m_143473_(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        m_9273_(gameType, gameModeForPlayer);
        return true;
    }

    protected void m_9273_(GameType gameType, GameType previous) {
        this.gameModeForPlayer = gameType;
        gameType.m_46398_(f_9245_.m_150110_());
    }
}
