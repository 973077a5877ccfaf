// Stand-in of the host (Minecraft / Forge) for this project: a loaded mod with its id and version.
package net.minecraftforge.fml;

public final class ModContainer {
    private final ModInfo info;

    ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, new Version(version));
    }

    public ModInfo getModInfo() {
        return info;
    }

    public static final class ModInfo {
        private final Version version;

        ModInfo(String modId, Version version) {
            this.version = version;
        }

        public Version getVersion() {
            return version;
        }
    }

    /** The version; toString() is the version text. */
    public record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
