/*
 * Checks timed dimensions, where "timed" has a 1 s limit and an export list holding diamonds. game
 * puts the exit line into the time_limit table. enterThroughGate lays a floor, lights a frame,
 * steps through, and gives 3 diamonds and one emerald inside. Tests then wait real time past the
 * limit and tick, so the expiry is handled, before checking position, messages and item counts.
 */
package com.solvezo.wdl.timedsession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TimedSessionTest {
    private TestGame game;
    private static final String GATE = """
            [[gates]]
            id = "to_timed"
            dimensions = ["timed"]
            open_time_seconds = -1
            """;

    /**
     * exit goes under [dimensions.time_limit]. "" puts the player back beside the gate, while
     * exit_destination = "OVERWORLD" sends the player to overworld spawn.
     */
    private static TestGame game(String exit) {
        return TestGame.fresh().world("timed", 5, 70, 5).file("config/solvezo/gates.toml", GATE)
                .file("config/solvezo/dimensions.toml", """
                        [[dimensions]]
                        id = "timed"
                        [dimensions.time_limit]
                        seconds = 1
                        %s
                        [dimensions.inventory.export]
                        items = ["minecraft:diamond"]
                        """.formatted(exit)).start();
    }

    private List<String> enterThroughGate() {
        // Lays a stone floor at y 63 over x -3..6 and z 0..10 around the frame at z 5, then builds
        // and lights the frame.
        List<String> out = game.run("/fill -3 63 0 6 63 10 minecraft:stone", "/fill 0 64 5 3 68 5 minecraft:obsidian",
                "/fill 1 65 5 2 67 5 minecraft:air", "/give @s solvezo:basic_dimension_igniter", "use 0 64 5");
        ServerLevel overworld = game.launcher().server().m_129783_();
        assertTrue(game.tickUntil(() -> !overworld.m_8055_(new BlockPos(1, 65, 5)).m_60795_()), out.toString());
        // The items are given after entering, so they are carried when the time runs out.
        out.addAll(game.run("move 1.5 65 5.5", "tick 1", "/give @s minecraft:diamond 3", "/give @s minecraft:emerald"));
        return out;
    }

    private static String where(ServerPlayer p) {
        return p.m_284548_().m_46472_().m_135782_() + " " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        // Adds up the stack sizes of every slot holding the item, so the three given diamonds
        // count 3.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_41720_() == item) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    @AfterEach
    void stop() {
        game.run("stop");
    }

    @Test
    void expiredSessionSendsPlayerBackBesideTheGateAndRemovesForbiddenItems() throws Exception {
        game = game("");
        List<String> out = enterThroughGate();
        assertTrue(out.containsAll(List.of("[title] Timed Dimension", "[subtitle] Time limit: 1 s")), out.toString());
        assertTrue(where(game.launcher().player()).startsWith("wdl:timed "), out.toString());
        // Sleeps 100 ms past the 1 s limit, then ticks so the server acts on the expiry.
        Thread.sleep(1100);
        out = game.run("tick 3");
        ServerPlayer p = game.launcher().player();
        // The player is returned to 1.5 64.05 6.75, on the +z side of the frame at z 5.
        assertEquals("minecraft:overworld 1.5 64.05 6.75", where(p), out.toString());
        // The 3 diamonds form the one removed stack, while the unlisted emerald stays.
        assertTrue(out.containsAll(List.of("[title] Time Is Up", "[chat] 1 item stacks were removed on exit.")), out.toString());
        assertEquals(0, count(p, Items.DIAMOND));
        assertEquals(1, count(p, Items.EMERALD));
    }

    @Test
    void playerOfflineAtExpiryIsSentToOverworldSpawnOnLogin() throws Exception {
        game = game("exit_destination = \"OVERWORLD\"");
        enterThroughGate();
        // The limit passes while the player is offline, so the Time Is Up handling shows only
        // after login.
        game.run("logout");
        Thread.sleep(1100);
        game.run("tick 3");
        List<String> out = game.run("login", "tick 2");
        ServerPlayer p = game.launcher().player();
        assertEquals("minecraft:overworld 0.5 64.1 0.5", where(p), out.toString());
        assertTrue(out.containsAll(List.of("[title] Time Is Up", "[subtitle] You were sent to the Overworld")), out.toString());
        assertEquals(0, count(p, Items.DIAMOND));
    }

    @Test
    void sessionAndPreviousPointSurviveARestart() throws Exception {
        game = game("");
        enterThroughGate();
        // Restarts before the limit runs out; the session and return point must survive for expiry
        // to land beside the gate afterwards.
        game.restart();
        Thread.sleep(1100);
        assertTrue(game.tickUntil(() -> game.out.contains("[title] Time Is Up")), game.out.toString());
        assertEquals("minecraft:overworld 1.5 64.05 6.75", where(game.launcher().player()));
    }
}
