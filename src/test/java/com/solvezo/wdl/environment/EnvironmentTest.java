/*
 * Checks the per-dimension environment of dimension env: game mode ADVENTURE, a fixed time of
 * 18000 and a locked HARD difficulty apply while the player is inside, and the player's own game
 * mode comes back after a free return scroll. Both tests start from game(), which writes the
 * dimension config before the first start, then mount env and teleport there. They check the
 * player's game mode, the chat lines and, through last(), the most recent time and difficulty
 * packets sent to the player. The second test restarts the server inside the dimension to show
 * that the saved own mode still comes back.
 */
package com.solvezo.wdl.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnvironmentTest {
    /**
     * Scans the player's sent packets from the newest back and returns the first one of the given
     * type, so the result reflects the latest state sent. It returns null if none was sent.
     */
    private static <T> T last(ServerPlayer p, Class<T> type) {
        List<?> sent = p.f_8906_.sentPackets;
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        }
        return null;
    }

    private TestGame game;

    @AfterEach
    void stop() {
        // Stops through the game's own stop command. Unlike the other test classes there is no
        // null check, so every test here must call game() first.
        game.run("stop");
    }

    private TestGame game() {
        // The config is written before the first start, so the mod keeps it instead of writing a
        // template. xp_level_cost = 0 lets the return scroll be used with no levels.
        return game = TestGame.fresh().world("env", 5, 70, 5).file("config/solvezo/dimensions.toml", """
                [[dimensions]]
                id = "env"
                [dimensions.environment]
                game_mode = "ADVENTURE"
                fixed_time = 18000
                difficulty = "HARD"
                [dimensions.return_scroll]
                xp_level_cost = 0
                """).start();
    }

    @Test
    void fixedModeTimeAndDifficultyApplyInsideAndTheOwnModeComesBackOutside() {
        game();
        ServerPlayer p = game.launcher().player();
        // Creative is the player's own mode before entering, and it is expected back on return.
        assertEquals(GameType.CREATIVE, p.f_8941_.m_9290_());
        assertTrue(game.mount("env"));
        List<String> out = game.run("/give @s solvezo:return_scroll", "/wdl tp env", "tick 1");
        assertEquals(GameType.ADVENTURE, p.f_8941_.m_9290_(), out.toString());
        assertTrue(out.containsAll(List.of("[time] 18000 (fixed)", "[difficulty] HARD (locked)")), out.toString());
        // The time packet carries -18000: the fixed time negated, which the client reads as a
        // stopped daylight cycle.
        assertEquals(-18000L, last(p, ClientboundSetTimePacket.class).m_133361_());
        assertEquals(Difficulty.HARD, last(p, ClientboundChangeDifficultyPacket.class).m_131817_());
        // The difficulty packet also carries the locked flag.
        assertTrue(last(p, ClientboundChangeDifficultyPacket.class).m_131820_());
        assertEquals(18000L, p.m_284548_().m_46468_());
        assertEquals(Difficulty.HARD, p.m_284548_().m_46791_());
        // A /gamemode change inside the dimension is undone by the next tick, so the fixed mode
        // wins.
        out = game.run("/gamemode creative", "tick 1");
        assertEquals(GameType.ADVENTURE, p.f_8941_.m_9290_(), out.toString());
        out = game.run("use", "tick 1");
        assertTrue(out.contains("[title] Returned"), out.toString());
        assertEquals(GameType.CREATIVE, p.f_8941_.m_9290_(), out.toString());
        long time = last(p, ClientboundSetTimePacket.class).m_133361_();
        // After returning, the last time packet is positive again, so the clock runs, and it is no
        // later than the level's time.
        assertTrue(time > 0 && time <= p.m_284548_().m_46468_(), "day time " + time);
        // Return prints the level's own time and difficulty instead of the fixed values.
        assertTrue(out.containsAll(List.of("[time] " + time, "[difficulty] " + p.m_284548_().m_46791_())), out.toString());
        assertEquals(p.m_284548_().m_46791_(), last(p, ClientboundChangeDifficultyPacket.class).m_131817_());
    }

    @Test
    void ownModeSurvivesARestartInside() {
        game();
        assertTrue(game.mount("env"));
        game.run("/give @s solvezo:return_scroll", "/wdl tp env", "tick 1");
        // Restarts with the player still in env. The title line shows the session was restored at
        // startup.
        game.restart();
        assertTrue(game.tickUntil(() -> game.out.contains("[title] Session Restored")));
        ServerPlayer p = game.launcher().player();
        // The fixed mode applies after restart, and the scroll still brings back creative, so the
        // own mode was kept across the restart.
        assertEquals(GameType.ADVENTURE, p.f_8941_.m_9290_());
        game.run("use", "tick 1");
        assertEquals(GameType.CREATIVE, p.f_8941_.m_9290_());
    }
}
