/*
 * Drives the /wdl admin commands end to end in a TestGame, with a world folder test_world_01 whose
 * spawn is 10, 70, -5. Each test edits the TOML files under config/solvezo, runs commands, and
 * checks both the chat, console and actionbar lines that game.run returns and server state such as
 * the level map and files on disk. Most tests go through scene, which lets the mod write its
 * templates on a first start, appends to them and restarts. A dimension must be staged with /wdl
 * load before /wdl mount, and mount() does both in that order. The game field is shared with the
 * AfterEach hook, which stops whatever launcher the test started.
 */
package com.solvezo.wdl.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.admin.WdlAdminConfigTransactionJournalFile;
import com.solvezo.wdl.admin.WdlConfigRevision;
import com.solvezo.wdl.admin.WdlPendingDimensionDeleteStore;
import com.solvezo.wdl.registry.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WdlCommandsTest {
    /**
     * Config paths relative to the game folder, plus WORLD, the smallest dimensions entry that
     * catalogs the world folder test_world_01.
     */
    private static final String COMMON = "config/solvezo/common.toml", DIMS = "config/solvezo/dimensions.toml",
            GATES = "config/solvezo/gates.toml", WORLD = "[[dimensions]]\nid = \"test_world_01\"\n";
    /**
     * The level key a mounted test_world_01 is expected to have in the server's world map,
     * wdl:test_world_01, matching the "mounted as" chat line.
     */
    private static final ResourceKey<?> KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("wdl", "test_world_01"));
    /**
     * Set by each test, or by scene, so stop() can shut that game down. It stays null if a test
     * fails before starting a game.
     */
    private TestGame game;

    @AfterEach
    void stop() {
        // The null check keeps a failure inside TestGame.fresh() from being hidden by a second
        // exception here.
        if (game != null) game.launcher().stop();
    }

    /** Starts once so the mod writes its templates, adds to them, and starts again on them. */
    private TestGame scene(String common, String dims) {
        // The first start runs on empty config, so the mod writes its three templates. The reads
        // below then return those templates, and the appended text lands after them.
        game = TestGame.fresh().world("test_world_01", 10, 70, -5).start();
        // Appends rather than replaces, so the template comments stay in place, then restarts so
        // the edited files are the ones loaded at startup.
        return game.file(COMMON, game.read(COMMON) + common).file(DIMS, game.read(DIMS) + dims).restart();
    }

    private List<String> mount() throws InterruptedException {
        // Staging is asynchronous: the load command only starts it, and the "is staged." line
        // arrives on a later tick.
        List<String> out = new ArrayList<>(game.run("/wdl load test_world_01"));
        // Polls at most 500 times with a 10 ms sleep and a one-tick step each time, so staging
        // gets roughly 5 seconds of wall time. If it never stages, the loop ends and the mount
        // output carries the refusal, failing the caller's assertion instead of hanging.
        for (int i = 0; i < 500 && out.stream().noneMatch(l -> l.contains(" is staged.")); i++) {
            Thread.sleep(10);
            out.addAll(game.run("tick 1"));
        }
        // The mount is only queued by the command. The following tick performs it and prints the
        // "mounted as" line.
        out.addAll(game.run("/wdl mount test_world_01", "tick 1"));
        return out;
    }

    private MinecraftServer server() {
        return game.launcher().server();
    }

    @Test
    void firstStartWritesConfigTemplatesAndNeverOverwritesThem() {
        game = TestGame.fresh().world("test_world_01", 10, 70, -5).start();
        // Each template line is checked as a commented or example entry, which shows the templates
        // were written on the first start.
        assertTrue(game.read(COMMON).contains("# defer_dimension_cleanup_until_restart = true"));
        assertTrue(game.read(DIMS).contains("# id = \"test_world_01\""));
        assertTrue(game.read(GATES).contains("id = \"overworld_gate_default\""));
        // Replaces the dimensions file with WORLD and empties the gates file, then restarts. The
        // asserts after it prove that startup never rewrites an existing file, even an empty one.
        game.file(DIMS, WORLD).file(GATES, "").restart();
        assertEquals(WORLD, game.read(DIMS));
        assertEquals("", game.read(GATES));
        // Even with a hand-written config, the world folder is found and reported READY after the
        // restart.
        assertTrue(game.run("/wdl list").get(0).startsWith("[chat] [READY] test_world_01 -> "));
    }

    @Test
    void scanReloadsAndListShowsEachStatus() throws Exception {
        scene("", WORLD);
        // Creating only the folder with no level.dat inside gives the MISSING_LEVEL_DAT case.
        // no_folder gets no folder at all and so gives MISSING_FOLDER.
        Files.createDirectories(game.path("WDL_custom_dimensions/no_level"));
        // Adds four entries, one per failure status: no folder, a folder without level.dat, a
        // disabled entry with an out-of-range fixed_time, and a folder that climbs out of the root
        // with "../".
        game.file(DIMS, game.read(DIMS) + "[[dimensions]]\nid = \"no_folder\"\n[[dimensions]]\nid = \"no_level\"\n"
                + "[[dimensions]]\nid = \"off\"\nenabled = false\n[dimensions.environment]\nfixed_time = 30000\n"
                + "[[dimensions]]\nid = \"escape\"\nfolder = \"../test_world_01\"\n");
        // Only test_world_01 of the five is ready. The fixed_time of 30000 is outside 0 to 23999
        // and is dropped with a warning, even though the entry is disabled.
        assertEquals(List.of("[chat] Scan done: 1 of 5 dimensions ready.",
                "[chat] Config warning: off.environment.fixed_time is 30000, outside 0 to 23999; using omitted."), game.run("/wdl scan"));
        List<String> list = game.run("/wdl list");
        // Paths are printed absolute and normalized, so the expected lines are built the same way,
        // with the catalog root WDL_custom_dimensions.
        String root = game.path("WDL_custom_dimensions").toAbsolutePath().normalize() + "/";
        assertEquals(List.of("[chat] [READY] test_world_01 -> " + root + "test_world_01",
                "[chat] [MISSING_FOLDER] no_folder -> " + root + "no_folder",
                "[chat] [MISSING_LEVEL_DAT] no_level -> " + root + "no_level",
                "[chat] [DISABLED] off -> " + root + "off",
                "[chat] [INVALID_PATH] escape -> " + game.path("test_world_01").toAbsolutePath().normalize()), list);
        List<String> status = game.run("/wdl status");
        // Only the first and third of the four status lines are pinned: the catalog summary and
        // the resident flag with its reason.
        assertEquals(4, status.size());
        assertTrue(status.get(0).startsWith("[chat] Catalog: 5 dimensions, 1 ready; loaded: 0"), status.get(0));
        assertTrue(status.get(2).contains("effective: true, reason: MANUAL_CONFIG"), status.get(2));
        // enabled is given as the string "no" rather than a boolean. The scan still counts the
        // entry, 1 of 2 ready, and only that first line is checked.
        game.file(DIMS, WORLD + "[[dimensions]]\nid = \"typo\"\nenabled = \"no\"\n");
        assertEquals("[chat] Scan done: 1 of 2 dimensions ready.", game.run("/wdl scan").get(0));
    }

    @Test
    void loadStagesMountCreatesTheLevelAndLoadedAndProbeReportIt() throws Exception {
        scene("", WORLD);
        List<String> out = mount();
        // Drops the time and difficulty lines that entering or mounting a level may also print, so
        // the list below only holds the load and mount lines.
        out.removeIf(line -> line.startsWith("[time] ") || line.startsWith("[difficulty] "));
        // Mounting stages the world into the save under dimensions/wdl/<id>, and that copy is the
        // folder the probe reports.
        Path staged = game.path("saves/world/dimensions/wdl/test_world_01").toAbsolutePath().normalize();
        assertEquals(List.of("[chat] Staging dimension test_world_01...",
                "[chat] Dimension test_world_01 is staged. Use /wdl mount test_world_01 to mount it.",
                "[chat] Dimension test_world_01 is queued to mount.",
                "[chat] Dimension test_world_01 is mounted as wdl:test_world_01."), out);
        // The staged copy must contain a region folder.
        assertTrue(Files.isDirectory(staged.resolve("region")));
        assertNotNull(server().forgeGetWorldMap().get(KEY));
        assertEquals(List.of("[chat] Loaded: test_world_01 as wdl:test_world_01, players: 0, idle: 0 s, keep loaded: false"),
                game.run("/wdl loaded"));
        List<String> probe = game.run("/wdl probe test_world_01");
        assertEquals(List.of("[chat] Probe of dimension test_world_01:", "[chat] Dimension key: wdl:test_world_01"), probe.subList(0, 2));
        // Live levels is 2 here: the overworld plus the one mounted dimension.
        assertEquals(List.of("[chat] Levels field: net.minecraft.server.MinecraftServer#levels, live levels: 2",
                "[chat] Overworld stem found: true, already registered: true",
                "[chat] Staged folder exists: true, region folder exists: true",
                "[chat] Staged path: " + staged), probe.subList(8, 12));
    }

    @Test
    void loadMountAndUnloadRefusals() throws Exception {
        // A second entry without a folder gives the not-ready refusal next to the ready world.
        scene("", WORLD + "[[dimensions]]\nid = \"no_folder\"\n");
        assertEquals(List.of("[chat] Unknown dimension: nope"), game.run("/wdl load nope"));
        assertEquals(List.of("[chat] Dimension no_folder is not ready (MISSING_FOLDER)."), game.run("/wdl load no_folder"));
        assertEquals(List.of("[chat] Dimension test_world_01 is not staged. Use /wdl load test_world_01 first."),
                game.run("/wdl mount test_world_01"));
        // These refusals run before anything is loaded, so none of them changes state, and /wdl
        // loaded still reports nothing.
        assertEquals(List.of("[chat] Dimension test_world_01 is not loaded."), game.run("/wdl unload test_world_01"));
        assertEquals(List.of("[chat] No dimensions are loaded, staged or queued."), game.run("/wdl loaded"));
        // After mounting, the same commands take their "already loaded" branches.
        mount();
        assertEquals(List.of("[chat] Dimension test_world_01 is already loaded."), game.run("/wdl load test_world_01"));
        assertEquals(List.of("[chat] Dimension test_world_01 is already loaded."), game.run("/wdl mount test_world_01"));
        // With default config the dimension is resident with reason MANUAL_CONFIG, so unload is
        // refused and the level stays in the world map, as the next line checks.
        assertEquals(List.of("[chat] Dimension test_world_01 stays loaded for resident reset compatibility: MANUAL_CONFIG"),
                game.run("/wdl unload test_world_01"));
        assertNotNull(server().forgeGetWorldMap().get(KEY));
    }

    @Test
    void tpMovesThePlayerToTheLevelDatSpawnAndRefusesOtherwise() throws Exception {
        scene("", WORLD + "[[dimensions]]\nid = \"no_folder\"\n");
        assertEquals(List.of("[chat] Dimension no_folder is not ready (MISSING_FOLDER)."), game.run("/wdl tp no_folder"));
        assertEquals(List.of("[chat] Dimension test_world_01 is not mounted. Use /wdl load test_world_01, then /wdl mount test_world_01."),
                game.run("/wdl tp test_world_01"));
        // Console output goes to game.out, so the index taken here cuts off only the lines this
        // console command adds.
        int from = game.out.size();
        // Runs tp from the server's own command source rather than the player, which reaches the
        // player-only refusal. The "not ready" and "not mounted" checks above come before that.
        server().getCommands().performPrefixedCommand(server().m_129893_(), "wdl tp test_world_01");
        assertEquals(List.of("[console] Only a player can use this command."), game.out.subList(from, game.out.size()));
        mount();
        // Spawn 10, 70, -5 from level.dat becomes 10.50, 70.10, -4.50: x and z move to the block
        // centre and y is raised by 0.1.
        assertEquals(List.of("[chat] Teleported to test_world_01 (wdl:test_world_01) at 10.50, 70.10, -4.50."),
                game.run("/wdl tp test_world_01"));
        var player = game.launcher().player();
        assertEquals(KEY, player.m_284548_().m_46472_());
        // The player's three coordinates must equal exactly the teleport target printed above.
        assertEquals(List.of(10.5, 70.1, -4.5), List.of(player.m_20185_(), player.m_20186_(), player.m_20189_()));
    }

    @Test
    void unloadSavesAndRemovesTheLevelOnlyWhenCleanupIsNotDeferred() throws Exception {
        // Turns off deferred cleanup, so unload is allowed to save and remove the level right away
        // instead of being refused as in loadMountAndUnloadRefusals.
        scene("[runtime]\ndefer_dimension_cleanup_until_restart = false\n", WORLD);
        mount();
        // Places a stone block in the mounted level with flags 3, so the unload has changed world
        // data to save.
        server().forgeGetWorldMap().get(KEY).m_7731_(new BlockPos(1, 64, 1), Blocks.STONE.m_49966_(), 3);
        // Unload is queued by the command and done on the next tick, which prints the second line.
        assertEquals(List.of("[chat] Dimension test_world_01 is queued to unload.", "[chat] Dimension test_world_01 is unloaded."),
                game.run("/wdl unload test_world_01", "tick 1"));
        assertNull(server().forgeGetWorldMap().get(KEY));
        // The saved data must end up in the staged folder's region directory.
        assertTrue(Files.isRegularFile(game.path("saves/world/dimensions/wdl/test_world_01/region/standin-blocks.dat")));
        assertEquals(List.of("[chat] Dimension test_world_01 is not loaded."), game.run("/wdl unload test_world_01"));
    }

    @Test
    void anchorsListsTheAnchorSetWithTheDimensionalAnchor() throws Exception {
        scene("", WORLD);
        mount();
        assertEquals(List.of("[chat] No anchors are set."), game.run("/wdl anchors"));
        // Moves the player inside the mounted dimension, so the anchor records 12, 71, 3 there.
        game.run("/wdl tp test_world_01", "move 12 71 3");
        // Puts a dimensional anchor in hotbar slot 0, which the select and use steps then
        // activate.
        game.launcher().player().m_150109_().m_6836_(0, new ItemStack(ModItems.DIMENSIONAL_ANCHOR.get()));
        assertEquals(List.of("[actionbar] Anchor set for test_world_01."), game.run("select 0", "use"));
        // Anchors are listed with two decimals for position and one for yaw and pitch.
        assertEquals(List.of("[chat] test_world_01: 12.00, 71.00, 3.00 (yaw 0.0, pitch 0.0)"), game.run("/wdl anchors"));
    }

    /**
     * Adds a gate bound to test_world_01 to gates.toml, then writes a pending delete of that
     * dimension against the config revision computed from the current files and naming that gate.
     * The gate is added first so the revision covers it. A failed write fails the test with the
     * store's reason.
     */
    private WdlPendingDimensionDeleteStore.PendingPlan plan() {
        game.file(GATES, game.read(GATES) + "[[gates]]\nid = \"test_world_01_gate\"\ndimensions = [\"test_world_01\"]\n");
        var result = WdlPendingDimensionDeleteStore.writeNew(server(), "test_world_01",
                WdlConfigRevision.computeCurrent().orElseThrow(), List.of("test_world_01_gate"));
        assertTrue(result.success(), result.reason());
        return result.plan();
    }

    @Test
    void pendingDeleteStatusAndCancel() throws Exception {
        scene("", WORLD);
        assertEquals(List.of("[chat] There is no pending delete."), game.run("/wdl pending-delete status"));
        var plan = plan();
        // Status shows the plan id, the gate count and the first 12 characters of the base
        // revision. The gates follow on a second line.
        assertEquals(List.of("[chat] Pending delete " + plan.planId() + ": dimension test_world_01, 1 gates, revision "
                + plan.baseRevision().substring(0, 12) + ", status PENDING, reason: none", "[chat] Gates to remove: test_world_01_gate"),
                game.run("/wdl pending-delete status"));
        Path journal = WdlAdminConfigTransactionJournalFile.journalPath();
        Files.createDirectories(journal.getParent());
        // Any file at the journal path counts as a transaction in progress, so one byte is enough
        // to block cancel.
        Files.writeString(journal, "x");
        assertEquals(List.of("[chat] A config transaction is in progress; the pending delete cannot be cancelled now."),
                game.run("/wdl pending-delete cancel"));
        Files.delete(journal);
        // With the journal gone, cancel succeeds and removes the plan record, so a second cancel
        // finds nothing.
        assertEquals(List.of("[chat] Cancelled pending delete " + plan.planId() + " of dimension test_world_01."),
                game.run("/wdl pending-delete cancel"));
        assertFalse(WdlPendingDimensionDeleteStore.exists(server()));
        assertEquals(List.of("[chat] There is no pending delete."), game.run("/wdl pending-delete cancel"));
        // Writes a plan file the store cannot read. Both status and cancel then give the same
        // unreadable message instead of the "no pending delete" line.
        Files.writeString(WdlPendingDimensionDeleteStore.planPath(server()), "schemaVersion=2\n");
        assertEquals(List.of("[chat] The pending delete record cannot be read.", "[chat] The pending delete record cannot be read."),
                game.run("/wdl pending-delete status", "/wdl pending-delete cancel"));
    }

    @Test
    void deferredDeleteRunsAtTheNextStart() throws Exception {
        scene("", WORLD);
        plan();
        // The pending plan runs during this restart: the dimension entry and its gate are removed
        // from the config while the default overworld gate stays.
        game.restart();
        assertFalse(game.read(DIMS).contains("\nid = \"test_world_01\""));
        assertFalse(game.read(GATES).contains("\nid = \"test_world_01_gate\""));
        assertTrue(game.read(GATES).contains("\nid = \"overworld_gate_default\""));
        // A transaction receipt is left behind, and the plan record itself is gone.
        assertTrue(Files.isRegularFile(WdlAdminConfigTransactionJournalFile.receiptPath()));
        assertFalse(WdlPendingDimensionDeleteStore.exists(server()));
        assertEquals(List.of("[chat] No dimensions in the catalog."), game.run("/wdl list"));
    }

    @Test
    void playerBelowPermissionLevelTwoGetsNoWdl() {
        game = TestGame.fresh().start();
        // The same command is tried at level 1 and then level 2 on the same player, so the only
        // difference between the two replies is the permission level.
        game.launcher().player().permissionLevel = 1;
        // Below level 2 the wdl root is not available, so the generic parse error comes back
        // instead of any wdl message.
        assertEquals(List.of("[chat] Unknown or incomplete command at position 0: <--[HERE]"), game.run("/wdl list"));
        game.launcher().player().permissionLevel = 2;
        assertEquals(List.of("[chat] No dimensions in the catalog."), game.run("/wdl list"));
    }
}
