// Stand-in of the host (Minecraft / Forge) for this project: the loaded mods (minecraft, forge and solvezo only).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    /**
     * Only these three ids are known, with the game and Forge versions fixed, unlike Forge, which
     * lists every mod it actually loaded.
     */
    private ModList() {
        mods.put("minecraft", new ModContainer("minecraft", "1.20.1"));
        mods.put("forge", new ModContainer("forge", "47.4.0"));
        mods.put("solvezo", new ModContainer("solvezo", modVersion("solvezo")));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The version in META-INF/mods.toml for that mod id; "0.0NONE" (as Forge in development) when unresolved. */
    private static String modVersion(String modId) {
        try (InputStream in = ModList.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return "0.0NONE";
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int at = toml.indexOf("modId=\"" + modId + "\"");
            if (at < 0) at = toml.indexOf("modId = \"" + modId + "\"");
            if (at < 0) return "0.0NONE";
            Matcher m = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]*)\"").matcher(toml);
            if (m.find(at) && !m.group(1).contains("${")) return m.group(1);
        } catch (IOException ignored) {
            // fall through
        }
        return "0.0NONE";
    }
}
