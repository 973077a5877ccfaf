/*
 * Checks the runtime reset of dimension alpha, which resets one second after being used and left
 * empty. Each test enters alpha with /wdl load, mount and tp, and leaves it with a return scroll.
 * It then follows the reset in three places: the generation folders under
 * saves/world/dimensions/wdl/alpha, the phase in the reset journal, and the phase and generation
 * held by the server. Depending on the [runtime] options, the reset runs live, waits for a
 * restart, or rotates a gate into a new folder, and startup cleanup later removes retired folders.
 */
package com.solvezo.wdl.world.runtime.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.saved.GateSavedData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RuntimeResetTest {
    /**
     * journalPhase reads the phase= value from this file, and stopMidReset reads the operationId=
     * value.
     */
    static final String JOURNAL = "saves/world/data/solvezo-reset-journal/alpha.journal";
    /**
     * The single chat line that tp into alpha returns while a reset blocks entry.
     */
    static final String REFUSED = "[chat] Entry to dimension alpha is blocked by a timed session or a runtime reset.";
    TestGame g;

    /** alpha resets 1 s after it was used and left; the lines go under common.toml [runtime]. */
    TestGame game(String runtime) {
        // The home gate uses stone_bricks frames back to the overworld, and both gates use
        // open_time_seconds = -1.
        return g = TestGame.fresh()
                .file("config/solvezo/common.toml", "[general]\nstrict_validation = false\n[runtime]\n" + runtime)
                .file("config/solvezo/dimensions.toml",
                        "[[dimensions]]\nid = \"alpha\"\n[dimensions.runtime]\nreset_on_empty = true\nreset_delay_seconds = 1\n")
                .file("config/solvezo/gates.toml", "[[gates]]\nid = \"g\"\ndimensions = [\"alpha\"]\nopen_time_seconds = -1\n"
                        + "[[gates]]\nid = \"home\"\nframe_block = \"minecraft:stone_bricks\"\ndimensions = [\"minecraft:overworld\"]\n"
                        + "open_time_seconds = -1\n")
                .world("alpha", 5, 70, 5).start();
    }

    @AfterEach
    void stop() {
        g.launcher().stop();
    }

    /** Ticks (letting the background copy run) until the condition holds. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Allows at most 300 rounds of a 10 ms sleep plus one tick, about 3 s of wall time, before
        // the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            g.run("tick 1");
        }
        assertTrue(done.getAsBoolean());
    }

    /** /wdl load, mount and tp; returns the tp reply. */
    String enter() throws InterruptedException {
        int from = g.out.size();
        g.run("/wdl load alpha");
        // Searches only the lines after from, so a staged reply from an earlier load cannot
        // satisfy the wait.
        await(() -> g.out.stream().skip(from).anyMatch(l -> l.contains("staged. Use")));
        List<String> out = g.run("/wdl mount alpha", "tick 1", "/wdl tp alpha");
        // Only the last reply, the tp line, is returned.
        return out.get(out.size() - 1);
    }

    void useAndLeave() {
        // Waits two ticks inside before the return scroll in slot 0 takes the player out.
        g.run("tick 2", "/give Dev solvezo:return_scroll", "select 0", "use");
    }

    List<String> generations() throws Exception {
        // Lists folder names sorted by name, so get(0) and get(1) pick by that order; the
        // quarantine folder also shows up here.
        try (Stream<java.nio.file.Path> s = Files.list(g.path("saves/world/dimensions/wdl/alpha"))) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    String journalPhase() {
        // Keeps only the word after phase= in the journal, or "none" when there is no journal, for
        // example before any reset starts.
        return Files.exists(g.path(JOURNAL)) ? g.read(JOURNAL).replaceAll("(?s).*phase=(\\w+).*", "$1") : "none";
    }

    String phase() {
        return RuntimeLifecycleSavedData.get(g.launcher().server()).state("alpha").phase().name();
    }

    long generation() {
        // Reads 0 before any reset and 1 after one.
        return RuntimeResetManager.currentGeneration(g.launcher().server(), "alpha");
    }

    String level() {
        return g.launcher().player().m_284548_().m_46472_().m_135782_().toString();
    }

    /** Enters alpha, leaves it and lets the resident reset become restart-deferred; returns the first generation. */
    String deferResident() throws Exception {
        assertTrue(enter().startsWith("[chat] Teleported to alpha"));
        String first = generations().get(0);
        useAndLeave();
        // 30 ticks is 1.5 s at 20 ticks a second, which is past the 1 s reset delay.
        g.run("tick 30");
        assertEquals(List.of(REFUSED), g.run("/wdl tp alpha"));
        return first;
    }

    /** Builds an obsidian frame at x 10..13, y 64..68, z 10 and lights it with a basic igniter. */
    List<String> lightGate() {
        return g.run("/fill 10 64 10 13 68 10 minecraft:obsidian", "/fill 11 65 10 12 67 10 minecraft:air",
                "/give Dev solvezo:basic_dimension_igniter", "select 1", "use 10 64 10");
    }

    /** One generation folder, not the first one, generation 1, and tp lands in it. */
    private void assertReplacedOnce(String first) throws Exception {
        String next = generations().get(0);
        assertEquals(1, generations().size());
        assertNotEquals(first, next);
        assertEquals(1, generation());
        // tp must land in the new folder's level, wdl:alpha/<next>.
        assertEquals("[chat] Teleported to alpha (wdl:alpha/" + next + ") at 5.50, 70.10, 5.50.", enter());
    }

    @Test
    void dynamicResetRestagesTheSourceUnderTheNextGeneration() throws Exception {
        // With cleanup not deferred, the reset runs while the server is up.
        game("defer_dimension_cleanup_until_restart = false\n");
        assertTrue(enter().startsWith("[chat] Teleported to alpha"));
        String first = generations().get(0);
        useAndLeave();
        // Waits until the phase has moved past IDLE and GRACE, so the refusal below is checked
        // while the reset is in progress.
        await(() -> !phase().equals("IDLE") && !phase().equals("GRACE"));
        assertEquals(List.of(REFUSED), g.run("/wdl tp alpha"));
        await(() -> journalPhase().equals("IDLE"));
        assertReplacedOnce(first);
    }

    @Test
    void residentResetWaitsForTheRestartAndThenRunsOffline() throws Exception {
        // With no [runtime] lines, the resident reset is deferred until restart, as deferResident
        // asserts.
        game("");
        String first = deferResident();
        // status names the blocker, while the folder list and generation stay unchanged until the
        // restart.
        assertTrue(g.run("/wdl status").toString().contains("blockers: {alpha=resident_restart_required}"));
        assertEquals(List.of(first), generations());
        assertEquals(0, generation());
        g.restart();
        await(() -> journalPhase().equals("IDLE"));
        assertReplacedOnce(first);
    }

    @Test
    void gateToARestartDeferredDimensionRotatesIntoANewLevel() throws Exception {
        game("");
        String first = deferResident();
        // Lighting a gate to the deferred alpha prepares a new level at once instead of waiting
        // for a restart.
        assertTrue(lightGate().contains("[actionbar] Preparing destination alpha..."));
        await(() -> g.out.contains("[title] Gate Opened"));
        g.run("move 11 65 10", "tick 1");
        // The new folder is second in name order after the first.
        String next = generations().get(1);
        assertEquals(List.of(first, next), generations());
        assertEquals("wdl:alpha/" + next, level());
        assertEquals(1, generation());
        // The old level is reported as retired, still live, with no players.
        assertTrue(g.run("/wdl loaded").contains("[chat] Retired: wdl:alpha/" + first + ", live: true, players: 0, forced chunks: false"));
        assertTrue(g.read("saves/world/data/solvezo-rotation-receipt/alpha.receipt").contains("COMMITTED"));
        // A gate lit in the new level and the way back through g outlive restarts: the old copy was retired once.
        g.run("/fill 20 70 20 23 74 20 minecraft:stone_bricks", "/fill 21 71 20 22 73 20 minecraft:air",
                "/give Dev solvezo:basic_dimension_igniter", "select 1", "use 20 70 20");
        // The gate lit in the new level brings the saved gate count to 2.
        await(() -> GateSavedData.get(g.launcher().server()).all().size() == 2);
        UUID player = g.launcher().player().m_20148_();
        assertEquals(1, GateTravelHistoryManager.getHistory(g.launcher().server(), player).size());
        // Two restarts in a row must leave both gates and the single history entry as they were.
        g.restart().run("tick 1");
        g.restart().run("tick 1");
        assertEquals(2, GateSavedData.get(g.launcher().server()).all().size());
        assertEquals(1, GateTravelHistoryManager.getHistory(g.launcher().server(), player).size());
        // A receipt left COMMIT_READY replays the retirement at the next start, on the old copy alone.
        String receipt = "saves/world/data/solvezo-rotation-receipt/alpha.receipt";
        // Turns the receipt back to COMMIT_READY and restarts; the replay commits it again and
        // leaves the gate count at 2.
        g.file(receipt, g.read(receipt).replace("COMMITTED", "COMMIT_READY")).restart().run("tick 1");
        assertTrue(g.read(receipt).contains("COMMITTED"));
        assertEquals(2, GateSavedData.get(g.launcher().server()).all().size());
    }

    @Test
    void rotationNeedsRetiredGenerationHeadroom() throws Exception {
        // A limit of 0 leaves no room for a retired generation, so rotation is refused.
        game("resident_retired_generation_limit = 0\n");
        String first = deferResident();
        List<String> out = lightGate();
        out.addAll(g.run("tick 5"));
        assertTrue(out.contains("[actionbar] This dimension is resetting; try again later."), out.toString());
        assertEquals(List.of(first), generations());
        assertEquals(List.of(REFUSED), g.run("/wdl tp alpha"));
    }

    @Test
    void startupGcBacksUpThenRemovesTheRetiredGeneration() throws Exception {
        // With the backup option on, startup cleanup zips a retired folder before deleting it.
        game("resident_gc_backup = true\n");
        String first = deferResident();
        lightGate();
        await(() -> g.out.contains("[title] Gate Opened"));
        String next = generations().get(1);
        g.restart();
        g.run("tick 1");
        assertEquals(List.of(next), generations());
        try (ZipFile zip = new ZipFile(g.path("WDL_backups/resident_gc/world/latest.zip").toFile())) {
            // The zip must hold the old folder's .wdl-import-source marker and a manifest naming
            // the current level and the removed candidate.
            assertTrue(zip.getEntry("dimensions/wdl/alpha/" + first + "/.wdl-import-source") != null);
            String manifest = new String(zip.getInputStream(zip.getEntry("WDL_RESIDENT_GC_MANIFEST.txt")).readAllBytes());
            assertTrue(manifest.contains("current=alpha|wdl:alpha/" + next + "\n"), manifest);
            assertTrue(manifest.contains("candidate=alpha|timestamp|wdl:alpha/" + first + "|dimensions/wdl/alpha/" + first + "\n"), manifest);
        }
    }

    @Test
    void startupGcDeletesNothingItCannotBackUpOrProveOwned() throws Exception {
        game("resident_gc_backup = true\n");
        assertTrue(enter().startsWith("[chat] Teleported to alpha"));
        String current = generations().get(0);
        // Folder ...000000 carries the import marker; ...000001 has only a region file. A plain
        // file sits where the backup folder must go, so no backup can be made.
        g.file("saves/world/dimensions/wdl/alpha/20200101000000/.wdl-import-source", "old")
                .file("saves/world/dimensions/wdl/alpha/20200101000001/region/r.0.0.mca", "not ours")
                .file("WDL_backups/resident_gc/world", "a file where the backup folder goes");
        g.restart();
        g.run("tick 1");
        // With the backup blocked, no folder is removed.
        assertEquals(List.of("20200101000000", "20200101000001", current), generations());
        // After removing that file, the next restart deletes only the marked folder; ...000001
        // stays.
        Files.delete(g.path("WDL_backups/resident_gc/world"));
        g.restart();
        g.run("tick 1");
        assertEquals(List.of("20200101000001", current), generations());
    }

    /** Stops and starts the server right after a dynamic reset moved the old copy aside; returns that folder. */
    String stopMidReset() throws Exception {
        game("defer_dimension_cleanup_until_restart = false\n");
        enter();
        useAndLeave();
        // QUARANTINED means the old copy has been moved aside; the restart comes at exactly that
        // point.
        await(() -> journalPhase().equals("QUARANTINED"));
        g.restart();
        // The quarantine folder is named ".alpha.wdl-reset-old-" followed by the journal's
        // operationId.
        return ".alpha.wdl-reset-old-" + g.read(JOURNAL).replaceAll("(?s).*operationId=([-\\w]+).*", "$1");
    }

    @Test
    void journalLeftByAStopMidResetIsCarriedOnAtTheNextStart() throws Exception {
        String quarantine = stopMidReset();
        // Right after the restart only the quarantine folder exists; the resumed reset then leaves
        // one new folder.
        assertEquals(List.of(quarantine), generations());
        await(() -> journalPhase().equals("IDLE"));
        assertEquals(1, generations().size());
        assertNotEquals(quarantine, generations().get(0));
        assertEquals(1, generation());
    }

    @Test
    void unreadableJournalBlocksTheDimensionInsteadOfGuessing() throws Exception {
        String quarantine = stopMidReset();
        // HALFWAY is not a phase the journal should hold, and the server answers by blocking alpha
        // at FAILED_BLOCKED.
        g.file(JOURNAL, g.read(JOURNAL).replace("phase=QUARANTINED", "phase=HALFWAY"));
        g.run("tick 5");
        assertEquals("FAILED_BLOCKED", phase());
        assertEquals(List.of(quarantine), generations());
        assertEquals(List.of(REFUSED), g.run("/wdl tp alpha"));
    }

    @Test
    void graceNeedsAUseAndTheWholeDelayEmpty() throws Exception {
        game("defer_dimension_cleanup_until_restart = false\n");
        enter();
        // This first leave right after entering starts no reset, even after 40 ticks.
        g.run("/give Dev solvezo:return_scroll", "use", "tick 40");
        assertEquals("none", journalPhase());
        // The second visit is left and re-entered within 10 ticks (0.5 s), under the 1 s delay, so
        // no reset starts.
        g.run("/wdl tp alpha", "tick 2", "select 0", "use", "tick 10", "/wdl tp alpha", "tick 40");
        assertEquals("none", journalPhase());
        // Leaving and staying out for the whole delay finally lets the reset finish at generation
        // 1.
        g.run("use");
        await(() -> journalPhase().equals("IDLE"));
        assertEquals(1, generation());
    }
}
