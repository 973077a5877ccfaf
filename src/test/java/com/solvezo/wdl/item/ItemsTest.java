/*
 * Runs a scripted test server to check the return scroll and the dimensional anchor items end to
 * end. Each test builds worlds w1 and w2 and a gate config whose only gate leads to w1. It then
 * fills an obsidian frame, lights it with the igniter and waits until the frame interior is no
 * longer air before acting. Assertions compare the action bar lines that run returns, the player's
 * level and coordinates from where, and saved data such as travel history and anchors.
 */
package com.solvezo.wdl.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.saved.AnchorSavedData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemsTest {
    /**
     * The gate config shared by both tests: gate g1 leads only to w1, with open_time_seconds set
     * to -1.
     */
    static final String GATE = "[[gates]]\nid = \"g1\"\ndimensions = [\"w1\"]\nopen_time_seconds = -1\n";
    /**
     * Fills a 4-wide, 5-tall obsidian slab at z 5 over x 0..3 and y 64..68, then clears the
     * interior at x 1..2 and y 65..67 to air. The frame's corner 0 64 5 is the block the tests use
     * the igniter on.
     */
    static final String[] FRAME = {"/fill 0 64 5 3 68 5 minecraft:obsidian", "/fill 1 65 5 2 67 5 minecraft:air"};
    private TestGame game;

    /**
     * dims becomes the whole dimensions.toml, so each test chooses which worlds are imported and
     * which per-dimension rules apply.
     */
    static TestGame game(String dims) {
        return TestGame.fresh().world("w1", 10, 70, 10).world("w2", 10, 70, 10)
                .file("config/solvezo/dimensions.toml", dims).file("config/solvezo/gates.toml", GATE).start();
    }

    /**
     * Joins the player's level id and x, y, z with spaces, giving strings such as
     * "minecraft:overworld 0.5 64.1 0.5" that assertions compare exactly.
     */
    static String where(ServerPlayer p) {
        return p.m_284548_().m_46472_().m_135782_() + " " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }

    /**
     * Reports true once block 1 65 5, the lower-left interior cell of FRAME, is no longer air,
     * which is how the tests detect that the gate has lit.
     */
    boolean opened() {
        return !game.launcher().server().m_129783_().m_8055_(new BlockPos(1, 65, 5)).m_60795_();
    }

    @AfterEach
    void stop() {
        // game stays null if a test fails before assigning it, and the guard keeps a
        // NullPointerException from hiding that failure.
        if (game != null) game.run("stop");
    }

    @Test
    void returnScrollTakesPlayerHomeForItsLevelsAndClearsHistory() {
        game = game("[[dimensions]]\nid = \"w1\"\n[dimensions.return_scroll]\nxp_level_cost = 3\n");
        game.run(FRAME);
        // The igniter lands in slot 0 and the scroll in slot 1, which "select 1" later picks.
        game.run("/gamemode survival", "/give @s solvezo:basic_dimension_igniter", "/give @s solvezo:return_scroll", "use 0 64 5");
        assertTrue(game.tickUntil(this::opened));
        // Used in the overworld before any travel, the scroll refuses with exactly this one line.
        assertEquals(List.of("[actionbar] You are already in the Overworld."), game.run("select 1", "use"));
        // Stepping into the lit interior carries the player to w1, which leaves exactly one
        // history entry.
        game.run("move 1.5 66 5.5");
        ServerPlayer p = game.launcher().player();
        assertEquals(1, GateTravelHistoryManager.getHistory(game.launcher().server(), p.m_20148_()).size());
        // The player has no levels yet, so the 3-level cost set in w1's config is refused.
        assertEquals(List.of("[actionbar] The Return Scroll needs 3 experience levels."), game.run("use"));
        // Adds 5 levels; after the scroll takes its 3, 2 remain, as the check below expects.
        p.m_6749_(5);
        assertTrue(game.run("use").contains("[title] Returned"));
        assertEquals("minecraft:overworld 0.5 64.1 0.5", where(p));
        assertEquals(2, p.f_36078_);
        assertTrue(GateTravelHistoryManager.getHistory(game.launcher().server(), p.m_20148_()).isEmpty());
        // One scroll was given, and one is still in slot 1 after the successful use.
        assertEquals(1, p.m_150109_().m_8020_(1).m_41613_());
    }

    @Test
    void anchorSetsTheArrivalPointSneakUseClearsItAndItIsRefusedOutsideOrWhereDisabled() throws Exception {
        // w1 keeps anchors enabled, while w2 has them turned off; w2 is mounted only near the end
        // of the test.
        game = game("[[dimensions]]\nid = \"w1\"\n[[dimensions]]\nid = \"w2\"\n[dimensions.anchor]\nenabled = false\n");
        game.run(FRAME);
        // Slot 0 holds the anchor, slot 1 the igniter and slot 2 the scroll; "select 1" makes the
        // "use" light the frame.
        game.run("/give @s solvezo:dimensional_anchor", "/give @s solvezo:basic_dimension_igniter", "/give @s solvezo:return_scroll",
                "select 1", "use 0 64 5");
        assertTrue(game.tickUntil(this::opened));
        assertEquals(List.of("[actionbar] Anchors only work in imported dimensions."), game.run("select 0", "use"));
        game.run("/wdl tp w1");
        assertEquals(List.of("[actionbar] Anchor set for w1."), game.run("move 20 75 -3", "use"));
        AnchorPoint anchor = AnchorSavedData.get(game.launcher().server()).getAnchor("w1").orElseThrow();
        assertEquals("20.0 75.0 -3.0", anchor.x() + " " + anchor.y() + " " + anchor.z());
        // The scroll in slot 2 returns the player home. Walking back through the gate then lands
        // at the anchor, not at the default arrival point.
        game.run("select 2", "use", "move 1.5 66 5.5");
        ServerPlayer p = game.launcher().player();
        assertEquals("wdl:w1 20.0 75.0 -3.0", where(p));
        // Sneak-use clears the anchor, and a second sneak-use finds none to clear.
        assertEquals(List.of("[actionbar] Anchor cleared for w1.", "[actionbar] No anchor is set for w1."),
                game.run("sneak on", "select 0", "use", "use"));
        assertEquals(List.of("[actionbar] Anchor set for w1."), game.run("sneak off", "use"));
        // w2 is mounted only now, so its disabled-anchor rule is met inside it.
        assertTrue(game.mount("w2"));
        game.run("/wdl tp w2");
        assertEquals(List.of("[actionbar] Anchors are disabled in this dimension."), game.run("use"));
    }
}
