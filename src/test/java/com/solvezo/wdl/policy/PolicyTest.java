/*
 * Checks the travel and inventory rules in dimensions.toml by trying crossings the rules forbid.
 * start writes the config, lights an obsidian frame at 0 64 5 that leads to w1, and waits until
 * its interior fills. Tests then rewrite the config and rescan, or give items, before walking in.
 * A refusal shows as one action bar line, with the player still in the dimension that dimension
 * reports.
 */
package com.solvezo.wdl.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PolicyTest {
    /**
     * g1 is lit in obsidian frames and leads to w1; home is lit in stone_bricks frames and leads
     * to the overworld.
     */
    static final String GATES = "[[gates]]\nid = \"g1\"\ndimensions = [\"w1\"]\nopen_time_seconds = -1\n"
            + "[[gates]]\nid = \"home\"\nframe_block = \"minecraft:stone_bricks\"\ndimensions = [\"minecraft:overworld\"]\n";
    private TestGame game;

    /**
     * Returns the two fill commands for a 4x5 frame in the x-y plane at z, with its lower-left
     * corner at x y. For example, frame(8, 70, 12, ...) fills x 8..11, y 70..74 and clears x
     * 9..10, y 71..73.
     */
    static String[] frame(int x, int y, int z, String block) {
        return new String[] {"/fill " + x + " " + y + " " + z + " " + (x + 3) + " " + (y + 4) + " " + z + " " + block,
                "/fill " + (x + 1) + " " + (y + 1) + " " + z + " " + (x + 2) + " " + (y + 3) + " " + z + " minecraft:air"};
    }

    TestGame start(String dims) {
        game = TestGame.fresh().world("w1", 10, 70, 10).file("config/solvezo/dimensions.toml", dims)
                .file("config/solvezo/gates.toml", GATES).start();
        game.run(frame(0, 64, 5, "minecraft:obsidian"));
        // Gives eight igniters, since a test lights up to three frames.
        game.run("/give @s solvezo:basic_dimension_igniter 8", "use 0 64 5");
        // Block 1 65 5 is the frame's lower-left interior cell, and it stops being air once the
        // gate lights.
        assertTrue(game.tickUntil(() -> !game.launcher().server().m_129783_().m_8055_(new BlockPos(1, 65, 5)).m_60795_()));
        return game;
    }

    String dimension() {
        ServerPlayer p = game.launcher().player();
        return p.m_284548_().m_46472_().m_135782_().toString();
    }

    @AfterEach
    void stop() {
        if (game != null) game.run("stop");
    }

    @Test
    void travelImportAndExportRulesSealGatesAndPortals() {
        String dims = "[[dimensions]]\nid = \"w1\"\n[dimensions.travel.export]\nmode = \"BLACKLIST\"\ndimensions = [\"minecraft:overworld\"]\n";
        start(dims);
        // The new import whitelist lists only w2, so entry from the overworld is refused once
        // "/wdl scan" takes the rewritten file.
        game.file("config/solvezo/dimensions.toml",
                dims + "[dimensions.travel.import]\nmode = \"WHITELIST\"\ndimensions = [\"w2\"]\n").run("/wdl scan");
        assertEquals(List.of("[actionbar] This travel route is sealed."), game.run("move 1.5 66 5.5"));
        assertEquals("minecraft:overworld", dimension());
        // A second obsidian frame at z 9 refuses to light, because the route to w1 is now sealed.
        game.run(frame(0, 64, 9, "minecraft:obsidian"));
        assertEquals(List.of("[actionbar] This gate route is sealed."), game.run("use 0 64 9"));
        game.run("/wdl tp w1");
        // Inside w1 the export blacklist names the overworld, so lighting a home gate back is
        // refused.
        game.run(frame(8, 70, 12, "minecraft:stone_bricks"));
        assertEquals(List.of("[actionbar] This gate route is sealed."), game.run("use 8 70 12"));
    }

    @Test
    void inventoryRulesRefuseEntryAndExitWhileCarryingAListedItem() throws Exception {
        // The import list has no mode, and the first crossing shows it still blocks the listed
        // diamond.
        start("[[dimensions]]\nid = \"w1\"\n[dimensions.inventory.import]\nitems = [\"minecraft:diamond\"]\n"
                + "[dimensions.inventory.export]\nmode = \"BLACKLIST\"\nitems = [\"minecraft:ender_pearl\"]\n");
        game.run("/give @s minecraft:diamond");
        List<String> out = game.run("move 1.5 66 5.5");
        assertEquals(1, out.size());
        // The message is matched by pattern around the item name rather than by exact text.
        assertTrue(out.get(0).matches("\\[actionbar] .*diamond.* cannot be brought into that dimension\\."), out.get(0));
        assertEquals("minecraft:overworld", dimension());
        game.run("/wdl tp w1", "/give @s minecraft:ender_pearl");
        game.run(frame(8, 70, 12, "minecraft:stone_bricks"));
        assertTrue(game.run("use 8 70 12").contains("[title] Gate Opened"));
        Thread.sleep(1000);
        out = game.run("move 9.5 71 12.5");
        // Carrying the blacklisted ender pearl, the player is refused at the home gate and stays
        // in wdl:w1.
        assertTrue(out.get(0).matches("\\[actionbar] .*ender_pearl.* cannot be taken out of this dimension\\."), out.toString());
        assertEquals("wdl:w1", dimension());
    }
}
