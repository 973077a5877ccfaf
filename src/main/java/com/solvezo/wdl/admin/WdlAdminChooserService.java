/*
 * Builds the list an admin chooser shows, picked by kind: either world folders found by walking
 * the dimension root breadth-first, or gate destinations taken from configured dimensions after
 * the overworld. The folder walk checks the root first and then dequeues directories. A directory
 * below the root that holds a regular level.dat file becomes an entry and is not descended into,
 * while other subdirectories are queued in name order. Limits on depth, on directories visited and
 * on entries end the walk early and set truncated, and unreadable directories make the state
 * PARTIAL.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/** Chooser entry discovery with bounded directory enumeration. */
public final class WdlAdminChooserService {
    public static final int PAGE_SIZE = 8;
    /**
     * Deepest level whose children are queued. A directory at depth 8 is still listed, but only to
     * decide whether anything was left unexplored.
     */
    public static final int MAX_DEPTH = 8;
    /**
     * Counts dequeued directories, including the root. Once the cap is reached with directories
     * still queued, the walk stops and reports truncated.
     */
    public static final int MAX_VISITED_DIRECTORIES = 2048;
    public static final int MAX_ENTRIES = 512;

    /**
     * Sorts by last name ignoring case, then by exact name to break ties, so "Alpha" and "alpha"
     * always come out in the same order and the walk is deterministic.
     */
    private static final Comparator<Path> PATH_ORDER =
            Comparator.comparing((Path path) -> fileName(path).toLowerCase(Locale.ROOT))
                    .thenComparing(WdlAdminChooserService::fileName);
    private static final Comparator<DimensionDefinition> DIMENSION_ORDER =
            Comparator.comparing((DimensionDefinition def) -> def.id().toLowerCase(Locale.ROOT))
                    .thenComparing(DimensionDefinition::id);

    private WdlAdminChooserService() {
    }

    public record Result(AdminChooserState state, boolean truncated,
                         List<AdminChooserEntryDto> entries) {
        public Result {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    public static Result build(AdminChooserKind kind) {
        return switch (kind) {
            case DIMENSION_SOURCE_FOLDER -> discoverDimensionSourceFolders();
            case GATE_DESTINATION -> buildGateDestinations();
        };
    }

    private static Result discoverDimensionSourceFolders() {
        Path root = WdlConfigManager.getDimensionRoot().toAbsolutePath().normalize();
        try {
            // A symlinked root is refused rather than followed, and a SecurityException during
            // these checks reports the root as unavailable.
            if (Files.isSymbolicLink(root)) {
                return new Result(AdminChooserState.ROOT_SYMLINK, false, List.of());
            }
            if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isReadable(root)) {
                return new Result(AdminChooserState.ROOT_UNAVAILABLE, false, List.of());
            }
        } catch (SecurityException ignored) {
            return new Result(AdminChooserState.ROOT_UNAVAILABLE, false, List.of());
        }

        // Reference counts are computed once and then looked up by normalized path for each world
        // folder found.
        Map<Path, Integer> references = dimensionFolderReferenceCounts(root);
        ArrayDeque<DirectoryNode> queue = new ArrayDeque<>();
        queue.add(new DirectoryNode(root, 0));
        List<AdminChooserEntryDto> result = new ArrayList<>();
        boolean partial = false;
        boolean truncated = false;
        int visited = 0;

        while (!queue.isEmpty()) {
            if (visited >= MAX_VISITED_DIRECTORIES) {
                truncated = true;
                break;
            }
            DirectoryNode node = queue.removeFirst();
            visited++;
            Path directory = node.path();
            int depth = node.depth();

            // The root itself is never offered as a world folder, even if it holds a level.dat;
            // its children are only listed.
            if (depth > 0) {
                Path levelDat = directory.resolve("level.dat");
                boolean worldFolder;
                try {
                    worldFolder = Files.isRegularFile(levelDat, LinkOption.NOFOLLOW_LINKS);
                } catch (SecurityException ignored) {
                    partial = true;
                    continue;
                }
                if (worldFolder) {
                    // Builds a slash-separated path relative to the root; for example,
                    // root/a/b/world becomes "a/b/world" on any platform.
                    String relative = root.relativize(directory).toString().replace('\\', '/');
                    if (!relative.isEmpty()) {
                        // A relative path longer than 512 characters is skipped and marks the
                        // result partial rather than truncated.
                        if (relative.length() <= 512) {
                            result.add(new AdminChooserEntryDto(relative, "",
                                    AdminChooserEntryStatus.WORLD_FOLDER,
                                    references.getOrDefault(directory.normalize(), 0)));
                            if (result.size() >= MAX_ENTRIES) {
                                truncated = true;
                                break;
                            }
                        } else {
                            partial = true;
                        }
                    }
                    // A world folder is a leaf: its subdirectories are not searched, so a world
                    // nested inside another world is never reported.
                    continue;
                }
            }

            List<Path> children;
            try {
                children = listChildDirectories(directory);
            } catch (IOException | SecurityException ignored) {
                partial = true;
                continue;
            }
            // Children are listed even at the depth limit, so truncated is set only when
            // subdirectories were actually left unexplored.
            if (depth >= MAX_DEPTH) {
                if (!children.isEmpty()) truncated = true;
                continue;
            }
            for (Path child : children) queue.addLast(new DirectoryNode(child, depth + 1));
        }

        AdminChooserState state = partial ? AdminChooserState.PARTIAL : AdminChooserState.READY;
        return new Result(state, truncated, result);
    }

    /**
     * Returns the immediate subdirectories in PATH_ORDER, leaving out symbolic links so that links
     * are never followed. The stream is closed by try-with-resources.
     */
    private static List<Path> listChildDirectories(Path directory) throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                    .filter(path -> !Files.isSymbolicLink(path))
                    .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted(PATH_ORDER)
                    .toList();
        }
    }

    /**
     * Maps each normalized folder path under the root to the number of definitions naming it.
     * Blank folders, folders that fail to resolve, and folders that land outside the root, such as
     * "../x", are not counted.
     */
    private static Map<Path, Integer> dimensionFolderReferenceCounts(Path root) {
        Map<Path, Integer> counts = new HashMap<>();
        for (DimensionDefinition definition : WdlConfigManager.getDimensions()) {
            if (definition.folder() == null || definition.folder().isBlank()) continue;
            Path resolved;
            try {
                resolved = root.resolve(definition.folder()).normalize();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (!resolved.startsWith(root)) continue;
            counts.merge(resolved, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The overworld always comes first, with no display name. Disabled definitions are marked
     * DISABLED without consulting the catalog; the others take their catalog status, or UNKNOWN
     * when the catalog has no record.
     */
    private static Result buildGateDestinations() {
        List<AdminChooserEntryDto> result = new ArrayList<>();
        result.add(new AdminChooserEntryDto("minecraft:overworld", "",
                AdminChooserEntryStatus.OVERWORLD, 0));
        List<DimensionDefinition> definitions = new ArrayList<>(WdlConfigManager.getDimensions());
        definitions.sort(DIMENSION_ORDER);
        boolean truncated = false;
        for (DimensionDefinition definition : definitions) {
            if (result.size() >= MAX_ENTRIES) {
                truncated = true;
                break;
            }
            AdminChooserEntryStatus status;
            if (!definition.enabled()) {
                status = AdminChooserEntryStatus.DISABLED;
            } else {
                status = DimensionCatalog.get(definition.id())
                        .map(ImportedWorldInfo::status)
                        .map(WdlAdminChooserService::mapCatalogStatus)
                        .orElse(AdminChooserEntryStatus.UNKNOWN);
            }
            String displayName = definition.displayName() == null ? "" : definition.displayName();
            // Display names are cut to 256 characters. Ids that are empty or longer than 512
            // characters drop the whole entry without marking the list truncated.
            if (displayName.length() > 256) displayName = displayName.substring(0, 256);
            String id = definition.id() == null ? "" : definition.id();
            if (id.isEmpty() || id.length() > 512) continue;
            result.add(new AdminChooserEntryDto(id, displayName, status, 0));
        }
        return new Result(AdminChooserState.READY, truncated, result);
    }

    private static AdminChooserEntryStatus mapCatalogStatus(ImportedWorldInfo.Status status) {
        return switch (status) {
            case READY -> AdminChooserEntryStatus.READY;
            case DISABLED -> AdminChooserEntryStatus.DISABLED;
            case MISSING_FOLDER -> AdminChooserEntryStatus.MISSING_FOLDER;
            case MISSING_LEVEL_DAT -> AdminChooserEntryStatus.MISSING_LEVEL_DAT;
            case INVALID_PATH -> AdminChooserEntryStatus.INVALID_PATH;
            case IO_ERROR -> AdminChooserEntryStatus.IO_ERROR;
        };
    }

    /**
     * Falls back to the whole path when there is no file-name element, as for a filesystem root.
     */
    private static String fileName(Path path) {
        Path name = path.getFileName();
        return name == null ? path.toString() : name.toString();
    }

    private record DirectoryNode(Path path, int depth) {}
}
