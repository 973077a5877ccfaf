/*
 * Checks where a player respawns after dying inside an imported dimension, and whether a bed there
 * becomes the spawn point. enterAndUseBed starts a fresh game with world dim, mounts and enters
 * it, lays a stone floor with a red bed and uses the bed. spawn reports the stored spawn dimension
 * and bed position, and where reports the actual position after "die".
 */
package com.solvezo.wdl.respawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RespawnTest {
    private TestGame game;

    private static String where(ServerPlayer p) {
        return p.m_284548_().m_46472_().m_135782_() + " " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }

    /**
     * Prints the respawn dimension and block position; "null" for the position means no bed point
     * is stored, as in "minecraft:overworld null".
     */
    private static String spawn(ServerPlayer p) {
        return p.m_8963_().m_135782_() + " " + p.m_8961_();
    }

    private List<String> enterAndUseBed(String dimensionToml) {
        game = TestGame.fresh().world("dim", 5, 70, 5).file("config/solvezo/dimensions.toml", dimensionToml).start();
        assertTrue(game.mount("dim"));
        // The stone floor at y 69 covers x and z 3..9, so the bed at 7 70 5 rests on it.
        return game.run("/wdl tp dim", "/fill 3 69 3 9 69 9 minecraft:stone", "/setblock 7 70 5 minecraft:red_bed",
                "use 7 70 5");
    }

    @AfterEach
    void stop() {
        game.run("stop");
    }

    @Test
    void deathInsideRespawnsInOverworldAndBedSpawnThereIsRefused() {
        enterAndUseBed("[[dimensions]]\nid = \"dim\"\n");
        assertEquals("minecraft:overworld null", spawn(game.launcher().player()));
        game.run("die");
        assertEquals("minecraft:overworld 0.5 64.1 0.5", where(game.launcher().player()));
    }

    @Test
    void allowedBedInsideIsTheRespawnPointUntilTheRuleIsDropped() {
        List<String> out = enterAndUseBed("[[dimensions]]\nid = \"dim\"\n[dimensions.bed]\nallow_bed_respawn = true\n");
        assertEquals("wdl:dim BlockPos{x=7, y=70, z=5}", spawn(game.launcher().player()), out.toString());
        game.run("die");
        // The player respawns at 8.5 70.1 5.5, beside the bed, inside dim.
        assertEquals("wdl:dim 8.5 70.1 5.5", where(game.launcher().player()));
        // Removing allow_bed_respawn and rescanning sends the next death to overworld spawn and
        // also clears the stored bed.
        game.file("config/solvezo/dimensions.toml", "[[dimensions]]\nid = \"dim\"\n").run("/wdl scan", "die");
        assertEquals("minecraft:overworld 0.5 64.1 0.5", where(game.launcher().player()));
        assertEquals("minecraft:overworld null", spawn(game.launcher().player()));
    }
}
