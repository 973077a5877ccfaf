/*
 * Checks that a player who logs out inside an imported dimension is put back there after a server
 * restart. It also checks that the player goes to overworld spawn when that dimension is disabled,
 * and that session data saved with a newer schema is not overwritten. Each restart's messages are
 * isolated by noting game.out's size beforehand and taking the sublist after it.
 */
package com.solvezo.wdl.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvezo.wdl.TestGame;
import java.io.File;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SessionResumeTest {
    private static String where(ServerPlayer p) {
        return p.m_284548_().m_46472_().m_135782_() + " " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }

    @Test
    void logoutInsideIsRestoredAfterRestartAndStaleOneGoesToOverworld() {
        TestGame game = TestGame.fresh().world("res", 5, 70, 5)
                .file("config/solvezo/dimensions.toml", "[[dimensions]]\nid = \"res\"\n").start();
        assertTrue(game.mount("res"));
        game.run("/wdl tp res", "/tp 7 71 9", "logout");
        // Marks where this restart's messages begin in the shared out list.
        int from = game.out.size();
        game.restart();
        assertTrue(game.tickUntil(() -> game.out.contains("[title] Session Restored")), game.out.toString());
        List<String> out = game.out.subList(from, game.out.size());
        // The player logged out at 7 71 9 and is restored at 7.5 71.0 9.5.
        assertEquals("wdl:res 7.5 71.0 9.5", where(game.launcher().player()), out.toString());
        assertTrue(out.contains("[actionbar] Restoring your session..."), out.toString());

        game.run("logout");
        from = game.out.size();
        // With res disabled, the restore fails: the player lands at overworld spawn and sees
        // exactly the two lines below.
        game.file("config/solvezo/dimensions.toml", "[[dimensions]]\nid = \"res\"\nenabled = false\n").restart();
        out = game.out.subList(from, game.out.size());
        assertEquals("minecraft:overworld 0.5 64.1 0.5", where(game.launcher().player()), out.toString());
        assertEquals(List.of("[subtitle] Your previous position could not be restored", "[title] Restore Failed"), out);
    }

    @Test
    void entriesSavedByANewerVersionAreNotWrittenOver() throws Exception {
        // The game is not started yet, so the file written below is already on disk when the
        // server first reads it.
        TestGame game = TestGame.fresh().world("res", 5, 70, 5)
                .file("config/solvezo/dimensions.toml", "[[dimensions]]\nid = \"res\"\n");
        File file = game.path("saves/world/data/solvezo_session_resume.dat").toFile();
        file.getParentFile().mkdirs();
        CompoundTag data = new CompoundTag();
        // Stores schemaVersion 3 under the root key "data"; after a logout and restart, the final
        // assertion expects it still to read 3.
        data.m_128405_("schemaVersion", 3);
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        NbtIo.m_128944_(root, file);
        game.start();
        assertTrue(game.mount("res"));
        game.run("/wdl tp res", "logout");
        // Stops the server so the file is no longer being written when it is read back.
        game.restart().launcher().stop();
        assertEquals(3, NbtIo.m_128937_(file).m_128469_("data").m_128451_("schemaVersion"));
    }
}
