/*
 * Drives the launcher from a scripted input stream and checks the chat replies to two /wdl
 * commands on an empty catalog. It also checks the game time after a tick command, and that the
 * save's level.dat exists once the script has stopped.
 */
package com.solvezo.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.launch.Launcher;
import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void readmeExampleRepliesInEnglishAndStops() throws Exception {
        TestGame.fresh();
        List<String> out = new ArrayList<>();
        Launcher launcher = new Launcher(TestGame.DIR, "world", out::add);
        launcher.start(null);
        // The script ends with stop, and the level.dat check below runs after it.
        launcher.run(new BufferedReader(new StringReader("/wdl list\n/wdl status\ntick 20\nstop\n")));
        assertEquals("[chat] No dimensions in the catalog.", out.get(0));
        assertTrue(out.get(1).startsWith("[chat] Catalog: 0 dimensions, 0 ready"), out.get(1));
        // A fresh folder starts this count at zero, so tick 20 leaves exactly 20.
        assertEquals(20, launcher.server().m_129783_().m_46467_());
        assertTrue(Files.isRegularFile(TestGame.DIR.resolve("saves/world/level.dat")));
    }
}
