// Stand-in of the host (Minecraft / Forge) for this project: the saves folder and access to one world folder in it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess m_78260_(String levelId) {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path m_78283_(LevelResource resource) {
            return levelDirectory.resolve(resource.m_78187_());
        }

        /** The overworld lives in the world root, other levels under dimensions/<ns>/<path>. */
        public Path m_197394_(ResourceKey<Level> dimension) {
            if (Level.f_46428_.equals(dimension)) return levelDirectory;
            return levelDirectory.resolve("dimensions")
                    .resolve(dimension.m_135782_().m_135827_())
                    .resolve(dimension.m_135782_().m_135815_());
        }

        @Override
        public void close() {
        }
    }
}
