/*
 * Tests gate frames in the overworld end to end: building a frame with commands, lighting it with
 * an igniter item, paying costs, the portal blocks, closing and cooldown, and travel to dimension
 * w1 and back. Each test builds a config with game(), which always appends the default overworld
 * gate after gate g1, then places a frame with frame() and uses a block of it. Results are read
 * from the output lines, from portal() checks of the interior blocks, from the player's inventory
 * slots, and from the saved gate and travel history data. Timings are given in ticks, at 20 per
 * second.
 */
package com.solvezo.wdl.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.gatehistory.GateTravelHistoryEntry;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.registry.ModBlocks;
import com.solvezo.wdl.saved.GateSavedData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GateTest {
    static final String DIMS = "[[dimensions]]\nid = \"w1\"\n";
    /**
     * The default overworld gate with stone brick frame, emerald block corners and a 1 emerald
     * cost. It is needed for the trip back from w1 in the travel test.
     */
    static final String OVERWORLD_GATE = "[[gates]]\nid = \"overworld_gate_default\"\ndisplay_name = \"Overworld Gate\"\n"
            + "frame_block = \"minecraft:stone_bricks\"\ncorner_block = \"minecraft:emerald_block\"\nselection_mode = \"LIST\"\n"
            + "dimensions = [\"minecraft:overworld\"]\nopen_time_seconds = -1\n"
            + "[[gates.costs]]\ntype = \"ITEM\"\nitem = \"minecraft:emerald\"\namount_mode = \"FIXED\"\namount = 1\n";
    /**
     * A single-item cost of 1 emerald. Tests raise the amount with replace, which is safe because
     * "1" appears only in the amount.
     */
    static final String EMERALD_COST = "[[gates.costs]]\ntype = \"ITEM\"\nitem = \"minecraft:emerald\"\namount = 1\n";
    private TestGame game;

    /** Gate "g1" (obsidian) to w1 with extra keys, then the default overworld gate. */
    static TestGame game(String dims, String g1) {
        // g1 lists only w1 and an id, so keys passed in g1 are added to it, and OVERWORLD_GATE
        // then starts a new gate entry.
        return TestGame.fresh().world("w1", 10, 70, 10).file("config/solvezo/dimensions.toml", dims)
                .file("config/solvezo/gates.toml", "[[gates]]\nid = \"g1\"\ndimensions = [\"w1\"]\n" + g1 + OVERWORLD_GATE)
                .start();
    }

    /** A 2x3 frame in the X plane: corners at x and x+3, y and y+4. */
    static String[] frame(int x, int y, int z, String block, String corner) {
        // For frame(0, 64, 5, ...), the whole 4 by 5 rectangle x 0 to 3, y 64 to 68 is filled
        // first, then x 1 to 2, y 65 to 67 is cleared to air, then the four corners (0,64),
        // (3,64), (0,68) and (3,68) are set. The cleared 2 by 3 interior is where portal() looks
        // for portal blocks.
        return new String[] {"/fill " + x + " " + y + " " + z + " " + (x + 3) + " " + (y + 4) + " " + z + " " + block,
                "/fill " + (x + 1) + " " + (y + 1) + " " + z + " " + (x + 2) + " " + (y + 3) + " " + z + " minecraft:air",
                "/setblock " + x + " " + y + " " + z + " " + corner, "/setblock " + (x + 3) + " " + y + " " + z + " " + corner,
                "/setblock " + x + " " + (y + 4) + " " + z + " " + corner,
                "/setblock " + (x + 3) + " " + (y + 4) + " " + z + " " + corner};
    }

    static boolean portal(ServerLevel level, int x, int y, int z) {
        // True only when the block there is this mod's dimension portal, so air or frame blocks
        // both read as closed.
        return level.m_8055_(new BlockPos(x, y, z)).m_60734_() == ModBlocks.DIMENSION_PORTAL.get();
    }

    static ItemStack slot(ServerPlayer player, int i) {
        return player.m_150109_().m_8020_(i);
    }

    @AfterEach
    void stop() {
        if (game != null) game.run("stop");
    }

    @Test
    void lightingChargesCostUsesIgniterOpensPortalAndSavesGate() {
        // Permanent gate (-1) costing 2 emeralds. The player gets 3 emeralds and 2 igniters, so 1
        // of each must be left after lighting.
        game = game(DIMS, "open_time_seconds = -1\n" + EMERALD_COST.replace("1", "2"));
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/gamemode survival", "/give @s solvezo:basic_dimension_igniter 2", "/give @s minecraft:emerald 3", "use 0 64 5");
        ServerPlayer player = game.launcher().player();
        ServerLevel overworld = game.launcher().server().m_129783_();
        // Opening waits for the destination to be prepared, so the portal appears some ticks after
        // use.
        assertTrue(game.tickUntil(() -> portal(overworld, 1, 65, 5)));
        List<String> out = game.out;
        assertTrue(out.containsAll(List.of("[actionbar] Preparing destination w1...", "[title] Gate Opened", "[subtitle] To g1")), out.toString());
        // All six interior blocks, x 1 to 2 by y 65 to 67, must be portal blocks.
        for (int x = 1; x <= 2; x++) for (int y = 65; y <= 67; y++) assertTrue(portal(overworld, x, y, 5));
        assertEquals(1, slot(player, 0).m_41613_());
        assertEquals(1, slot(player, 1).m_41613_());
        game.restart();
        // After restart the open gate is loaded from saved data with its destination and permanent
        // flag.
        ActiveGate gate = GateSavedData.get(game.launcher().server()).all().iterator().next();
        assertEquals("w1", gate.destinationId());
        assertTrue(gate.isPermanent());
    }

    static ServerLevel overworld(TestGame game) {
        return game.launcher().server().m_129783_();
    }

    @Test
    void advancedIgniterTakesDamageCreativeIgniterStaysAndPaysNothing() {
        // Open for 1 second, about 20 ticks, so tick 21 is past the close.
        game = game(DIMS, "open_time_seconds = 1\n" + EMERALD_COST);
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/gamemode survival", "/give @s solvezo:advanced_dimension_igniter", "/give @s minecraft:emerald", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        ServerPlayer player = game.launcher().player();
        // The advanced igniter stays in slot 0 with damage 1 instead of being used up, and the
        // single emerald is spent.
        assertEquals(1, slot(player, 0).m_41773_());
        assertTrue(slot(player, 1).m_41619_());
        game.run("tick 21");
        assertFalse(portal(overworld(game), 1, 65, 5));
        // The creative igniter lands in slot 1, where the emerald was, and after lighting it is
        // still there with no emerald needed.
        game.run("/give @s solvezo:creative_dimension_igniter", "select 1", "use 0 64 5");
        assertTrue(portal(overworld(game), 2, 67, 5));
        assertEquals(1, slot(player, 1).m_41613_());
    }

    @Test
    void aBlockIdThatDoesNotParseMatchesNoFrameAndClosesTheOpenGateOfItsDefinition() {
        // A space instead of an underscore makes the block id fail to parse, so gate typo matches
        // no frame at all.
        String typo = "frame_block = \"minecraft:stone bricks\"\n";
        game = game(DIMS, "open_time_seconds = -1\n[[gates]]\nid = \"typo\"\ndimensions = [\"w1\"]\n" + typo);
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/give @s solvezo:basic_dimension_igniter", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        String gates = game.read("config/solvezo/gates.toml");
        // Gives g1 an unparseable corner_block while its portal is open. After a scan, g1 matches
        // no frame, and its open gate is closed.
        game.file("config/solvezo/gates.toml", gates.replace("id = \"g1\"\n", "id = \"g1\"\ncorner_block = \"minecraft:gold block\"\n"));
        long time = overworld(game).m_46467_();
        game.run("/wdl scan", "tick 1");
        // Exactly one game tick passes across the scan and the tick command, so the portal closes
        // within that single tick.
        assertEquals(time + 1, overworld(game).m_46467_());
        assertFalse(portal(overworld(game), 1, 65, 5));
    }

    @Test
    void refusalsNoFrameWrongIgniterMissingCostAlreadyOpenAmbiguous() {
        String advanced = "allowed_igniters = [\"solvezo:advanced_dimension_igniter\"]\n";
        game = game(DIMS, advanced + EMERALD_COST + "[[gates]]\nid = \"g3\"\ndimensions = [\"w1\"]\n"
                + "corner_block = \"minecraft:crying_obsidian\"\n" + advanced);
        // A fully solid frame with no air interior: neither igniter gets any reply, because no
        // frame is found.
        game.run("/fill 0 64 5 3 68 5 minecraft:obsidian", "/gamemode survival", "/give @s solvezo:advanced_dimension_igniter",
                "/give @s solvezo:basic_dimension_igniter");
        assertEquals(List.of(), game.run("use 0 64 5"));
        // With the interior cleared, the basic igniter in slot 1 is not in allowed_igniters, so
        // use is silently ignored.
        game.run("/fill 1 65 5 2 67 5 minecraft:air", "select 1");
        assertEquals(List.of(), game.run("use 0 64 5"));
        List<String> out = game.run("select 0", "use 0 64 5");
        assertEquals(1, out.size());
        // The advanced igniter is allowed but no emerald is held, so the cost refusal names the
        // missing emerald.
        assertTrue(out.get(0).startsWith("[actionbar] The gate cost cannot be paid: Needs ") && out.get(0).endsWith("emerald x 1."), out.get(0));
        game.run("/give @s minecraft:emerald", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        // Using a different block of the same frame after it opened gives the already-open
        // refusal.
        assertEquals(List.of("[actionbar] This gate is already open."), game.run("use 3 66 5"));
        // Two frames share the clicked block: g1's in the X plane, g3's (crying obsidian corners) in the Z plane.
        game.run(frame(20, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/fill 21 64 3 21 68 6 minecraft:obsidian", "/fill 21 65 4 21 67 5 minecraft:air",
                "/setblock 21 64 3 minecraft:crying_obsidian", "/setblock 21 64 6 minecraft:crying_obsidian",
                "/setblock 21 68 3 minecraft:crying_obsidian", "/setblock 21 68 6 minecraft:crying_obsidian");
        // With two candidate frames the use is refused, and no portal is created.
        assertEquals(List.of("[chat] This frame matches more than one gate."), game.run("use 21 64 5"));
        assertFalse(portal(overworld(game), 21, 65, 5));
    }

    @Test
    void costsOfEveryKindAreCheckedInOrderThenAllCharged() {
        String cost = "[[gates.costs]]\ntype = \"%s\"\namount = %d\n";
        // Four costs: an ITEM cost with a RANGE of 1 to 2 emeralds and no type key, then 2 XP
        // levels, 4 health and 3 hunger. They are checked in this order before anything is
        // charged.
        game = game(DIMS, "[[gates.costs]]\nitem = \"minecraft:emerald\"\namount_mode = \"RANGE\"\nmin = 1\nmax = 2\n"
                + cost.formatted("XP_LEVEL", 2) + cost.formatted("HEALTH", 4) + cost.formatted("HUNGER", 3));
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/gamemode survival", "/give @s solvezo:basic_dimension_igniter", "/give @s minecraft:emerald");
        // One emerald is not enough, because the refusal asks for the range maximum of 2 in
        // reserve.
        assertTrue(game.run("use 0 64 5").get(0).endsWith("emerald x 2 in reserve."));
        // With a second emerald the item check passes, and the next one, XP, fails. subList skips
        // the /give output line.
        assertEquals(List.of("[actionbar] The gate cost cannot be paid: Needs 2 experience levels."),
                game.run("/give @s minecraft:emerald", "use 0 64 5").subList(1, 2));
        ServerPlayer player = game.launcher().player();
        // Gives 3 levels, so every check passes.
        player.m_6749_(3);
        game.run("use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        // After charging: 3 - 2 = 1 level, 20 - 4 = 16 health, 20 - 3 = 17 food.
        assertEquals("1 16.0 17", player.f_36078_ + " " + player.m_21223_() + " " + player.m_36324_().m_38702_());
        // The range charge takes 1 or 2 of the 2 emeralds, so at most 1 is left.
        assertTrue(slot(player, 1).m_41613_() <= 1);
    }

    @Test
    void gateClosesWhenItsTimeIsUpAndTheFrameWaitsOutTheCooldown() {
        // Open 2 seconds (40 ticks) and reopen cooldown 3 seconds (60 ticks).
        game = game(DIMS, "open_time_seconds = 2\nreopen_cooldown_seconds = 3\n");
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/gamemode survival", "/give @s solvezo:basic_dimension_igniter 2", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        // 39 ticks after opening the portal still stands, and the 40th tick closes it. This pins
        // the close to the tick.
        game.run("tick 39");
        assertTrue(portal(overworld(game), 1, 65, 5));
        game.run("tick 1");
        assertFalse(portal(overworld(game), 1, 65, 5));
        // A closed timed gate is removed from the saved data.
        assertTrue(GateSavedData.get(game.launcher().server()).all().isEmpty());
        assertEquals(List.of("[actionbar] This gate can be opened again in 3 seconds."), game.run("use 0 64 5"));
        // After 40 more of the 60 cooldown ticks, 1 second is reported as left.
        assertEquals(List.of("[actionbar] This gate can be opened again in 1 seconds."), game.run("tick 40", "use 0 64 5"));
        // After 19 more ticks the frame opens again, so the cooldown is over.
        assertTrue(game.run("tick 19", "use 0 64 5").contains("[title] Gate Opened"));
    }

    @Test
    void portalTakesPlayerToSpawnAndTheOverworldGateThereBringsThemBackBesideTheFrame() throws Exception {
        game = game(DIMS, "open_time_seconds = -1\n");
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/gamemode survival", "/give @s solvezo:basic_dimension_igniter 2", "/give @s minecraft:emerald", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        // A stone floor on the z 6 to 8 side of the frame gives the return trip somewhere to land.
        // The move then steps into the portal at x 1.5.
        game.run("/fill 0 64 6 3 64 8 minecraft:stone", "move 1.5 65 5.5");
        ServerPlayer p = game.launcher().player();
        // Arrival is the spawn of w1, 10, 70, 10, moved to the block centre and raised by 0.1.
        assertEquals("wdl:w1 10.5 70.1 10.5", where(p));
        List<GateTravelHistoryEntry> history = GateTravelHistoryManager.getHistory(game.launcher().server(), p.m_20148_());
        assertEquals(1, history.size());
        // The trip leaves one history entry naming the source gate g1 and the overworld.
        assertEquals("g1 minecraft:overworld", history.get(0).sourceGateId() + " " + history.get(0).sourceDimension());
        game.run(frame(8, 70, 12, "minecraft:stone_bricks", "minecraft:emerald_block"));
        // The overworld gate is built in w1 and lit with the emerald still held from the /give
        // above.
        assertTrue(game.run("use 8 70 12").contains("[subtitle] To Overworld Gate"));
        // Gives the opening a second of wall time before the player steps into the new portal.
        Thread.sleep(1000);
        game.run("move 9.5 71 12.5");
        // The return lands beside the original frame, on the stone floor at z 6.75, and the
        // history entry is used up.
        assertEquals("minecraft:overworld 1.5 65.05 6.75", where(p));
        assertTrue(GateTravelHistoryManager.getHistory(game.launcher().server(), p.m_20148_()).isEmpty());
    }

    @Test
    void withoutWorldSpawnThePortalLandsAtTheConfiguredFallback() {
        // prefer_world_spawn = false makes the portal use fallback 3, 90, -4 instead of the level
        // spawn.
        game = game(DIMS + "[dimensions.destination]\nprefer_world_spawn = false\nfallback_x = 3\nfallback_y = 90\nfallback_z = -4\n", "");
        game.run(frame(0, 64, 5, "minecraft:obsidian", "minecraft:obsidian"));
        game.run("/give @s solvezo:basic_dimension_igniter", "use 0 64 5");
        assertTrue(game.tickUntil(() -> portal(overworld(game), 1, 65, 5)));
        game.run("move 2.5 66 5.5");
        // The fallback gets the same adjustment as spawn: 3, 90, -4 becomes 3.5, 90.1, -3.5.
        assertEquals("wdl:w1 3.5 90.1 -3.5", where(game.launcher().player()));
    }

    static String where(ServerPlayer p) {
        // Formats the player's dimension id and x, y, z into one string, so a single assert checks
        // both the dimension and the position.
        return p.m_284548_().m_46472_().m_135782_() + " " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }
}
