/*
 * Checks that the Workbench admin services edit dimensions.toml, gates.toml and common settings in
 * place. A create appends a canonical block after the existing text. An update rewrites only the
 * changed lines and keeps comments, spacing and CRLF breaks. A delete removes only its block, and
 * only after a confirmation token. A document shape the editor cannot map is refused with
 * DOCUMENT_FIDELITY_UNSUPPORTED and the file is left as it was. Each test opens a real Workbench
 * next to the player, and each request carries a freshly computed revision, so consecutive calls
 * build on the file the previous call wrote.
 */
package com.solvezo.wdl.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteRequest;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteResult;
import com.solvezo.wdl.network.WorkbenchDimensionMutationRequest;
import com.solvezo.wdl.network.WorkbenchGateMutationRequest;
import com.solvezo.wdl.network.WorkbenchMutationResult;
import com.solvezo.wdl.network.WorkbenchPolicyMutationRequest;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WdlLosslessTomlEditTest {
    private static final String DIMS = "config/solvezo/dimensions.toml";
    private static final String GATES = "config/solvezo/gates.toml";
    /**
     * Gate with an inline comment on its id and one cost table; the delete test expects these
     * exact lines, cost table included, to vanish as one block.
     */
    private static final String ALPHA_GATE = """
            [[gates]]
            id = "alpha_gate"   # first
            display_name = "Alpha Gate"
            frame_block = "minecraft:obsidian"
            corner_block = "minecraft:crying_obsidian"
            dimensions = ["minecraft:overworld"]

            [[gates.costs]]
            type = "ITEM"
            item = "minecraft:emerald"
            amount_mode = "FIXED"
            amount = 1
            """;
    /**
     * Second gate without a display name; the pending-delete test points it at the blue dimension
     * so it is removed with that dimension.
     */
    private static final String BETA_GATE = """
            [[gates]]
            id = "beta_gate"
            frame_block = "minecraft:stone_bricks"
            corner_block = "minecraft:emerald_block"
            dimensions = ["minecraft:overworld"]
            open_time_seconds = 20
            """;
    /**
     * Dimension block with a leading comment, inline comments, an explicit weight and a trailing
     * comment, so a test can check that an update keeps every byte it does not change.
     */
    private static final String ALPHA = """
            # my worlds
            [[dimensions]]
            id = "alpha"   # first
            display_name = "Alpha"
            enabled = true
            folder = "alpha"
            rarity = "RARE"
            weight = 5 # explicit

            [dimensions.destination]
            prefer_anchor = true
            prefer_world_spawn = true
            fallback_x = 0
            fallback_y = 80
            fallback_z = 0
            fallback_yaw = 0.0
            fallback_pitch = 0.0

            [dimensions.respawn]
            mode = "INHERIT"

            [dimensions.environment]
            game_mode = "INHERIT"
            difficulty = "HARD"   # hard

            [dimensions.time_limit]
            minutes = 30
            exit_destination = "PREVIOUS"

            [dimensions.runtime]
            keep_loaded = false
            reset_on_empty = false
            reset_delay_seconds = 30

            [dimensions.bed]
            allow_bed_respawn = false

            [dimensions.return_scroll]
            enabled = true

            [dimensions.anchor]
            enabled = true

            # trailing
            """;

    /**
     * Expected text after updateAlpha. The display name changes in place, and the weight line goes
     * with its comment because hasWeight is false. The minutes line is dropped and an hours line
     * is appended at the end of the time_limit table, after exit_destination.
     */
    private static final String ALPHA_UPDATED = ALPHA.replace("\"Alpha\"", "\"Alpha Prime\"")
            .replace("weight = 5 # explicit\n", "")
            .replace("minutes = 30\nexit_destination = \"PREVIOUS\"\n", "exit_destination = \"PREVIOUS\"\nhours = 2\n");
    /**
     * Canonical block a create writes for gamma: managed tables in a fixed order, and no
     * time_limit table because the CREATE editor's default time limit is passed through unchanged.
     */
    private static final String GAMMA = """
            [[dimensions]]
            id = "gamma"
            display_name = "Gamma"
            enabled = true
            folder = "gamma"
            rarity = "EPIC"
            weight = 7

            [dimensions.destination]
            prefer_anchor = true
            prefer_world_spawn = true
            fallback_x = 0
            fallback_y = 80
            fallback_z = 0
            fallback_yaw = 0.0
            fallback_pitch = 0.0

            [dimensions.respawn]
            mode = "INHERIT"

            [dimensions.environment]
            game_mode = "INHERIT"
            difficulty = "INHERIT"

            [dimensions.runtime]
            keep_loaded = false
            reset_on_empty = true
            reset_delay_seconds = 45

            [dimensions.bed]
            allow_bed_respawn = false

            [dimensions.return_scroll]
            enabled = true

            [dimensions.anchor]
            enabled = true
            """;

    /**
     * Set by open; the launcher is stopped after each test so the next fresh() can clear the
     * shared folder.
     */
    private TestGame game;
    /**
     * Window id of the opened Workbench menu, read from the player after the use command; every
     * request names it.
     */
    private int container;

    @AfterEach
    void stop() {
        // Null when a test failed before open started the game.
        if (game != null) game.launcher().stop();
    }

    /** Starts the game, places a Workbench next to the player and opens it. */
    private void open(TestGame fresh) {
        game = fresh.start();
        // The admin services answer only for an open Workbench menu, so the block is placed next
        // to the player and used first.
        game.run("/setblock 2 64 0 solvezo:wdl_workbench", "use 2 64 0");
        container = player().f_36096_.f_38840_;
    }

    private ServerPlayer player() {
        return game.launcher().player();
    }

    private DimensionEditableDto dimension(AdminMutationOperation op, String target) {
        // Takes the DTO the screen's editor would show, so requests reuse the server's own
        // defaults for every field the test does not set.
        return WdlAdminDetailService.buildDimensionEditor(container, op, target).snapshot().dimension();
    }

    private AdminMutationResultCode createGamma() {
        DimensionEditableDto d = dimension(AdminMutationOperation.CREATE, "");
        // In the order used below: id, display name, enabled, folder, rarity, hasWeight, weight,
        // keepLoaded, resetOnEmpty, resetDelaySeconds. Here that is weight 7 with hasWeight true,
        // reset_on_empty true and a delay of 45, matching GAMMA.
        DimensionEditableDto dto = new DimensionEditableDto("gamma", "Gamma", true, "gamma", "EPIC", true, 7,
                false, true, 45, d.destination(), d.player(), d.environment(), d.timeLimit());
        return WdlAdminMutationService.mutate(player(), new WorkbenchDimensionMutationRequest(container, 0, revision(), "", dto)).resultCode();
    }

    /** Renames alpha, drops its weight and switches its time limit from minutes to hours. */
    private AdminMutationResultCode updateAlpha() {
        DimensionEditableDto d = dimension(AdminMutationOperation.UPDATE, "alpha");
        // hasWeight false with weight 0 removes the weight key; the time limit goes from 30
        // minutes to HOURS 2 with the same PREVIOUS exit.
        DimensionEditableDto dto = new DimensionEditableDto(d.id(), "Alpha Prime", d.enabled(), d.folder(), d.rarity(),
                false, 0, d.keepLoaded(), d.resetOnEmpty(), d.resetDelaySeconds(), d.destination(), d.player(),
                d.environment(), new DimensionTimeLimitEditableDto("HOURS", 2, "PREVIOUS"));
        // Target alpha names the block to change; creates pass an empty target instead.
        return WdlAdminMutationService.mutate(player(), new WorkbenchDimensionMutationRequest(container, 1, revision(), "alpha", dto)).resultCode();
    }

    private static String revision() {
        // Recomputed for each request from the files as they are now, so a request made after
        // another edit still matches the disk.
        return WdlConfigRevision.computeCurrent().orElseThrow();
    }

    @Test
    void dimensionCreateAppendsCanonicalBlock() {
        open(TestGame.fresh());
        String before = game.read(DIMS);
        assertEquals(AdminMutationResultCode.SUCCESS, createGamma());
        // The generated file stays as it was, followed by one blank line and the canonical block.
        assertEquals(before + "\n" + GAMMA, game.read(DIMS));
    }

    @Test
    void dimensionUpdateChangesOnlyItsLines() {
        open(TestGame.fresh().file(DIMS, ALPHA));
        assertEquals(AdminMutationResultCode.SUCCESS, updateAlpha());
        assertEquals(ALPHA_UPDATED, game.read(DIMS));
    }

    @Test
    void crlfLineBreaksAreKeptInEditedAndAddedLines() {
        // The fixture uses CRLF throughout, so changed lines, the new hours line and the appended
        // gamma block, blank separator included, must use CRLF too.
        open(TestGame.fresh().file(DIMS, ALPHA.replace("\n", "\r\n")));
        assertEquals(AdminMutationResultCode.SUCCESS, updateAlpha());
        // Runs after the update, so the gamma block follows ALPHA_UPDATED.
        assertEquals(AdminMutationResultCode.SUCCESS, createGamma());
        assertEquals((ALPHA_UPDATED + "\n" + GAMMA).replace("\n", "\r\n"), game.read(DIMS));
    }

    @Test
    void policyRuleSaveRewritesItsValuesOrAddsItsTable() {
        // Existing import rule with a comment on its header and a multi-line array carrying an
        // inline comment, inserted before the trailing comment.
        String rule = "\n[dimensions.inventory.import]  # keep\nmode = \"BLACKLIST\"\nitems = [\n    \"minecraft:tnt\", # boom\n]\n";
        String file = ALPHA.replace("\n# trailing", rule + "\n# trailing");
        open(TestGame.fresh().file(DIMS, file));
        // Rewrites the existing table. The mode changes in place, and the multi-line items array
        // is replaced by a one-line array, losing its inline comment. The header comment stays.
        assertEquals(AdminMutationResultCode.SUCCESS, savePolicy(AdminPolicyRule.INVENTORY_IMPORT, "WHITELIST", "minecraft:diamond"));
        // No travel export table exists, so a new one is added right after the import table's last
        // line and before the trailing comment.
        assertEquals(AdminMutationResultCode.SUCCESS, savePolicy(AdminPolicyRule.TRAVEL_EXPORT, "WHITELIST", "minecraft:overworld"));
        assertEquals(file.replace("\"BLACKLIST\"", "\"WHITELIST\"").replace("[\n    \"minecraft:tnt\", # boom\n]\n",
                "[\"minecraft:diamond\"]\n\n[dimensions.travel.export]\nmode = \"WHITELIST\"\ndimensions = [\"minecraft:overworld\"]\n"),
                game.read(DIMS));
    }

    private AdminMutationResultCode savePolicy(AdminPolicyRule rule, String mode, String entry) {
        return WdlAdminMutationService.mutatePolicy(player(), new WorkbenchPolicyMutationRequest(container, revision(), "alpha",
                rule.networkId(), false, new DimensionPolicyRuleEditableDto(mode, List.of(entry))), rule).resultCode();
    }

    @Test
    void gateCreateAppendsCanonicalBlockToDefaultFile() {
        open(TestGame.fresh());
        String before = game.read(GATES);
        // The CREATE editor supplies the default blocks and size limits, which the expected text
        // shows as obsidian, obsidian, 2, 3, 32 and 32.
        GateEditableDto d = WdlAdminGateDetailService.buildGateEditor(container, AdminMutationOperation.CREATE, "",
                game.launcher().server()).snapshot().gate();
        GateEditableDto dto = new GateEditableDto("nether_gate", "Nether Gate", true, d.frameBlock(), d.cornerBlock(),
                d.minInnerWidth(), d.minInnerHeight(), d.maxInnerWidth(), d.maxInnerHeight(), "LIST",
                List.of("minecraft:overworld"), List.of(), 10, 0,
                List.of(new GateCostEditableDto(-1, "XP_LEVEL", "", "RANGE", 0, 1, 3), new GateCostEditableDto(-1, "ITEM", "minecraft:diamond", "FIXED", 2, 2, 2)));
        WorkbenchMutationResult r = WdlAdminGateMutationService.mutate(player(),
                new WorkbenchGateMutationRequest(container, 0, revision(), "", dto, false));
        assertEquals(AdminMutationResultCode.SUCCESS, r.resultCode(), r.toString());
        assertEquals(before + "\n" + """
                [[gates]]
                id = "nether_gate"
                display_name = "Nether Gate"
                enabled = true
                frame_block = "minecraft:obsidian"
                corner_block = "minecraft:obsidian"
                min_inner_width = 2
                min_inner_height = 3
                max_inner_width = 32
                max_inner_height = 32
                selection_mode = "LIST"
                dimensions = ["minecraft:overworld"]
                allowed_igniters = []
                open_time_seconds = 10
                reopen_cooldown_seconds = 0

                [[gates.costs]]
                type = "XP_LEVEL"
                item = "minecraft:air"
                amount_mode = "RANGE"
                min = 1
                max = 3

                [[gates.costs]]
                type = "ITEM"
                item = "minecraft:diamond"
                amount_mode = "FIXED"
                amount = 2
                """, game.read(GATES));
    }

    @Test
    void gateUpdateRewritesChangedKeysAndCosts() {
        open(TestGame.fresh());
        String before = game.read(GATES);
        GateEditableDto d = WdlAdminGateDetailService.buildGateEditor(container, AdminMutationOperation.UPDATE,
                "overworld_gate_default", game.launcher().server()).snapshot().gate();
        // The generated gate's first cost row, reused so its amounts carry over unchanged.
        GateCostEditableDto e = d.costs().get(0);
        GateEditableDto dto = new GateEditableDto(d.id(), "Home Gate", d.enabled(), d.frameBlock(), d.cornerBlock(),
                d.minInnerWidth(), d.minInnerHeight(), d.maxInnerWidth(), d.maxInnerHeight(), d.selectionMode(),
                d.dimensions(), d.allowedIgniters(), d.openTimeSeconds(), d.reopenCooldownSeconds(),
                List.of(new GateCostEditableDto(0, "ITEM", "minecraft:diamond", "FIXED", e.amount(), e.min(), e.max()),
                        new GateCostEditableDto(-1, "HUNGER", "", "FIXED", 2, 2, 2)));
        WorkbenchMutationResult r = WdlAdminGateMutationService.mutate(player(),
                new WorkbenchGateMutationRequest(container, 1, revision(), "overworld_gate_default", dto, false));
        assertEquals(AdminMutationResultCode.SUCCESS, r.resultCode(), r.toString());
        String row = "item = \"minecraft:emerald\"\namount_mode = \"FIXED\"\namount = 1\n";
        // Only the display name, the cost item and the added HUNGER table differ from the
        // generated file.
        assertEquals(before.replace("\"Overworld Gate\"", "\"Home Gate\"").replace(row, row.replace("emerald", "diamond")
                + "\n[[gates.costs]]\ntype = \"HUNGER\"\nitem = \"minecraft:air\"\namount_mode = \"FIXED\"\namount = 2\n"), game.read(GATES));
    }

    @Test
    void gateDeleteNeedsTokenThenRemovesOnlyThatBlock() {
        // Comments before and between the gates must survive the delete.
        String file = "# my gates\n" + ALPHA_GATE + "\n# the second one\n" + BETA_GATE;
        open(TestGame.fresh().file(GATES, file));
        WorkbenchDefinitionDeleteResult first = WdlAdminDefinitionDeleteService.delete(player(), new WorkbenchDefinitionDeleteRequest(
                container, AdminSection.GATES, WorkbenchDefinitionDeleteRequest.Action.DELETE, revision(), "alpha_gate", ""));
        // Without a token the first call only hands one out; the file is unchanged.
        assertEquals(AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED, first.resultCode(), first.toString());
        assertEquals(file, game.read(GATES));
        // The returned token, sent with a fresh revision, confirms the same delete.
        WorkbenchDefinitionDeleteResult second = WdlAdminDefinitionDeleteService.delete(player(), new WorkbenchDefinitionDeleteRequest(
                container, AdminSection.GATES, WorkbenchDefinitionDeleteRequest.Action.DELETE, revision(), "alpha_gate",
                first.confirmationToken()));
        assertEquals(AdminDefinitionDeleteResultCode.SUCCESS, second.resultCode(), second.toString());
        // Only ALPHA_GATE's own lines go, so the file becomes the leading comment, a blank line,
        // the second comment and beta_gate.
        assertEquals(file.replace(ALPHA_GATE, ""), game.read(GATES));
    }

    @Test
    void pendingDimensionDeleteRunsAtStartBesideAGateToAnotherDimension() {
        // alpha_gate points at alpha and beta_gate at blue, so only beta_gate depends on the
        // dimension being deleted.
        String gates = ALPHA_GATE.replace("minecraft:overworld", "alpha") + "\n" + BETA_GATE.replace("minecraft:overworld", "blue");
        // The files are written after a start, so the next start finds them not yet loaded, as a new process would.
        game = TestGame.fresh().world("blue", 0, 64, 0).start().file(GATES, gates)
                .file(DIMS, "[[dimensions]]\nid = \"alpha\"\n\n[[dimensions]]\nid = \"blue\"\n");
        // Records a pending delete of blue that also removes beta_gate, tied to the revision of
        // the files just written.
        assertTrue(WdlPendingDimensionDeleteStore.writeNew(game.launcher().server(), "blue",
                WdlConfigRevision.computeCurrent().orElseThrow(), List.of("beta_gate")).success());
        // The pending record is carried out during this start and then removed.
        game.restart();
        assertFalse(WdlPendingDimensionDeleteStore.exists(game.launcher().server()));
        // Blue's block goes together with the blank line before it, leaving alpha's two lines.
        assertEquals("[[dimensions]]\nid = \"alpha\"\n", game.read(DIMS));
        assertFalse(game.read(GATES).contains("beta_gate"), game.read(GATES));
        // With blue gone, /wdl list prints a single line.
        assertEquals(1, game.run("/wdl list").size());
    }

    @Test
    void shapeTheDocumentCannotEditIsRefused() {
        // Spans from the newline before the destination header up to the newline before the
        // respawn header.
        String table = ALPHA.substring(ALPHA.indexOf("\n[dimensions.destination]"), ALPHA.indexOf("\n[dimensions.respawn]"));
        // Destination becomes an inline table key in the dimension's own body, a shape the editor
        // will not rewrite.
        String file = ALPHA.replace(table, "destination = { prefer_anchor = false }\n");
        open(TestGame.fresh().file(DIMS, file));
        DimensionEditableDto d = dimension(AdminMutationOperation.UPDATE, "alpha");
        DimensionEditableDto dto = new DimensionEditableDto(d.id(), "Alpha Prime", d.enabled(), d.folder(), d.rarity(),
                d.hasWeight(), d.weight(), d.keepLoaded(), d.resetOnEmpty(), d.resetDelaySeconds(), d.destination(),
                d.player(), d.environment(), d.timeLimit());
        WorkbenchMutationResult r = WdlAdminMutationService.mutate(player(),
                new WorkbenchDimensionMutationRequest(container, 1, revision(), "alpha", dto));
        // Only the display name changes, yet the whole save is refused and the file stays byte for
        // byte.
        assertEquals(AdminMutationResultCode.DOCUMENT_FIDELITY_UNSUPPORTED, r.resultCode(), r.toString());
        assertEquals(file, game.read(DIMS));
    }

    @Test
    void commonKeysAddedAtTheEndOfTheLastTableStayInIt() throws Exception {
        EnumMap<AdminCommonField, WdlCommonLosslessTomlDocument.Change> changes = new EnumMap<>(AdminCommonField.class);
        changes.put(AdminCommonField.MAX_LOADED_DIMENSIONS, new WdlCommonLosslessTomlDocument.Change(true, 4));
        // The source has no final newline. The new key still lands inside [runtime] on its own
        // line, and the output ends with a newline.
        assertEquals("[runtime]\nmax_loaded_dimensions = 4\n", new String(WdlCommonLosslessTomlDocument
                .parse("[runtime]".getBytes(StandardCharsets.UTF_8)).render(changes), StandardCharsets.UTF_8));
        changes.put(AdminCommonField.RARITY_EPIC, new WdlCommonLosslessTomlDocument.Change(true, 12));
        // The runtime key is added after auto_unload in [runtime]. The missing rarity_weights
        // table is appended after a blank line, and another blank line follows its key.
        assertEquals("[runtime]\nauto_unload = true\nmax_loaded_dimensions = 4\n\n[rarity_weights]\nEPIC = 12\n\n",
                new String(WdlCommonLosslessTomlDocument.parse("[runtime]\nauto_unload = true\n"
                        .getBytes(StandardCharsets.UTF_8)).render(changes), StandardCharsets.UTF_8));
    }
}
