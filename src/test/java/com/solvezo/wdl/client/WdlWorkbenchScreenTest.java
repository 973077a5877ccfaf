/*
 * Drives the Workbench screen end to end through launcher commands: clicks, key codes and typed
 * text go in, and the screen command prints each visible text at its position, which the tests
 * match as strings. The tests cover who may open the bench, list paging and sync state, adding and
 * editing dimensions and gates page by page, and rule and common saves that need confirmation.
 * They also cover deletes with expiring tokens and server refusals, checking the TOML after each
 * save and that refused saves leave the files unchanged.
 */
package com.solvezo.wdl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The workbench screen driven by clicks at the positions `screen` prints (buttons [x], edit boxes {x}). */
class WdlWorkbenchScreenTest {
    static final String DIMS = "config/solvezo/dimensions.toml";
    static final String GATES = "config/solvezo/gates.toml";
    static final String COMMON = "config/solvezo/common.toml";
    /**
     * Dimension with only an id, so every other key an edit writes lands after this line.
     */
    static final String ALPHA = "[[dimensions]]\nid = \"alpha\"\n";
    /**
     * The add and edit flows step through editor pages by count, so the page order decides which
     * field each later click hits.
     */
    static final String NEXT_PAGE = "click 60 52";
    /**
     * Used on every editor page; the flows below click it from whichever page they are on.
     */
    static final String SAVE = "click 300 52";
    private TestGame game;

    /** Starts a game with the workbench at 2 64 2 and opens it. */
    private void open(TestGame fresh) {
        game = fresh.start();
        game.run("/setblock 2 64 2 solvezo:wdl_workbench", "use 2 64 2");
    }

    private String screen(String... lines) {
        game.run(lines);
        // Joined with newlines so one contains check can match several items; an empty result
        // means no screen is open.
        return String.join("\n", game.run("screen"));
    }

    /** Clicks an edit box, moves to its end and erases n characters before typing. */
    private static String[] retype(int x, int y, int erase, String text) {
        // Size is erase plus three: the click, the move to the end, the erases and the typed text.
        // For example, retype(130, 127, 2, "90") yields four lines before the text, then type 90.
        String[] lines = new String[erase + 3];
        lines[0] = "click " + x + " " + y;
        lines[1] = "key 269";
        for (int i = 0; i < erase; i++) lines[i + 2] = "key 259";
        lines[erase + 2] = "type " + text;
        return lines;
    }

    @AfterEach
    void stop() {
        // Stops through launcher input; game stays null if the test never reached open.
        if (game != null) game.run("stop");
    }

    @Test
    void creativeOperatorOpensWorkbenchOthersAreRefusedAndLeavingReachCloses() {
        open(TestGame.fresh());
        // Creative with the default permission opens the bench.
        assertTrue(screen().contains("16,19: Dimension Management"));
        // Walking out of reach closes it within one tick.
        assertEquals("", screen("move 20 64 20", "tick 1"));
        game.run("move 0.5 64 0.5", "/gamemode survival");
        assertEquals(List.of("[actionbar] You are not allowed to use the WDL Workbench.", ""), game.run("use 2 64 2", "screen"));
        game.run("/gamemode creative");
        // The level is set directly on the player; creative at level 1 is refused like survival.
        game.launcher().player().permissionLevel = 1;
        assertEquals(List.of("[actionbar] You are not allowed to use the WDL Workbench.", ""), game.run("use 2 64 2", "screen"));
        game.launcher().player().permissionLevel = 2;
        assertTrue(screen("use 2 64 2").contains("[Add]"));
        // Switching to survival closes the open screen at the next tick.
        assertEquals("", screen("/gamemode survival", "tick 1"));
    }

    @Test
    void listsPageRefreshShowSyncStateAndRowsOpenDetail() {
        StringBuilder dims = new StringBuilder();
        // Builds 18 ids, dim_00 to dim_17; the zero padding keeps them in number order.
        for (int i = 0; i < 18; i++) dims.append("[[dimensions]]\nid = \"dim_").append(i < 10 ? "0" : "").append(i).append("\"\n");
        open(TestGame.fresh().file(DIMS, dims.toString()));
        String first = screen();
        assertTrue(first.contains("16,31: In sync | Page 1/2 | 18 entries"), first);
        // Rows start at y 69 and are 9 apart, so the sixteenth row, dim_15, sits at 69 + 15 × 9 =
        // 204; no source folders exist, hence Missing folder.
        assertTrue(first.contains("20,204: dim_15 [On] Missing folder (COMMON)"), first);
        String second = screen("click 360 225");
        // Page 2 holds the last two rows: dim_16 at 69 and dim_17 at 78.
        assertTrue(second.contains("Page 2/2") && second.contains("20,78: dim_17 [On]") && !second.contains("dim_15"), second);
        // The first row on page 2 is dim_16.
        String detail = screen("click 40 70");
        assertTrue(detail.contains("110,82: dim_16") && detail.contains("110,160: 30 s") && detail.contains("[Edit]"), detail);
        // A hand edit adds a nineteenth dimension.
        game.file(DIMS, dims + "[[dimensions]]\nid = \"dim_18\"\n");
        String changed = screen("click 200 225");
        // The refresh reports the disk change while the list still counts the 18 entries it last
        // synced.
        assertTrue(changed.contains("16,31: Config changed on disk | Page 2/2 | 18 entries"), changed);
        String gates = screen("click 100 52");
        // The gates tab lists the default gate that start generated.
        assertTrue(gates.contains("20,69: Overworld Gate [On] LIST, 1 destinations"), gates);
        String gate = screen("click 40 70");
        assertTrue(gate.contains("110,82: overworld_gate_default") && gate.contains("110,160: Permanent"), gate);
        String back = screen("click 40 225");
        assertTrue(back.contains("20,69: Overworld Gate") && !back.contains("[Add]"), back);
    }

    @Test
    void addDimensionThroughEveryPageWithFolderChooserWritesDimensionsToml() {
        open(TestGame.fresh().world("Sky Islands", 0, 70, 0));
        // Add, then the folder chooser button on the first editor page.
        String chooser = screen("click 260 52", "click 360 76");
        assertTrue(chooser.contains("16,68: Choose Source Folder") && chooser.contains("20,96: Sky Islands"), chooser);
        // After the folder is chosen, the first field holds Sky Islands and the id field the
        // derived sky_islands.
        String general = screen("click 40 98", "click 300 198", "click 130 117", "type Sky", "click 160 161");
        assertTrue(general.contains("124,73: {Sky Islands}") && general.contains("124,95: {sky_islands}")
                && general.contains("[UNCOMMON]"), general);
        // The steps below rely on the page layout. The expected TOML at the end checks fallback_y
        // 90, fixed_time 6000, PEACEFUL difficulty, a 30-minute limit and reset_on_empty.
        game.run(NEXT_PAGE, "click 160 109", NEXT_PAGE);
        // Erasing two characters of the prefilled 80 and typing 90 gives fallback_y = 90.
        game.run(retype(130, 127, 2, "90"));
        game.run(NEXT_PAGE, NEXT_PAGE, "click 130 117", "type 6000", "click 160 147", NEXT_PAGE, "click 160 87", "click 160 117");
        // One erase and typing 30 gives minutes = 30.
        game.run(retype(130, 147, 1, "30"));
        String detail = screen(SAVE);
        assertTrue(detail.contains("110,69: Sky") && detail.contains("110,82: sky_islands") && detail.contains("110,121: Ready")
                && detail.contains("110,147: On"), detail);
        String toml = game.read(DIMS);
        // The new block follows a blank line and keeps the folder name with its space.
        assertTrue(toml.contains("\n[[dimensions]]\nid = \"sky_islands\"\ndisplay_name = \"Sky\"\nenabled = true\n"
                + "folder = \"Sky Islands\"\nrarity = \"UNCOMMON\"\n"), toml);
        for (String line : new String[] {"fallback_y = 90\n", "fixed_time = 6000\n", "difficulty = \"PEACEFUL\"\n",
                "[dimensions.time_limit]\nminutes = 30\n", "reset_on_empty = true\n"}) {
            assertTrue(toml.contains(line), line);
        }
    }

    @Test
    void editDimensionSavesWhileBadDuplicateAndStaleSavesWriteNothing() {
        open(TestGame.fresh().world("alpha", 0, 70, 0).file(DIMS, ALPHA));
        // Opens alpha's detail, then its Edit button.
        game.run("click 40 70", "click 250 52");
        // Five erases clear the five-character prefilled name before Alpha Prime is typed.
        game.run(retype(130, 117, 5, "Alpha Prime"));
        assertTrue(screen(SAVE).contains("110,69: Alpha Prime"));
        String edited = game.read(DIMS);
        // ALPHA stays first, and display_name and the editor's other keys are appended after its
        // id line.
        assertTrue(edited.startsWith(ALPHA + "display_name = \"Alpha Prime\"\nenabled = true\n"), edited);

        // Typing alpha into the first field of a new dimension gives the id alpha, which already
        // exists.
        game.run("tick 20", "click 40 225", "click 260 52", "click 130 73", "type alpha");
        String add = screen();
        assertTrue(add.contains("124,95: {alpha}") && add.contains("[Save]"), add);
        // Four pages on, typing 30000 turns the button into [(Save)]; the two erases below leave
        // 300, after which the save goes ahead and is refused as a duplicate.
        assertTrue(screen(NEXT_PAGE, NEXT_PAGE, NEXT_PAGE, NEXT_PAGE, "click 130 117", "type 30000").contains("[(Save)]"));
        game.run("key 259", "key 259");
        assertTrue(screen(SAVE).contains("20,205: ID: duplicate"));
        // The refused save leaves the file exactly as the successful edit wrote it.
        assertEquals(edited, game.read(DIMS));

        game.run("tick 20", "click 360 52", "click 40 70", "click 250 52");
        // The file is rewritten after the editor opened, so the save carries an outdated revision.
        game.file(DIMS, ALPHA + "display_name = \"Edited By Hand\"\n");
        // Eleven erases clear Alpha Prime, which has 11 characters.
        game.run(retype(130, 117, 11, "Mine"));
        assertTrue(screen(SAVE).contains("20,205: The config changed on disk; refresh before saving."));
        assertEquals(ALPHA + "display_name = \"Edited By Hand\"\n", game.read(DIMS));
    }

    @Test
    void policyPagesSaveEntriesAndRiskyRuleNeedsConfirmation() {
        open(TestGame.fresh().world("alpha", 0, 70, 0).file(DIMS, ALPHA));
        game.run("click 40 70", "click 250 52", "tick 20");
        // Six page steps from the first editor page reach the inventory rules page.
        for (int i = 0; i < 6; i++) game.run(NEXT_PAGE, "tick 20");
        // Typing Diamond and adding it stores the id minecraft:diamond as entry 1.
        String inventory = screen("click 130 119", "type Diamond", "click 125 141");
        assertTrue(inventory.contains("84,49: Inventory Rules") && inventory.contains("24,158: 1. minecraft:diamond")
                && inventory.contains("Unsaved rule changes"), inventory);
        assertFalse(screen(SAVE).contains("Unsaved rule changes"));
        // A new import table is appended with the default BLACKLIST mode and the one entry.
        assertEquals(ALPHA + "\n[dimensions.inventory.import]\nmode = \"BLACKLIST\"\nitems = [\"minecraft:diamond\"]\n", game.read(DIMS));
        game.run("tick 20", NEXT_PAGE, "tick 20", "click 160 75", "tick 20", "click 160 97");
        String confirm = screen(SAVE);
        // The whitelist with no entries is not written until confirmed.
        assertTrue(confirm.contains("[(WHITELIST)]") && confirm.contains("20,205: Saving this rule list needs confirmation."), confirm);
        assertFalse(game.read(DIMS).contains("travel"));
        // Confirming appends a travel export table with an empty dimensions list.
        game.run("click 100 178");
        assertTrue(game.read(DIMS).endsWith("\n[dimensions.travel.export]\nmode = \"WHITELIST\"\ndimensions = []\n"), game.read(DIMS));
    }

    @Test
    void commonSettingsOverrideAndSaveWithConfirmationShowImpact() throws Exception {
        open(TestGame.fresh());
        String general = screen("click 180 52");
        // The default gate open time box shows 10.
        assertTrue(general.contains("16,19: Common Settings - General") && general.contains("186,115: {(10)}"), general);
        game.run("click 125 75", "click 280 75", "click 125 115");
        // Two erases clear 10 before 20 is typed.
        game.run(retype(190, 115, 2, "20"));
        String confirm = screen("click 250 52");
        assertTrue(confirm.contains("16,31: This change needs confirmation.") && confirm.contains("[Confirm]"), confirm);
        // The first save only asks; strict_validation is not yet written and no .tmp.toml file is
        // left in the config folder.
        assertFalse(game.read(COMMON).contains("strict_validation = false"));
        try (var files = java.nio.file.Files.list(game.path("config/solvezo"))) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".tmp.toml")));
        }
        // The second click confirms, and both keys follow [general].
        assertTrue(screen("click 250 52").contains("16,31: Saved (impact flags: 9)"));
        assertTrue(game.read(COMMON).contains("[general]\nstrict_validation = false\ndefault_gate_open_time_seconds = 20\n"),
                game.read(COMMON));
        String paths = screen("tick 20", "click 360 225");
        assertTrue(paths.contains("Common Settings - Paths & Items") && paths.contains("{(WDL_custom_dimensions)}"), paths);
    }

    @Test
    void addGateWithChosenDestinationFrameIgniterAndCostWritesGatesToml() {
        open(TestGame.fresh().world("alpha", 0, 70, 0).file(DIMS, ALPHA));
        // Gates tab, Add, then the destination chooser.
        String chooser = screen("click 100 52", "click 260 52", "click 360 102");
        assertTrue(chooser.contains("16,68: Choose Dimension") && chooser.contains("20,107: alpha | alpha | Ready"), chooser);
        String destinations = screen("click 40 109", "click 300 198", "click 125 121");
        // Choosing alpha makes it destination 1 of at most 128.
        assertTrue(destinations.contains("20,143: Destinations: 1/128") && destinations.contains("24,155: 1. alpha"), destinations);
        String general = screen(NEXT_PAGE, "click 130 117", "type Alpha Gate");
        assertTrue(general.contains("16,19: Editor") && general.contains("20,95: ID") && general.contains("20,117: Display Name")
                && general.contains("124,95: {alpha_gate}"), general);
        game.run(NEXT_PAGE);
        // Eight erases remove obsidian from the prefilled minecraft:obsidian, so typing
        // crying_obsidian gives corner_block = minecraft:crying_obsidian.
        game.run(retype(130, 97, 8, "crying_obsidian"));
        game.run(NEXT_PAGE, "click 130 97", "click 160 159", NEXT_PAGE);
        // Three erases trim the prefilled item so that typing diamond yields minecraft:diamond.
        game.run(retype(130, 97, 3, "diamond"));
        game.run(retype(130, 121, 1, "2"));
        assertTrue(screen("click 128 143").contains("24,162: 1. ITEM minecraft:diamond / FIXED 2"));
        // The second cost row switches to RANGE; its min and max boxes then get 1 and 3.
        game.run("click 300 75");
        game.run(retype(250, 121, 1, "1"));
        game.run(retype(350, 121, 1, "3"));
        assertTrue(screen("click 128 143").contains("24,172: 2. ITEM minecraft:diamond / RANGE 1-3"));
        String detail = screen(SAVE);
        assertTrue(detail.contains("110,82: alpha_gate") && detail.contains("110,121: minecraft:crying_obsidian")
                && detail.contains("110,160: Permanent") && detail.contains("110,186: 2"), detail);
        String toml = game.read(GATES);
        assertTrue(toml.contains("[[gates]]\nid = \"alpha_gate\"\ndisplay_name = \"Alpha Gate\"\nenabled = true\n"
                + "frame_block = \"minecraft:obsidian\"\ncorner_block = \"minecraft:crying_obsidian\"\n"), toml);
        // The igniter picked on the earlier page lands in allowed_igniters, and open_time_seconds
        // -1 shows in the detail as Permanent.
        assertTrue(toml.contains("dimensions = [\"alpha\"]\nallowed_igniters = [\"solvezo:basic_dimension_igniter\"]\n"
                + "open_time_seconds = -1\n"), toml);
        assertTrue(toml.endsWith("amount_mode = \"FIXED\"\namount = 2\n\n[[gates.costs]]\ntype = \"ITEM\"\n"
                + "item = \"minecraft:diamond\"\namount_mode = \"RANGE\"\nmin = 1\nmax = 3\n"), toml);
    }

    /** Dimension alpha with gate g1 (obsidian frame) to it, and the default overworld gate; g1 lit, not yet open. */
    private void litGate() {
        // g1 has only an id and a destination, while the default gate has its own stone brick
        // frame and emerald corners.
        open(TestGame.fresh().world("alpha", 0, 70, 0).file(DIMS, ALPHA).file(GATES, "[[gates]]\nid = \"g1\"\n"
                + "dimensions = [\"alpha\"]\n\n[[gates]]\nid = \"overworld_gate_default\"\ndimensions = [\"minecraft:overworld\"]\n"
                + "frame_block = \"minecraft:stone_bricks\"\ncorner_block = \"minecraft:emerald_block\"\nopen_time_seconds = -1\n"));
        // Obsidian from x 10 to 13 and y 64 to 68 at z 5 is hollowed to a 2 by 3 opening, then lit
        // at a corner with the creative igniter.
        game.run("/fill 10 64 5 13 68 5 minecraft:obsidian", "/fill 11 65 5 12 67 5 minecraft:air",
                "/give @s solvezo:creative_dimension_igniter", "use 10 64 5");
        // Switches the open Workbench to its gates tab.
        game.run("click 100 52");
    }

    private boolean portalOpen() {
        // Open once the opening's lower corner at 11 65 5 holds a portal block.
        return game.launcher().server().m_129783_().m_8055_(new BlockPos(11, 65, 5)).m_60734_() == ModBlocks.DIMENSION_PORTAL.get();
    }

    @Test
    void editGateSavesAndAskForConfirmationWhenOpenGatesWouldChange() {
        litGate();
        // The portal only appears some ticks after lighting, so this waits up to 1000 ticks.
        assertTrue(game.tickUntil(this::portalOpen));
        game.run("click 40 70", "click 250 52", NEXT_PAGE);
        // Two erases clear the two-character prefilled name before First is typed.
        game.run(retype(130, 117, 2, "First"));
        assertTrue(screen().contains("20,205: 1 active gates use this definition."));
        String saved = screen(SAVE);
        assertTrue(saved.contains("110,69: First"), saved);
        // display_name is appended after g1's existing keys.
        assertTrue(game.read(GATES).startsWith("[[gates]]\nid = \"g1\"\ndimensions = [\"alpha\"]\ndisplay_name = \"First\"\n"),
                game.read(GATES));
        // Turning the gate off and saving would change the open portal, so the save stops for
        // confirmation.
        String confirm = screen("tick 20", "click 250 52", NEXT_PAGE, "click 160 139", SAVE);
        assertTrue(confirm.contains("24,158: 1 open gates will be closed or changed.")
                && confirm.contains("20,205: This change affects open gates and needs confirmation."), confirm);
        assertFalse(game.read(GATES).contains("enabled"));
        assertTrue(screen("click 100 178").contains("110,95: Off"));
        // Confirming writes enabled = false right after display_name.
        assertTrue(game.read(GATES).contains("display_name = \"First\"\nenabled = false\n"), game.read(GATES));
    }

    @Test
    void gateDeleteTakesTokenAndIsRefusedWhileGateActivatesOrIsOpen() {
        litGate();
        String pending = screen("click 40 70", "click 285 52");
        // Delete is refused while g1 is still activating.
        assertTrue(pending.contains("20,78: It is in use at runtime.") && pending.contains("20,90: Gate g1 is activating (1)."), pending);
        assertTrue(game.tickUntil(this::portalOpen));
        String open = screen("click 40 225", "click 40 70", "click 285 52");
        // It is also refused once the portal is open.
        assertTrue(open.contains("20,90: Gate g1 is open (1)."), open);
        String confirm = screen("tick 20", "click 40 225", "click 40 79", "click 285 52");
        // The default gate, the second row at y 79, is not in use, so its delete asks for
        // confirmation.
        assertTrue(confirm.contains("20,78: Delete overworld_gate_default?") && confirm.contains("[Confirm Delete]"), confirm);
        // Waiting 601 ticks outlasts the confirmation, so the delete is refused and the gate
        // stays.
        assertTrue(screen("tick 601", "click 303 225").contains("The confirmation expired."));
        assertTrue(game.read(GATES).contains("overworld_gate_default"));
        game.run("tick 20", "click 40 225", "click 40 79", "click 285 52");
        String list = screen("click 303 225");
        assertTrue(list.contains("16,31: In sync | Page 1/1 | 1 entries") && !list.contains("Overworld"), list);
        // Only g1's block remains, and the blank line before the removed block is gone too.
        assertEquals("[[gates]]\nid = \"g1\"\ndimensions = [\"alpha\"]\n", game.read(GATES));
        assertTrue(screen("click 40 225").contains("20,69: g1"));
    }

    @Test
    void serverErrorsShowOnScreen() {
        open(TestGame.fresh());
        // Eight refresh clicks with no ticks between them trip the request limit.
        for (int i = 0; i < 8; i++) game.run("click 200 225");
        assertTrue(screen().contains("20,69: Too many requests; wait a moment."));
        game.file(DIMS, ALPHA);
        // A hand edit makes the Add request stale.
        assertTrue(screen("tick 20", "click 260 52").contains("20,69: The config changed on disk; refresh."));
        assertTrue(screen("tick 20", "click 200 225").contains("16,31: Config changed on disk | Page 1/1 | 0 entries"));
        game.launcher().player().permissionLevel = 0;
        // With permission level 0 the refresh leaves nothing on screen.
        assertEquals("", screen("click 200 225"));
    }
}
