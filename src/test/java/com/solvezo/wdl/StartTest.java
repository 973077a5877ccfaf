/*
 * Runs one server session end to end. A source world and a one-entry dimensions.toml are written
 * before start, and start generates common.toml and gates.toml beside them. The dimension is then
 * loaded, mounted and visited, and the player logs out and back in. Stop must leave no loaded
 * worlds and must write session and lifecycle data under the save.
 */
package com.solvezo.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import java.io.File;
import java.util.List;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void serverStartTicksPlayersAndStopRunTheModsHandlers() throws Exception {
        String dims = "[[dimensions]]\nid = \"test_world_01\"\n";
        TestGame game = TestGame.fresh().world("test_world_01", 10, 70, -5).file("config/solvezo/dimensions.toml", dims).start();
        assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("solvezo", "dimensional_anchor")));
        assertTrue(game.read("config/solvezo/common.toml").contains("# strict_validation = true"));
        assertTrue(game.read("config/solvezo/gates.toml").contains("id = \"overworld_gate_default\""));
        // Start fills in common.toml and gates.toml but gives back the hand-written dimensions
        // file byte for byte.
        assertEquals(dims, game.read("config/solvezo/dimensions.toml"));
        assertTrue(game.run("/wdl list").get(0).startsWith("[chat] [READY] test_world_01 -> "));
        assertTrue(game.run("/wdl status").get(2).contains("effective: true, reason: MANUAL_CONFIG"));

        List<String> out = game.run("/wdl load test_world_01");
        // The import runs in the background, so this polls at most 500 ticks, 10 ms apart (about 5
        // s), until a tick prints that the world is staged.
        for (int i = 0; i < 500 && out.stream().noneMatch(l -> l.contains(" is staged.")); i++) {
            Thread.sleep(10);
            out = game.run("tick 1");
        }
        assertEquals(List.of("[chat] Dimension test_world_01 is queued to mount."), game.run("/wdl mount test_world_01"));
        // The mount is only queued by the command and happens on the next tick.
        assertEquals(List.of("[chat] Dimension test_world_01 is mounted as wdl:test_world_01."), game.run("tick 1"));
        game.run("/wdl tp test_world_01", "move 20 71 20", "logout");
        out = game.run("login", "tick 1");
        assertEquals(List.of("[subtitle] You are back where you logged out", "[title] Session Restored"), out.subList(0, 2));
        assertEquals("[difficulty] NORMAL", out.get(3), out.toString());

        game.run("stop");
        assertTrue(ExternalDimensionLoader.getLoadedWorlds().isEmpty());
        File data = game.path("saves/world/data").toFile();
        // The resume file written at stop still names the dimension the player logged out in.
        assertTrue(NbtIo.m_128937_(new File(data, "solvezo_session_resume.dat")).toString().contains("test_world_01"));
        assertTrue(new File(data, "solvezo_runtime_lifecycle.dat").isFile());
    }
}
